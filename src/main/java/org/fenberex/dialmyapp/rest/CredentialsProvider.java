package org.fenberex.dialmyapp.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

/**
 * The user and password the app sends to the API server on authenticated requests, kept in the
 * default preferences like the credentials for sending files.
 */
public class CredentialsProvider {

    public static Pair<String, String> getCredentials(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        String username = settings.getString("dma_user", "");
        String password = settings.getString("dma_pwd", "");

        return new Pair<String, String>(username, password);
    }
}
