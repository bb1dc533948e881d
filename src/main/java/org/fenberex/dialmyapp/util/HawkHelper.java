package org.fenberex.dialmyapp.util;

import android.content.Context;

import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values the app keeps with Hawk (its encrypted key-value store), read as JSON objects.
 */
public class HawkHelper {

    /** A stored JSON text or object as a JSONObject; {} when the key holds nothing. */
    public static JSONObject getJson(String key, Context context) throws JSONException {
        if (!Hawk.isBuilt())
            Hawk.init(context).build();
        Object value = Hawk.get(key);
        if (value == null)
            return new JSONObject();
        return new JSONObject(value instanceof String ? (String) value : new Gson().toJson(value));
    }
}
