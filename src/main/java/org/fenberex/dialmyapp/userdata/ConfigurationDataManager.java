/*
 * Keeps the library's server-side configuration in the library preferences and answers the static
 * checks from there. Before the first successful fetch the defaults apply: not configured,
 * enabled, scope not ignored, interval one day. wantToSend returns a non-null token whenever the
 * network is available, so each run that is online goes on to doSend. doSend fetches the JSON with
 * a GET, stores its flags and per-subsystem intervals, and asks each named reporting subsystem to
 * reload its interval.
 */
package org.fenberex.dialmyapp.userdata;

import android.content.Context;

import net.HttpMethod;
import net.HttpRequest;
import net.HttpResponse;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

import parser.JsonResponseHandler;

/**
 * Fetches the app's configuration from the API server: whether the library is enabled, whether
 * the number scope is ignored, and the update intervals of the reporting subsystems. The scope
 * itself is the owner-number patterns that UserDataManager gets.
 */
public class ConfigurationDataManager extends ValueReportingSubsystem {
    /**
     * One day in milliseconds: 86,400,000.
     */
    public static final Long DEFAULT_UPDATE_PERIOD = TimeUnit.DAYS.toMillis(1);

    public static final String CONFIGURED = "DMA_CONFIGURED";
    public static final String ENABLED = "DMA_CONFIG_ENABLED";
    public static final String SCOPE_IGNORED = "DMA_CONFIG_SCOPE_IGNORED";

    public ConfigurationDataManager(Context context) {
        super(context, "ConfigurationDataManager", "/phone.config");
    }

    public static boolean isConfigured(Context context) {
        return new PreferencesHolder(context).getBoolean(CONFIGURED, false);
    }

    public static boolean isEnabled(Context context) {
        return new PreferencesHolder(context).getBoolean(ENABLED, true);
    }

    public static boolean isScopeIgnored(Context context) {
        return new PreferencesHolder(context).getBoolean(SCOPE_IGNORED, false);
    }

    /**
     * The number must match one of the owner-number patterns from the server (UserDataManager),
     * which the start seeds with "(.*)" until the server sends its own.
     */
    public static boolean isPhoneInScope(Context context, String phone) {
        // String.matches must match the whole number. For example, the seed "(.*)" accepts any
        // number, and with no patterns stored the number is out of scope.
        for (String pattern : new PreferencesHolder(context).getStringSet("OWNER_WILDCARD_FROM_SERVER")) {
            if (phone.matches(pattern))
                return true;
        }
        return false;
    }

    @Override
    public Long provideDefaultInterval() {
        return DEFAULT_UPDATE_PERIOD;
    }

    @Override
    public Object wantToSend() {
        // The name serves only as a non-null token that lets the run go on; the GET carries no
        // body.
        return checkNetConnection() ? name : null;
    }

    @Override
    public boolean doSend(Object data) {
        HttpRequest request = new HttpRequest(HttpMethod.GET, url);
        request.setResponseHandler(new JsonResponseHandler());
        HttpResponse response = netConnection.executeSync(request);
        // A failed or empty answer returns false and leaves every stored value, CONFIGURED
        // included, as it was.
        if (response == null || response.getBody() == null)
            return false;
        JSONObject config = (JSONObject) response.getBody();
        // A field missing from the answer is stored with the same default the readers use, so
        // omitting it resets it.
        preferences.putBoolean(ENABLED, config.optBoolean("enabled", true));
        preferences.putBoolean(SCOPE_IGNORED, config.optBoolean("scopeIgnored", false));
        JSONObject intervals = config.optJSONObject("updateIntervals");
        if (intervals != null) {
            Iterator<String> names = intervals.keys();
            while (names.hasNext()) {
                String subsystemName = names.next();
                // Each interval goes under a key built from the subsystem name, for example
                // "UPDATE_INTERVAL_FROM_SERVER_UserDataManager"; optLong stores 0 for a value that
                // is not a number. Names of unknown or non-reporting subsystems are still stored
                // but nothing is refreshed.
                preferences.putLong("UPDATE_INTERVAL_FROM_SERVER_" + subsystemName, intervals.optLong(subsystemName));
                Subsystem subsystem = application.subsystemsByName.get(subsystemName);
                if (subsystem instanceof ValueReportingSubsystem)
                    ((ValueReportingSubsystem) subsystem).refreshUpdateInterval();
            }
        }
        // Set only after a complete parse. The forced flag is cleared and the fetch time recorded
        // for the next scheduling decision.
        preferences.putBoolean(CONFIGURED, true);
        forced.set(false);
        setLastUpdateTime(System.currentTimeMillis());
        return true;
    }
}
