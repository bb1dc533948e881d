/*
 * Subsystem base that adds a receiver for the app's own package replacement on top of the parent's
 * receivers, and routes it to onPackageReplaced. Its other hooks return null or false or do
 * nothing, so subclasses override only what they need.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class DiscoverableSubsystem extends ReceivingSubsystem {

    @SuppressWarnings("UnusedDeclaration")
    public DiscoverableSubsystem(Context application, String name) {
        super(application, name);
    }

    /**
     * An update of the app (MY_PACKAGE_REPLACED) calls onPackageReplaced.
     */
    @Override
    public void configureReceivers() {
        // The parent registers its receivers first, so they are kept alongside this one.
        super.configureReceivers();
        registerReceiver(Intent.ACTION_MY_PACKAGE_REPLACED, new Receiver() {
            @Override
            public void onReceive(ReceivingManager manager, AppReceiver receiver, Intent intent) {
                onPackageReplaced();
            }
        });
    }

    /**
     * Null and false are defaults for subclasses that do not override these.
     */
    public String getMyPackage() {
        return null;
    }

    public boolean isLeader() {
        return false;
    }

    public void fillCapabilities(Bundle bundle) {
    }

    public void onReceivedOtherData(Bundle bundle) {
    }

    public void onPackageReplaced() {
    }
}
