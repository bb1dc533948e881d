/*
 * Builds analytics hit strings of key=value pairs (v, tid, t, cid, ec, ea, ...) and queues them
 * through the parent's queue. The static report helpers look up the shared GAManager and swallow
 * any error, while the track methods format and enqueue a hit. doSend takes up to 20 queued hits,
 * turns each logTIME into a qt age, and posts them to /collect for one hit or /batch for several.
 * A response with a body clears the sent hits, and every attempt is published as a
 * GAManagerSendEvent when someone subscribes to it.
 */
package org.fenberex.dialmyapp.app;

import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import parser.DefaultResponseHandler;

import net.HttpRequest;
import net.HttpResponse;
import net.HttpMethod;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.resources.FeatureFlags;

import org.fenberex.dialmyapp.api.RestClientConfiguration;

public class GAManager extends ReportingSubsystemWithQueue {

    /**
     * Placeholder id, used when trackEventFull gets tid "-1" and by trackPageView;
     * setDefaultTrackingId falls back to it.
     */
    public String defaultTrackingId = "UA-XXXXXXXX-X";

    public GAManager(Context application) {
        // The /collect URL uses https when forceHttps is set, or when httpsFromApi28 is set on API
        // 28 or newer, and http otherwise.
        super(application,
                "GAManager",
                FeatureFlags.forceHttps || (FeatureFlags.httpsFromApi28 && Build.VERSION.SDK_INT >= 28) ? "https://" + RestClientConfiguration.getGAServerHost(application) + "/collect": "http://" + RestClientConfiguration.getGAServerHost(application) + "/collect");
    }

