/*
 * Wraps one SharedPreferences store behind typed getters and setters, plus a pair of methods that
 * save and load a string map as JSON. The constructor picks the store once, either a private file
 * named by LIBRARY_PREFS_NAME or the context's default preferences, depending on a feature flag,
 * and every method then works on that same instance. Most scalar writes use apply, which updates
 * memory at once and writes to disk in the background. putStringAndCommit and saveMap use commit
 * instead, which writes synchronously. saveMap and loadMap are meant to be used with the same key.
 */
package org.fenberex.dialmyapp.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.resources.FeatureFlags;

import org.json.JSONObject;

public class PreferencesHolder {
    /**
     * Name of the private preferences file, used only when FeatureFlags.USE_LIBRARY_PREFS is true.
     */
    public static final String LIBRARY_PREFS_NAME = "DialMyAppLibrary_preferences";

    /**
     * The single store every method uses; only loadMap and saveMap check it for null, and the
     * typed accessors call it directly.
     */
    protected final SharedPreferences sharedPreferences;

    public PreferencesHolder(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * The flag is read only here, so nothing in this class copies values between the named file
     * and the default store.
     */
    public PreferencesHolder(Context context) {
        if (FeatureFlags.USE_LIBRARY_PREFS) {
            sharedPreferences = context.getSharedPreferences(
                    LIBRARY_PREFS_NAME,
                    Context.MODE_PRIVATE);
        } else {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Parses the JSON object text stored under key and copies each top-level entry into a new
     * HashMap. For example, stored {"a":"1","b":"2"} yields a→1 and b→2. A non-string value fails
     * the cast and ends the loop, so the map holds only the entries copied before it. Any
     * exception is printed and the map collected so far is returned.
     */
    public Map<String, String> loadMap(String key) {
        Map<String, String> map = new HashMap<>();
        if (sharedPreferences != null) {
            try {
                // Defaulting to an empty object's text lets a never-saved key parse to an empty
                // map instead of throwing.
                String str = sharedPreferences.getString(key, new JSONObject().toString());
                JSONObject rootObject = new JSONObject(str);
                Iterator<String> it = rootObject.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    map.put(k, (String) rootObject.get(k));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Serialises the map as one JSON object string under key, so loadMap with the same key
     * restores it; any exception is swallowed and the caller gets no signal.
     */
    public void saveMap(String key, Map<String, String> map) {
        try {
            if (sharedPreferences != null) {
                JSONObject jsonObject = new JSONObject(map);
                String jsonString = jsonObject.toString();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The removal is committed on its own first, and the new string is then committed
                // through the same editor, so one save makes two synchronous writes.
                editor.remove(key).commit();
                editor.putString(key, jsonString);
                editor.commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when the key is absent.
     */
    public synchronized String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    public synchronized String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    /**
     * An absent key gives Collections.emptySet(), which is immutable, rather than null.
     */
    public synchronized Set<String> getStringSet(String key) {
        return sharedPreferences.getStringSet(key, Collections.<String>emptySet());
    }

    public synchronized float getFloat(String key, float defValue) {
        return sharedPreferences.getFloat(key, defValue);
    }

    public synchronized int getInt(String key, int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    public synchronized long getLong(String key, long defValue) {
        return sharedPreferences.getLong(key, defValue);
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    /**
     * apply returns before the disk write finishes; use putStringAndCommit when the value must be
     * on disk before the call returns.
     */
    public synchronized void putString(String key, String value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * commit blocks the calling thread until the write completes.
     */
    public synchronized void putStringAndCommit(String key, String value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public void putStringSet(String key, Set<String> stringSet) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putStringSet(key, stringSet);
        edit.apply();
    }

    public void setFloat(String key, float value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putFloat(key, value);
        edit.apply();
    }


    public synchronized void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }


    public synchronized void putInt(String key, int value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public synchronized void putLong(String key, long value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public synchronized void remove(String key) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove(key);
        edit.apply();
    }

    /**
     * Removes every key in this store, including maps written by saveMap.
     */
    public synchronized void clear() {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.clear();
        edit.apply();
    }

    /**
     * Writes made through the returned store bypass this object's lock.
     */
    public synchronized SharedPreferences getNative() {
        return sharedPreferences;
    }
}
