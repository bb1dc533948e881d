package device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Ids of this device as the library reports them to its servers.
 */
public class DeviceIdProvider {
    private static final String PREFS_NAME = "dma_device_id";
    private static final String DEVICE_ID = "DMA_DEVICE_ID";

    /**
     * A random id made on first use and kept in the library's own preferences file, so it stays
     * the same for as long as the app is installed.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    /**
     * The platform's id of the device for this app (Settings.Secure.ANDROID_ID).
     */
    public static String getPid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The phone's IMEI where the platform lets the app read it; else the library's own device id,
     * which it sends as "imei" elsewhere too.
     */
    public static String getImei(Context context) {
        try {
            final String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei() : null;
            if (imei != null) {
                return imei;
            }
        } catch (SecurityException e) {
            // READ_PHONE_STATE up to API 28, a privileged permission from API 29
        }
        return getDeviceId(context);
    }

    /**
     * The hardware serial number where the platform lets the app read it; else the platform's id
     * of the device for this app.
     */
    public static String getSerial(Context context) {
        try {
            final String serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
            if (serial != null && !Build.UNKNOWN.equals(serial)) {
                return serial;
            }
        } catch (SecurityException e) {
            // as for the IMEI
        }
        return getPid(context);
    }
}