    // replaces logTIME with the queue time (qt) when the event is younger than four hours
    public static String rebuildQuery(String payload){
        // Pairs without a value are dropped, and a value keeps only the text up to any second '='.
        // Output order follows the HashMap, not the input. Example: logTIME=T-1000 becomes
        // qt=1000, while a logTIME older than 14,400,000 ms is dropped with no qt at all. A
        // non-numeric logTIME makes parseLong throw.
        Map<String,String> map = new HashMap<>();
        String[] kvs = payload.split("&");
        long delta = 0;
        for (String pairs: kvs) {
            String[] kv = pairs.split("=");
            if (kv.length > 1){
                String k = kv[0];
                String v = kv[1];
                if ("logTIME".equals(k)){
                    long from = Long.parseLong(v);
                    delta = System.currentTimeMillis() - from;
                    if (delta < 4 * 60 * 60 * 1000){
                        map.put("qt", ""+ delta);
                    }
                } else {
                    map.put(k,v);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        Set<String> keys = map.keySet();
        boolean isNotFirst = false;
        for (String key:keys
             ) {
            if (isNotFirst) sb.append("&");
            sb.append(key);
            sb.append("=");
            sb.append(map.get(key));
            isNotFirst = true;
        }
        return sb.toString();
    }

    public static void reportEvent( BaseApplication application, String click, String item){

        // Any failure, including a missing manager, is swallowed so reporting never reaches the
        // caller.
        try {
            InjectingRef.getManager(application).get(GAManager.class).trackEvent(click, item);
        } catch (Throwable t) {
        }
    }

    public static void reportEventWithDefaultId(BaseApplication application, String category, String action, String label, String value, String payload){
        try {
            InjectingRef.getManager(application).get(GAManager.class).trackEventWithDefaultId(category, action, label, value, payload);
        } catch (Throwable t) {
        }

    }

    public static void reportFullEvent(BaseApplication application, String category, String action, String label, String value, String payload, String tid){
            try {
                InjectingRef.getManager(application).get(GAManager.class).trackEventFull(category, action, label, value, payload, tid);
            } catch (Throwable t) {
            }

    }

    public static void reportPermissionEvent(Context application, String click, String item){
        try {
            InjectingRef.getManager(application).get(GAManager.class).trackPermissionEvent(click, item);
        } catch (Throwable t) {
        }
    }

    /**
     * Nothing is queued without a stored tid; item is URL-encoded, then cut to 499 chars when 500
     * or longer, less an escape the cut would split.
     */
    public void trackEvent(String action, String item) {
        String tid = application.getPreferences().getString("DMA_GA_NATIVE_TRACKING_ID", null);
        if (!TextUtils.isEmpty(tid)) {
            item = URLEncoder.encode(item);
            if (item.length() >= 500) {
                // Example: a 600-character encoded item ending at index 498 in "%2" is cut to 499
                // characters, and then "%2" is removed, leaving 497.
                item = item.substring(0, 499).replaceFirst("%.?$", "");
            }
            enqueue("v=1&tid=" + tid + "&t=event&cid=" + application.getDmaDeviceId() + "&ec=DialMyApp&ea=" + action + "&el=" + item);
        }
    }

    /**
     * Published after each send attempt with the exact body and URL used; on failure the response
     * is empty.
     */
    public class GAManagerSendEvent{
        public String payload;
        public String url;
        public String response;
        public boolean success;

        public GAManagerSendEvent(String payload, String url, String response, boolean success){
            this.payload = payload;
            this.url = url;
            this.response = response;
            this.success = success;
        };

        public String getPayload(){
            return payload;
        };
        public String getResponse(){
            return response;
        };
        public String getUrl(){
            return url;
        };
        public boolean getSuccess(){
            return success;
        };


    }

    @Override
    public synchronized boolean doSend(Object object) {
        // Hits are taken in the order getAll returns them, at most 20 per call: the 21st makes the
        // loop stop.
        List<String> events = queue.getAll();
        List<String> send = new ArrayList<String>();

        int i = 0;
        for (String event : events) {
            if (++i > 20) break;
            send.add(event);
        }
        if (send.isEmpty()) return false;

        String url = this.url;

        int size = send.size();
        String batch = "";

        // A batch of several hits always goes to the https /batch endpoint, whatever the https
        // flags say.
        if (size > 1) {
            url = "https://" + RestClientConfiguration.getGAServerHost(application) + "/batch";
        }

        i = 0;
        for (String event : send) {
            String s = event.toString();

            // Only hits stamped with logTIME are rewritten; others are sent exactly as queued.
            if (s.contains("logTIME=")){
                s = rebuildQuery(s);
            }

            // Hits are joined by newlines, so a batch body holds one hit per line.
            batch += s;
            if (++i < size) {
                batch += "\n";
            }
        }

        // a payload starting with the @239@ marker carries its own target url on the first line
        if (batch.startsWith("@239@")) {
            // The marker is 5 characters long, so the URL is the text between it and the first
            // newline, and the rest becomes the body. Only a marker at the start of the first hit
            // is checked.
            int pos = batch.indexOf('\n');
            url = batch.substring(5, pos);
            batch = batch.substring(pos + 1);
        }

        BaseApplication.logInfo("ga send=" + batch);
        HttpRequest request = new HttpRequest(HttpMethod.POST, url);
        request.setBody(batch);
        request.setFollowRedirects(Boolean.TRUE);
        request.setResponseHandler(new DefaultResponseHandler());
        HttpResponse response = netConnection.executeSync(request);
        // Any response with a body counts as delivered, and then the number of hits sent is passed
        // to queue.remove; otherwise the queue is left as it was, ready for a retry.
        if (response != null && response.getBody()!=null) {
            queue.remove(size);
            BaseApplication.logInfo("sent successfully " + url + " " + batch);
            // Posting is skipped when there is no subscriber for this event type.
            if(EventBus.getDefault().hasSubscriberForEvent(GAManagerSendEvent.class)){
                EventBus.getDefault().post(new GAManagerSendEvent(batch, url, (String) response.getBody(), true));
            }
            return true;
        } else {
            BaseApplication.logInfo("sent failed " + url + " " + batch);
            if(EventBus.getDefault().hasSubscriberForEvent(GAManagerSendEvent.class)){
                EventBus.getDefault().post(new GAManagerSendEvent(batch, url, "", false));
            }
            return false;
        }

    }

    @Override
    public Object wantToSend() {
        return "GAManager";
    }

    public void trackEventWithDefaultId(String category, String action, String label, String value, String payload){
        trackEventFull(category, action, label, value, payload, "-1");
    };

    public void trackEventFull(String category, String action, String label, String value, String payload, String tid) {
        // An empty tid drops the event, while "-1" picks defaultTrackingId.
        if (TextUtils.isEmpty(tid)) {
            BaseApplication.logInfo("ignore event, as tid is empty");
            return;
        }
        Map<String,String> map = new HashMap<>();

        map.put("v","1");
        map.put("tid", "-1".equals(tid) ? defaultTrackingId: tid);
        map.put("t", "event");
        map.put("cid", application.getDmaDeviceId());
        map.put("ec", URLEncoder.encode(category));
        map.put("ea", URLEncoder.encode(action));
        // The stamp lets doSend later report the hit's age as qt.
        map.put("logTIME", "" + System.currentTimeMillis());

        if (!TextUtils.isEmpty(label)){
            map.put("el", URLEncoder.encode(label));
        }
        if (!TextUtils.isEmpty(value)){
            map.put("ev", URLEncoder.encode(value));
        }


        // Payload pairs are added as given, without encoding, and replace any built-in key with
        // the same name, such as tid or ea.
        if(!TextUtils.isEmpty(payload)){
            String[] kvs = payload.split("&");
            for (String pairs: kvs) {
                String[] kv = pairs.split("=");
                if (kv.length > 1){
                    map.put(kv[0],kv[1]);
                }
            }
        }

        // HashMap order is arbitrary, so the keys may come out in any order.
        StringBuilder sb = new StringBuilder();
        Set<String> keys = map.keySet();
        boolean isNotFirst = false;
        for (String key:keys
             ) {
            if (isNotFirst) sb.append("&");
            sb.append(key);
            sb.append("=");
            sb.append(map.get(key));
            isNotFirst = true;
        }

        enqueue(sb.toString());
    }

    public void trackPageView(String view) {
        // Only dp is URL-encoded; dr is built from the device id.
        enqueue("logTIME=" + System.currentTimeMillis() + "&" +
                "v=1&tid=" + defaultTrackingId + "&t=pageview&cid=" + application.getDmaDeviceId() + "&" +
                "dr=http%3A%2F%2F" + application.getDmaDeviceId() + "&dp=" + URLEncoder.encode(view));
    }

    public void trackPermissionEvent(String action, String item) {
        // Unlike trackEvent, a missing stored id falls back to the placeholder, so the hit is
        // still queued; only a stored empty string skips it.
        String permissionTid = application.getPreferences().getString("DMA_GA_NATIVE_PERMISSION_TRACKING_ID", "UA-XXXXXXXX-X");
        if (!TextUtils.isEmpty(permissionTid)) {
            item = URLEncoder.encode(item);
            if (item.length() >= 500) {
                item = item.substring(0, 499).replaceFirst("%.?$", "");
            }

            enqueue("v=1&tid=" + permissionTid + "&t=event&cid=" + application.getDmaDeviceId() + "&ec=DialMyApp&ea=" + action + "&el=" + item);
        }
    }

    public void setDefaultTrackingId(String trackingId) {

        // Null or empty resets the id to the placeholder rather than leaving it blank.
        if (TextUtils.isEmpty(trackingId)) {
            defaultTrackingId = "UA-XXXXXXXX-X";
        } else {
            defaultTrackingId = trackingId;
        }
    }
}
