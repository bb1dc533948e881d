package app.company;

import org.json.JSONObject;

/**
 * One entry of a profile's "phones" array: the phone key the registry indexes ("phone": a
 * normalized number such as "+5511…", "<mccmnc>:<number>" or "<number>i") and the profile that
 * owns it. The interception settings of the phone: "url" (the page to show, else the profile's),
 * "hangup" (end the call), "open-delay" (seconds before the profile opens), "show-after-finish"
 * (open once the call ended) with "max-show-after-finish-time" (ms, longest call that still
 * opens it), "duration-tracking" (report the call's length instead) with "charge-interval"
 * (seconds), "ddd-match" (a Brazilian number may match without its area code) and "ignored".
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

    public JSONObject getPhoneJson() {
        return json;
    }

    public String getWorkingUrl() {
        final String url = json.optString("url", null);
        return url != null ? url : profile.getUrl();
    }

    public boolean shouldHangUp() {
        return json.optBoolean("hangup", false);
    }

    public int getOpenDelaySeconds() {
        return json.optInt("open-delay", 0);
    }

    public boolean isShowAfterFinish() {
        return json.optBoolean("show-after-finish", false);
    }

    public long getMaxShowAfterFinishTime() {
        return json.optLong("max-show-after-finish-time", 0L);
    }

    public boolean isDurationTracking() {
        return json.optBoolean("duration-tracking", false);
    }

    public long getChargeInterval() {
        return json.optLong("charge-interval", 0L);
    }

    public boolean isDddMatchAllowed() {
        return json.optBoolean("ddd-match", false);
    }

    public boolean isIgnored() {
        return json.optBoolean("ignored", false);
    }
}
