package org.fenberex.dialmyapp.util;

import android.app.PendingIntent;
import android.os.Build;

public class Utils {

    /**
     * Android 12 requires the mutability of every PendingIntent to be given.
     */
    public static int getPendingIntentFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
