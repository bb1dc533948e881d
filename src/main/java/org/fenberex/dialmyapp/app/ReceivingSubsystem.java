package org.fenberex.dialmyapp.app;

import android.content.Context;

import java.util.List;

/**
 * A subsystem that takes broadcasts: ReceivingManager (injected, so it exists before the
 * application configures) asks it to register its receivers while it configures.
 */
public class ReceivingSubsystem extends Subsystem {
    public ReceivingManager receivingManager;

    public ReceivingSubsystem(Context context, String name) {
        super(context, name);
    }

    public void configureReceivers() {
    }

    public void registerReceiver(String action, Receiver receiver) {
        receivingManager.registerReceiver(action, receiver);
    }

    public void registerReceiver(List actions, Receiver receiver) {
        receivingManager.registerReceiver(actions, receiver);
    }
}
