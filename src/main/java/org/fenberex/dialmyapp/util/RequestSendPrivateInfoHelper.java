package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's consent to send private data such as the own phone number; kept in the default
 * shared preferences.
 */
public class RequestSendPrivateInfoHelper {
    public static final String DMA_SEND_PRIVATE_INFO = "DMA_SEND_PRIVATE_INFO";

    public static void setSendPrivateInfoValue(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(DMA_SEND_PRIVATE_INFO, value).apply();
    }
}
