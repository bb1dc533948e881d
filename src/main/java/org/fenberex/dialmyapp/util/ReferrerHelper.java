package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Reads the app store's install referrer (a URL query string) once and keeps its
 * dma_referrer_phonenumber in the library preferences.
 */
public class ReferrerHelper {
    public static void extractReferrer(final Context context) {
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        String referrer = client.getInstallReferrer().getInstallReferrer();
                        new PreferencesHolder(context).putString("dma_referrer_phonenumber",
                                Uri.parse("?" + referrer).getQueryParameter("dma_referrer_phonenumber"));
                    } catch (Exception e) {
                        BaseApplication.logError(e);
                    }
                } else {
                    BaseApplication.logInfo("install referrer not available: " + responseCode);
                }
                client.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
