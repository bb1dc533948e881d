/*
 * Keeps one JSON object as a string in app preferences under DMA_CUSTOM_APP_DATA, and reads or
 * removes it. Storing the object also asks a UserDataManager, when one is available, to report.
 * Reads and clears log their errors instead of throwing.
 */
package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class CustomAppDataManager {
    public static final String DMA_CUSTOM_APP_DATA = "dma_custom_app_data";

    /**
     * Returns null both when nothing is stored and when the stored text fails to parse as a JSON
     * object; each call parses a fresh JSONObject.
     */
    public static JSONObject getData(Context context) {
        try {
            PreferencesHolder preferencesHolder = new PreferencesHolder(context);
            String data = preferencesHolder.getString(DMA_CUSTOM_APP_DATA);
            if (data != null) {
                return new JSONObject(data);
            } else {
                BaseApplication.logInfo("CustomAppDataManager: data not found");
                return null;
            }
        } catch (Exception e) {
            BaseApplication.logInfo("CustomAppDataManager: Err getData: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Only the null-or-empty check throws; an empty object such as {} has length 0 and is
     * rejected. Storage and reporting failures are logged and dropped. The value is stored before
     * reporting is asked for.
     */
    public static void setData(Context context, JSONObject data) throws IllegalArgumentException {
        if (data == null || data.length() == 0) throw new IllegalArgumentException("CustomAppDataManager setData: data is null or empty");
        try {
            BaseApplication.logInfo("CustomAppDataManager: setData == " + data);
            PreferencesHolder preferencesHolder = new PreferencesHolder(context);
            preferencesHolder.putString(DMA_CUSTOM_APP_DATA, data.toString());
            UserDataManager userDataManager = InjectingRef.getManager(context).get(UserDataManager.class);
            if (userDataManager != null) {
                userDataManager.reportIfForced(true);
            }
        } catch (Exception e) {
            BaseApplication.logInfo("CustomAppDataManager: Err setData: " + e.getLocalizedMessage());
        }
    }

    public static void clear(Context context) {
        try {
            PreferencesHolder preferencesHolder = new PreferencesHolder(context);
            preferencesHolder.remove(CustomAppDataManager.DMA_CUSTOM_APP_DATA);
            BaseApplication.logInfo("CustomAppDataManager: cleared");
        } catch (Exception e) {
            BaseApplication.logInfo("CustomAppDataManager: clearData err - > " + e.getLocalizedMessage());
        }
    }
}
