package org.fenberex.dialmyapp.util;

import android.Manifest;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

/**
 * The SIM card's serial number (ICCID) in the first slot; "" without the phone state permission or
 * a SIM there. Newer Android versions give it only to privileged apps, and "" otherwise.
 */
public class SimUtil {

    public static String getIccId(Context context) {
        if (!PermissionUtils.checkPermissionGranted(context, Manifest.permission.READ_PHONE_STATE))
            return "";
        SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        SubscriptionInfo info = manager == null ? null : manager.getActiveSubscriptionInfoForSimSlotIndex(0);
        return info == null || info.getIccId() == null ? "" : info.getIccId();
    }
}
