package org.fenberex.dialmyapp.api;

import android.content.Context;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Host names of the servers the library talks to, read from the preferences.
 */
public class RestClientConfiguration {
    public static final String API_SERVER_HOST = "DMA_API_SERVER_HOST";
    public static final String GA_SERVER_HOST = "DMA_GA_SERVER_HOST";
    public static final String STORAGE_SERVER_HOST = "DMA_STORAGE_SERVER_HOST";
    public static final String GEOCODE_SERVER_HOST = "DMA_GEOCODE_SERVER_HOST";

    public static final String DEFAULT_API_SERVER_HOST = "api.dialmyapp.com";
    public static final String DEFAULT_GA_SERVER_HOST = "www.google-analytics.com";
    public static final String DEFAULT_STORAGE_SERVER_HOST = "cdn.dialmyapp.com";
    public static final String DEFAULT_GEOCODE_SERVER_HOST = "maps.googleapis.com";

    public static String getAPIServerHost(Context context) {
        return getAPIServerHost(new PreferencesHolder(context));
    }

    public static String getAPIServerHost(PreferencesHolder preferences) {
        return preferences.getString(API_SERVER_HOST, DEFAULT_API_SERVER_HOST);
    }

    /**
     * The request names what the host is asked for; it only goes to the log.
     */
    public static String getAPIServerHost(PreferencesHolder preferences, String request) {
        String host = getAPIServerHost(preferences);
        BaseApplication.logInfo("API server host for " + request + "=" + host);
        return host;
    }

    public static String getGAServerHost(Context context) {
        return new PreferencesHolder(context).getString(GA_SERVER_HOST, DEFAULT_GA_SERVER_HOST);
    }

    /**
     * The request names what the host is asked for; it only goes to the log.
     */
    public static String getStorageServerHost(Context context, String request) {
        String host = new PreferencesHolder(context).getString(STORAGE_SERVER_HOST, DEFAULT_STORAGE_SERVER_HOST);
        BaseApplication.logInfo("storage server host for " + request + "=" + host);
        return host;
    }

    /** The host of the geocoding service that turns a position into an address. */
    public static String getGeocodeServerHost(Context context) {
        return new PreferencesHolder(context).getString(GEOCODE_SERVER_HOST, DEFAULT_GEOCODE_SERVER_HOST);
    }
}
