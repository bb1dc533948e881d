package org.fenberex.dialmyapp.api;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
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

    /**
     * The numbers the embedding app intercepts itself, keyed by the number as dialled; replaces
     * the stored set that AbstractCallReceiver.loadInterceptors reads.
     */
    public static void setCustomInterceptionNumbers(Context context, Map<String, Interceptor> interceptors) {
        final JSONObject map = new JSONObject();
        try {
            for (Map.Entry<String, Interceptor> entry : interceptors.entrySet()) {
                map.put(entry.getKey(), entry.getValue().toJson());
            }
        } catch (JSONException e) {
            BaseApplication.logError(e);
            return;
        }
        new PreferencesHolder(context.getSharedPreferences("AbstractCallReceiverPreferences", Context.MODE_PRIVATE))
                .putString("INTERCEPTORS_MAP", map.toString());
    }
}
