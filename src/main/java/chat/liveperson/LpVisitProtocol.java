package chat.liveperson;

import android.text.TextUtils;

import net.HttpResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Calendar;

import device.DeviceIdProvider;
import visitor.VisitorInfoProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.userdata.SIM;

/**
 * Visit lifecycle on top of the account: create, restore from preferences, refresh, and track
 * expiry in validTill (epoch milliseconds).
 */
public abstract class LpVisitProtocol extends LpAccountProtocol{
    public long      visitorId;
    public long      validTill;
    public boolean   visitValid;
    public long      ttlSeconds;

    public String    selfLink;
    public String    infoLink;
    public String    customVariablesLink;
    public String    segmentsLink;
    public String    keepAliveLink;
    public String    prechatSurveyLink;
    public String    offlineSurveyLink;

    public String    visitChatRequestLink;

    public LpVisitProtocol(BaseApplication application, String accountId, String host, String appKey) {
        super(application, accountId, host, appKey);
    }

    public void parseInfo(JSONObject info) {
        if (info == null) {
            return;
        }

        JSONObject infoObject = info.optJSONObject("info");

        if (infoObject != null) {
            visitorId = infoObject.optLong("visitorId");
        }
    }

    /**
     * Fetches the account only while unlinked. It then refreshes an active visit or creates one
     * from the account's visit link, and reports whether a visit is active afterwards.
     */
    public boolean ensureVisit(){
        if(!isLinked()){
            fetchAccount();
        }

        if(isLinked()){
            if(isActive()){
                refreshVisit();
            }else{
                createVisit(visitLink);
            }
        }

        return isActive();
    }

    public boolean createVisit(final String url){

        // A visit already held in memory needs no network call.
        if(visitValid){
            return true;
        }

        JSONObject info = loadInfo();

        // A stored visit is tried first. restoreVisit marks it valid only while its validTill lies
        // in the future.
        if(info.optJSONObject(accountId)!=null){
            restoreVisit(info.optJSONObject(accountId));
        }

        if(!visitValid){
            HttpResponse r;

            StringBuilder req = new StringBuilder();

            req.append("<request>");
            req.append("<userAgent>ExampleClient</userAgent>");
            // Zero means no visitor id is known, so the element is left out.
            if (visitorId != 0) {
                req.append("<visitorId>").append(visitorId).append("</visitorId>");
            }
            req.append("</request>");

            URI uri = null;
            try {
                uri = new URI(appendVersion(url));
            } catch (URISyntaxException e) {
                e(e);
            }

            r = post(uri, req.toString());

            // Only 201 Created counts as success; anything else leaves visitValid unchanged.
            if(r==null || r.getStatusCode()!=201){
                return false;
            }

            String location = r.getHeaders().get("Location".toLowerCase());

            if(location == null){
                return false;
            }

            try {
                JSONObject visit = getJson(new URI(appendVersion(location)));
                parseVisit(visit);
                // Must follow parseVisit, which supplies keepAliveLink. The Cache-Control header
                // of this keep-alive response sets the visit's time to live.
                r = put(new URI(appendVersion(keepAliveLink)), "");

                String maxAge = r == null ? null : r.getHeaders().get("Cache-Control".toLowerCase());

                if (maxAge != null) {
                    long _ttlSeconds = parseMaxAge(maxAge);
                    // A result of -1 (no-cache, no-store or absent) or 0 leaves the previous
                    // ttlSeconds in place.
                    if (_ttlSeconds > 0) {
                        setMaxAge(_ttlSeconds);
                    }
                }

                JSONObject inf = getJson(new URI(appendVersion(infoLink)));
                if(inf!=null){
                    // Zero extends validTill from now using the last known time to live.
                    setMaxAge(0);
                    parseInfo(inf);
                }
                JSONObject result = putJson(new URI(appendVersion(customVariablesLink)), buildCustomVariables());
                if(result != null){
                    setMaxAge(0);
                }
                // Persisted so a later createVisit can restore this visit without a new request.
                saveAccount();
            } catch (URISyntaxException e) {
                e(e);
            }

        }

        return visitValid;
    }


