/*
 * Supplies the device's emergency numbers, reading them from TelephonyManager and caching them in
 * app preferences. getEmergencyNumbers returns the cached set only when a SIM is present and the
 * collected flag is set. Otherwise collectDeviceEmergencyNumbers queries the system again, and
 * when a SIM is present it stores both the set and the flag.
 */
package org.fenberex.dialmyapp.util;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.emergency.EmergencyNumber;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class EmergencyNumbersUtils {
    /**
     * Marks that a set was stored; it is set only together with the numbers and never cleared
     * here.
     */
    private static final String WERE_EMERG_NUMBERS_COLLECTED_EVER = "were_emerg_numbers_collected_ever";

    /**
     * Returns the saved numbers when a SIM is present and numbers were collected before,
     * otherwise collects them from the device.
     */
    public static Set<String> getEmergencyNumbers(Context context, boolean isSimAbsent) {
        BaseApplication.logInfo("getEmergencyNumbers: isSimAbsent == " + isSimAbsent);
        if (!isSimAbsent && wereCollectedEver(context)) {
            PreferencesHolder preferencesHolder = new PreferencesHolder(context);
            // The set last saved while a SIM was present, which can be empty if the system list
            // was empty then.
            return preferencesHolder.getStringSet("device_emergency_numbers");
        } else {
            return collectDeviceEmergencyNumbers(context);
        }
    }

    public
    static Set<String> collectDeviceEmergencyNumbers(Context context) {
        // Stays empty when the permission is missing or anything throws. Numbers from all map
        // entries are merged, and duplicates collapse in the set.
        Set<String> deviceEmergencyNumbers = new HashSet<>();
        try {
            if (!PermissionUtils.checkPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
                BaseApplication.logInfo("getDeviceEmergencyNumbers: READ_PHONE_STATE is not granted; return empty");
            } else {
                TelephonyManager telephonyManager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Map<Integer, List<EmergencyNumber>> emergencyNumberList = telephonyManager.getEmergencyNumberList();
                for (List<EmergencyNumber> emergencyNumbers : emergencyNumberList.values()) {
                    for (EmergencyNumber emergencyNumber : emergencyNumbers)
                        deviceEmergencyNumbers.add(emergencyNumber.getNumber());
                }
                // Saved only while a SIM is present, so numbers gathered without one never replace
                // the cached set.
                if(telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
                    saveInPrefs(context, deviceEmergencyNumbers);
                    saveCollectedEverFlag(context);
                }
            }
        } catch (Exception e) {
            BaseApplication.logInfo("getDeviceEmergencyNumbers: " + e.getLocalizedMessage());
        }
        return deviceEmergencyNumbers;
    }

    private static void saveCollectedEverFlag(Context context) {
        PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        preferencesHolder.putBoolean(WERE_EMERG_NUMBERS_COLLECTED_EVER, true);
    }

    private static boolean wereCollectedEver(Context context) {
        PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        return preferencesHolder.getBoolean(WERE_EMERG_NUMBERS_COLLECTED_EVER, false);
    }

    private static void saveInPrefs(Context context, Set<String> result) {
        PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        preferencesHolder.putStringSet("device_emergency_numbers", result);
        BaseApplication.logInfo("getDeviceEmergencyNumbers: saved in prefs");
    }

}
