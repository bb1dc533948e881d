/*
 * Reads this package's PackageInfo on each call and exposes its version name and code.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The version of the app the library runs in, for the "DMA/name:code" user-agent token.
 */
public class DiscoveryManager extends Subsystem {

    public DiscoveryManager(Context context) {
        super(context, "DiscoveryManager");
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    public long getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Returns null when the package manager cannot find the package, so the getters fall back to
     * "" and 0 instead of throwing.
     */
    private PackageInfo getPackageInfo() {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
