package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.telephony.TelephonyManager;

import net.HttpMethod;
import net.HttpRequest;
import net.HttpResponse;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.util.CustomAppDataManager;

import parser.JsonResponseHandler;

/**
 * Reports the device's user data (device id, app package, SIM operator and country, the app's
 * custom data) to the API server. The answer may carry the owner-number wildcards and a new
 * update interval.
 */
public class UserDataManager extends ValueReportingSubsystem {
    public static final Long DEFAULT_UPDATE_PERIOD = TimeUnit.DAYS.toMillis(1);

    public UserDataManager(Context context) {
        super(context, "UserDataManager", "/phone.userdata");
    }

    @Override
    public Long provideDefaultInterval() {
        return DEFAULT_UPDATE_PERIOD;
    }

    /**
     * Asks the server again for the owner wildcards.
     */
    public void refreshOwnerWildcard() {
        reportIfForced(true);
    }

    /**
     * Reports the user data now; unless forced, only when it changed since the last report.
     */
    public void updateUserData(boolean force) {
        if (force)
            reportIfForced(true);
        else
            execute(this);
    }

    /**
     * Null when nothing changed since the last report, unless the report is forced.
     */
    @Override
    public Object wantToSend() {
        if (!checkNetConnection())
            return null;
        try {
            TelephonyManager tm = application.getTelephonyManager();
            JSONObject data = new JSONObject();
            data.put("deviceId", application.getDmaDeviceId());
            data.put("package", BaseApplication.getPackageForNetwork(application));
            data.put("simOperator", tm == null ? "" : tm.getSimOperator());
            data.put("simCountry", tm == null ? "" : tm.getSimCountryIso());
            JSONObject customData = CustomAppDataManager.getData(application);
            if (customData != null)
                data.put("customData", customData);
            String text = data.toString();
            if (!forced.getAndSet(false) && text.equals(preferences.getString(savedDataKey, "")))
                return null;
            return text;
        } catch (Exception e) {
            logError(e);
            return null;
        }
    }

    @Override
    public boolean doSend(Object data) {
        HttpRequest request = new HttpRequest(HttpMethod.POST, url);
        request.setBody((String) data);
        request.setResponseHandler(new JsonResponseHandler());
        HttpResponse response = netConnection.executeSync(request);
        if (response == null || response.getBody() == null)
            return false;
        JSONObject answer = (JSONObject) response.getBody();
        JSONArray wildcards = answer.optJSONArray("ownerWildcard");
        if (wildcards != null) {
            Set<String> set = new HashSet<>();
            for (int i = 0; i < wildcards.length(); i++)
                set.add(wildcards.optString(i));
            application.getPreferences().putStringSet("OWNER_WILDCARD_FROM_SERVER", set);
        }
        if (answer.has("updateInterval")) {
            preferences.putLong("UPDATE_INTERVAL_FROM_SERVER_" + name, answer.optLong("updateInterval"));
            refreshUpdateInterval();
        }
        storeDataAndSchedule((String) data, System.currentTimeMillis());
        return true;
    }
}