    // Returns the max-age of a Cache-Control header in seconds, or -1 if it must not be cached
    public static long parseMaxAge(String headerValue){
        if(headerValue!=null){
            String[] tokens = headerValue.split(",");

            for(String token : tokens){
                token = token.trim();

                if(token.equals("no-cache") || token.equals("no-store")){
                    return -1L;
                }else if(token.startsWith("max-age=")){
                    try{
                        return Long.parseLong(token.substring(8));
                    }catch (Exception e){
                        // ignore
                    }
                }
            }
        }
        return -1L;
    }

    public void parseVisit(JSONObject visit){
        // Cleared first so a null or malformed visit leaves the visit inactive.
        visitValid = false;

        if(visit == null)
            return;

        JSONObject visitId = visit.optJSONObject("visitId");
        if (visitId == null) {
            return;
        }

        JSONArray links = visitId.optJSONArray("link");

        if (links == null) {
            return;
        }

        visitValid = true;

        for (int idx = 0; idx != links.length(); ++idx) {
            JSONObject link = links.optJSONObject(idx);
            String rel = link.optString("@rel");

            if ("self".equals(rel)) {
                selfLink = link.optString("@href", null);
            } else if ("chat-request".equals(rel)) {
                visitChatRequestLink = link.optString("@href", null);
            } else if ("keep-alive".equals(rel)) {
                keepAliveLink = link.optString("@href", null);
            } else if ("info".equals(rel)) {
                infoLink = link.optString("@href", null);
            } else if ("custom-variables".equals(rel)) {
                customVariablesLink = link.optString("@href", null);
            } else if ("segments".equals(rel)) {
                segmentsLink = link.optString("@href", null);
            } else if ("prechat-survey".equals(rel)) {
                prechatSurveyLink = link.optString("@href", null);
            } else if ("offline-survey".equals(rel)) {
                offlineSurveyLink = link.optString("@href", null);
            }
        }
    }

    @Override
    public JSONObject toJson(){
        JSONObject o = super.toJson();
        try {
            // The visitor id is stored under "versionId"; restoreVisit reads the same key, so both
            // must change together.
            o.put("versionId", visitorId);
            o.put("validTill", validTill);
            o.put("self", selfLink);
            o.put("info", infoLink);
            o.put("customVariables", customVariablesLink);
            o.put("segments", segmentsLink);
            o.put("keepAlive", keepAliveLink);
            o.put("visitChatRequestLink", visitChatRequestLink);
            o.put("prechatSurvey", prechatSurveyLink);
            o.put("offlineSurvey", offlineSurveyLink);
        } catch (JSONException e) {
            // shouldn't happen
        }
        return o;
    }

    public boolean isAvailable(final String skill, final String serviceQueue, final int maxWaitTime, final String agentId){
        if(!isActive()){
            ensureVisit();
        }

        boolean available = false;

        if(!isActive()){
            return false;
        }


        try{

            // appendVersion always leaves a query string, so each extra parameter can start with
            // "&".
            final StringBuilder uri = new StringBuilder(appendVersion(availabilityLink));


            // Null or empty filters and a non-positive maxWaitTime are left out of the query.
            if(skill != null && skill.length()>0)
                uri.append("&skill=").append(URLEncoder.encode(skill, "UTF-8"));
            if(serviceQueue != null && serviceQueue.length()>0)
                uri.append("&serviceQueue=").append(URLEncoder.encode(serviceQueue, "UTF-8"));
            if(maxWaitTime>0)
                uri.append("&maxWaitTime=").append(maxWaitTime);
            if(agentId != null && agentId.length()>0)
                uri.append("&agent=").append(URLEncoder.encode(agentId, "UTF-8"));


            JSONObject object = getJson(new URI(uri.toString()));

            if(object!=null)
                available = object.optBoolean("availability");
        }catch(Exception e){
            // ignore
        }
        return available;
    }

    public int getWaitTime(final String skill, final String serviceQueue){
        if(!isActive()){
            ensureVisit();
        }

        // -1 is returned when no visit is active, on any error, or when the response has no
        // estimatedWaitTime.
        int wt = -1;

        if(!isActive()){
            return wt;
        }

        try{
            final StringBuilder uri = new StringBuilder(appendVersion(waitTimeLink));

            if(skill != null && skill.length()>0)
                uri.append("&skill=").append(URLEncoder.encode(skill, "UTF-8"));
            if(serviceQueue != null && serviceQueue.length()>0)
                uri.append("&serviceQueue=").append(URLEncoder.encode(serviceQueue, "UTF-8"));

            JSONObject object = getJson(new URI(uri.toString()));

            if(object!=null)
                wt = object.optInt("estimatedWaitTime", -1);
        }catch(Exception e){
            // ignore
        }

        return wt;
    }

