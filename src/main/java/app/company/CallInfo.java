package app.company;

import org.json.JSONObject;

/**
 * One entry of a profile's "phones" array: the phone key the registry indexes ("phone": a
 * normalized number such as "+5511…", "<mccmnc>:<number>" or "<number>i") and the profile that
 * owns it.
 */
public class CallInfo {
    public final CompanyProfile profile;
    public final JSONObject json;

    public CallInfo(CompanyProfile profile, JSONObject json) {
        this.profile = profile;
        this.json = json;
    }

    public String getPhone() {
        return json.optString("phone", null);
    }
}
