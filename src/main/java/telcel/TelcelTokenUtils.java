package telcel;

import android.content.Context;

import java.util.UUID;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * The token a page hands to Telcel's number discovery, so that the number found there can be told
 * apart as this device's: made at random on first use and kept in the library's preferences.
 */
public class TelcelTokenUtils {
    private static final String TELCEL_TOKEN = "DMA_TELCEL_TOKEN";

    public static synchronized String getTelcelToken(Context context) {
        final PreferencesHolder preferences = new PreferencesHolder(context);
        String token = preferences.getString(TELCEL_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.putString(TELCEL_TOKEN, token);
        }
        return token;
    }
}
