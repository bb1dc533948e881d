package device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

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
}
