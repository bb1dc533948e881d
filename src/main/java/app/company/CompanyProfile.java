package app.company;

import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;

/**
 * A company in the address book. This summary keeps name, logo, version and search title; the
 * full profile JSON is read from the manager's profile cache (the stored profile file) when asked
 * for. RemoteCompanyProfile carries the JSON it was built from.
 */
public class CompanyProfile {
    public final CompanyProfileManager manager;
    public final String name;
    public final String logo;
    public final long version;
    public String searchTitle;
    /**
     * Set when a merge brought this company into the registry for the first time.
     */
    public boolean newlyLoaded;

    /**
     * An empty name is taken as no name, since optString gives "" for a missing "profile".
     */
    public CompanyProfile(CompanyProfileManager manager, String name, String logo, long version) {
        this.manager = manager;
        this.name = TextUtils.isEmpty(name) ? null : name;
        this.logo = logo;
        this.version = version;
    }

    /**
     * Null for a JSON without a "profile" name, which is dropped.
     */
    public static JSONObject normalizeJson(BaseApplication application, JSONObject json) {
        if (json == null || TextUtils.isEmpty(json.optString("profile"))) {
            return null;
        }
        return json;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public long getVersion() {
        return version;
    }

    public String getSearchTitle() {
        return searchTitle;
    }

    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }

    public boolean isNewlyLoaded() {
        return newlyLoaded;
    }

    /**
     * The full profile JSON, or an empty object when the profile file cannot be read.
     */
    public JSONObject getJson() {
        final JSONObject json = (JSONObject) manager.fullProfileCache.get(name);
        return json != null ? json : new JSONObject();
    }

    /**
     * The page the profile opens ("url"), an http(s) or "zip://…/x.zip/…" URL; null when the
     * profile has none.
     */
    public String getUrl() {
        return getJson().optString("url", null);
    }

    /**
     * The activity to start instead of a page ("outgoing-intent", launch parameters as read by
     * BaseApplication.startActivity(JSONObject)); null when there is none.
     */
    public JSONObject getOutgoingIntent() {
        return getJson().optJSONObject("outgoing-intent");
    }

    /**
     * The summary JSON text ("profile", "logo", "search-title", "version") that the manager keeps
     * for this profile.
     */
    public String getProfileJson() {
        final JSONObject summary = manager.getProfileJson(name);
        return summary != null ? summary.toString() : null;
    }

    /**
     * The zone of the profile's interception hours ("timezone", a TimeZone id); null for the
     * device's zone.
     */
    public String getTimeZone() {
        return getJson().optString("timezone", null);
    }

    /**
     * "state-based-disabled": the profile is not opened from an off-hook phone state broadcast.
     */
    public boolean isStateBasedDisabled() {
        return getJson().optBoolean("state-based-disabled", false);
    }

    /**
     * One entry per object of the "phones" array.
     */
    public List<CallInfo> getCallInfos() {
        final List<CallInfo> callInfos = new ArrayList<CallInfo>();
        final JSONArray phones = getJson().optJSONArray("phones");

        if (phones != null) {
            for (int i = 0, e = phones.length(); i != e; ++i) {
                final JSONObject phone = phones.optJSONObject(i);

                if (phone != null) {
                    callInfos.add(new CallInfo(this, phone));
                }
            }
        }
        return callInfos;
    }

    /**
     * Writes the version in use into the JSON, so the stored profile file carries it even when
     * the server left it to the address-book version.
     */
    public void prepare() {
        try {
            getJson().put("version", version);
        } catch (JSONException e) {
            BaseApplication.logInfo(e);
        }
    }

    /**
     * A relative template is resolved against the profile's url; without a url it is returned as
     * it is.
     */
    public String resolveInboxView(String template) {
        final String url = getUrl();

        if (TextUtils.isEmpty(url)) {
            return template;
        }
        try {
            return URI.create(url).resolve(template).toString();
        } catch (IllegalArgumentException e) {
            BaseApplication.logInfo(e);
            return template;
        }
    }
}
