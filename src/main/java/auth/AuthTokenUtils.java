package auth;

import android.content.Context;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * The token the embedding app (or a page, through ProfilePlugin's setPrefsInFile) keeps in the
 * library's preferences for the service's pages, with its expiration time in milliseconds.
 */
public class AuthTokenUtils {
    public static final String AUTH_TOKEN = "DMA_AUTH_TOKEN";
    public static final String AUTH_TOKEN_EXPIRATION = "DMA_AUTH_TOKEN_EXPIRATION";

    public static String getAuthToken(Context context) {
        return new PreferencesHolder(context).getString(AUTH_TOKEN, "");
    }

    /**
     * 0 when no token was stored.
     */
    public static long getAuthTokenExpiration(Context context) {
        return new PreferencesHolder(context).getLong(AUTH_TOKEN_EXPIRATION, 0L);
    }

    /**
     * Whether the token expires within marginMillis from now (a missing token has expired).
     */
    public static boolean isAuthTokenExpired(Context context, long marginMillis) {
        return getAuthTokenExpiration(context) <= System.currentTimeMillis() + marginMillis;
    }
}
