package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.app.Subsystem;

/**
 * Tells whether the device is online.
 */
public class NetworkManager extends Subsystem {

    public NetworkManager(Context context) {
        super(context, "NetworkManager");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the embedding app left call interception on.
     */
    public boolean ifCallInterceptionIsEnabled() {
        return DMAController.getStoredInterceptingState(application);
    }

    /**
     * Whether the phone is registered on a network abroad (roaming).
     */
    public boolean ifInRoaming() {
        return application.getTelephonyManager().isNetworkRoaming();
    }
}
