package org.fenberex.dialmyapp.api;

import android.content.Context;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * The library's switches as the embedding app left them in preferences: stopped (nothing of the
 * library runs) and intercepting (calls are looked at).
 */
public class DMAController {
    public static final String STOPPED_STATE = "DMA_STOPPED_STATE";
    public static final String INTERCEPTING_STATE = "DMA_INTERCEPTING_STATE";

    public static boolean getStoppedState(Context context) {
        return new PreferencesHolder(context).getBoolean(STOPPED_STATE, false);
    }

    public static boolean getStoredInterceptingState(Context context) {
        return new PreferencesHolder(context).getBoolean(INTERCEPTING_STATE, true);
    }
}
