package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Stand-in: the install referrer comes from the app store's referrer service, which this build
 * does not have, so there is never a referrer to extract.
 */
public class ReferrerHelper {
    public static void extractReferrer(Context context) {
        BaseApplication.logInfo("install referrer service not available");
    }
}