    /**
     * Builds the XML body for the custom-variables PUT. Name, phones and emails are HTML-escaped
     * and only added when present; lists are joined with ",\n", so phones ["1","2"] become
     * "1,\n2". The Android id and SIM info entries are always added.
     */
    public final String buildCustomVariables() {
        StringBuilder crsb = new StringBuilder();

        crsb.append("<customVariables>");

        VisitorInfoProvider visitorInfo = new VisitorInfoProvider(application);
        JSONObject ui = visitorInfo.getUserInfo(true);

        String name = ui.optString("name", null);

        if (name != null) {
            crsb.append("<customVariable>").append("<name>").append("VisitorName").append("</name>").append("<value>")
                    .append(TextUtils.htmlEncode(name)).append("</value>").append("</customVariable>");
        }

        JSONArray phones = ui.optJSONArray("phones");

        if (phones != null && phones.length() > 0) {
            crsb.append("<customVariable>").append("<name>").append("VisitorPhones").append("</name>").append("<value>");
            for (int pidx = 0; pidx != phones.length(); ++pidx) {
                crsb.append(TextUtils.htmlEncode(phones.optString(pidx)));
                if(pidx != phones.length()-1) {
                    crsb.append(",\n");
                }
            }
            crsb.append("</value>").append("</customVariable>");
        }

        JSONArray emails = ui.optJSONArray("emails");

        if (emails != null && emails.length() > 0) {
            crsb.append("<customVariable>").append("<name>").append("VisitorEmails").append("</name>").append("<value>");
            for (int eidx = 0; eidx != emails.length(); ++eidx) {
                crsb.append(TextUtils.htmlEncode(emails.optString(eidx)));
                if(eidx != emails.length()-1) {
                    crsb.append(",\n");
                }
            }
            crsb.append("</value>").append("</customVariable>");
        }

        crsb.append("<customVariable>").append("<name>").append("VisitorAndroid").append("</name>").append("<value>")
                .append(DeviceIdProvider.getPid(application)).append("</value>").append("</customVariable>");

        SIM sim = visitorInfo.getSim();

        crsb.append("<customVariable>").append("<name>").append("VisitorSim").append("</name>").append("<value>")
                .append(sim.getInfo()).append("</value>").append("</customVariable>");

        crsb.append("</customVariables>");

        return crsb.toString();
    }

    public boolean       isActive(){
        return isLinked() && visitValid;
    }

    public void     restoreVisit(JSONObject obj){
        // The visitor id is restored even when the visit has expired, so the new visit request can
        // send it.
        visitorId   = obj.optLong("versionId");
        validTill   = obj.optLong("validTill");

        long now = Calendar.getInstance().getTimeInMillis();

        if(validTill > now){
            visitValid = true;
            selfLink                 = obj.optString("self", null);
            infoLink                 = obj.optString("info", null);
            customVariablesLink      = obj.optString("customVariables", null);
            segmentsLink             = obj.optString("segments", null);
            keepAliveLink            = obj.optString("keepAlive", null);
            visitChatRequestLink     = obj.optString("visitChatRequestLink", null);
            prechatSurveyLink        = obj.optString("prechatSurvey", null);
            offlineSurveyLink        = obj.optString("offlineSurvey", null);
        }else{
            visitValid = false;
        }
    }

    /**
     * parseVisit clears visitValid before parsing, so a failed GET leaves the visit inactive. The
     * account state is saved either way, a failed visit as expired.
     */
    public boolean       refreshVisit(){
        try {
            parseVisit(getJson(new URI(appendVersion(selfLink))));
            if(visitValid)
                setMaxAge(0);
            else
                validTill = 0;
            saveAccount();
        } catch (URISyntaxException e) {
            // ignore
        }
        return isActive();
    }

    // A max-age of 0 keeps the last known one
    public void          setMaxAge(long maxAge){
        // With ttlSeconds 300, validTill becomes now + 300000 ms. Until a positive max-age has
        // been seen, ttlSeconds stays 0 and validTill becomes the current time.
        if(maxAge != 0)
            ttlSeconds = maxAge;

        validTill = Calendar.getInstance().getTimeInMillis() + ttlSeconds * 1000;
    }
}
