package app.company;

import org.json.JSONObject;
import org.fenberex.dialmyapp.company.CompanyProfileManager;

/**
 * A full profile as the server sent it: name from "profile", version from "version" (or the
 * given default), "logo" and "search-title".
 */
public class RemoteCompanyProfile extends CompanyProfile {
    public final JSONObject json;

    public RemoteCompanyProfile(CompanyProfileManager manager, JSONObject json, long defaultVersion) {
        super(manager, json.optString("profile"), json.optString("logo", null), json.optLong("version", defaultVersion));
        this.json = json;
        setSearchTitle(json.optString("search-title", null));
    }

    @Override
    public JSONObject getJson() {
        return json;
    }
}
