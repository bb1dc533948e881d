package chat.liveperson;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Fetches the account document and keeps its rel links. Per-account state is stored under the
 * "livepersonInfo" preference as one JSON object keyed by accountId.
 */
public abstract class LpAccountProtocol extends LpProtocol{
    public boolean linked;

    public String  chatRequestLink;
    public String  availabilityLink;
    public String  waitTimeLink;
    public String  agentSessionLink;
    public String  visitLink;

    public LpAccountProtocol(BaseApplication application, String accountId, String host, String appKey){
        super(application, accountId, host, appKey);
    }

    public JSONObject loadInfo(){
        JSONObject o;
        try {
            // A missing preference reads as "{}" and malformed JSON falls back to an empty object,
            // so callers never get null.
            o = new JSONObject(application.getPreferences().getString("livepersonInfo","{}"));
        } catch (JSONException e) {
            o = new JSONObject();
        }
        return o;
    }

    public boolean       fetchAccount(){
        JSONObject account = null;
        try {
            account = getJson(new URI(appendVersion(scheme + "://" + host + "/api/account/" + accountId)));
        } catch (URISyntaxException e) {
            return false;
        }

        // A failed request yields null here, which parseAccount turns into linked = false.
        parseAccount(account);

        return isLinked();
    }

    public boolean       isLinked(){
        return linked;
    }

    public JSONObject toJson(){
        return new JSONObject();
    }

    public void          saveAccount(){
        JSONObject info;
        try {
            info = loadInfo();
            // Only this account's entry is replaced; entries of other accounts in the shared
            // object are kept.
            info.put(accountId, toJson());
            saveInfo(info);
        } catch (JSONException e) {
            // shouldn't happen
        }
    }

    public void      saveInfo(JSONObject info){
        application.getPreferences().putString("livepersonInfo", info.toString());
    }

    public void parseAccount(JSONObject account){
        // Cleared first so every early return reports unlinked. Links from an earlier parse are
        // not cleared.
        linked = false;

        if(account == null) return;

        JSONObject accountObject = account.optJSONObject("account");

        if (accountObject == null) {
            return;
        }

        JSONArray links = accountObject.optJSONArray("link");

        if (links == null) {
            return;
        }

        // Linked as soon as a link array exists, even if none of the expected rel values appear in
        // it.
        linked = true;

        for (int idx = 0; idx != links.length(); ++idx) {
            JSONObject link = links.optJSONObject(idx);
            String rel = link.optString("@rel");

            if ("chat-request".equals(rel)) {
                chatRequestLink = link.optString("@href", null);
            } else if ("chat-availability".equals(rel)) {
                availabilityLink = link.optString("@href", null);
            } else if ("chat-estimatedWaitTime".equals(rel)) {
                waitTimeLink = link.optString("@href", null);
            } else if ("agent-session".equals(rel)) {
                agentSessionLink = link.optString("@href", null);
            } else if ("visit".equals(rel)) {
                visitLink = link.optString("@href", null);
            }
        }

    }
}
