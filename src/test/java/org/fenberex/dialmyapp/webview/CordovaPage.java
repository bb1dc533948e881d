package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The page of a started WebViewActivity, driven as cordova.js drives it: cordova.exec goes through
 * the prompt bridge ("gap:"), answers come back in Cordova's packed form from that prompt and from
 * polling ("gap_poll:").
 */
public class CordovaPage {
    public static final String ORIGIN = "https://localhost/";

    /** One answer to a call: its status, whether the callback stays open, and its payload. */
    public static class Answer {
        public final int status;
        public final boolean keep;
        public final String payload;

        Answer(int status, boolean keep, String payload) {
            this.status = status;
            this.keep = keep;
            this.payload = payload;
        }

        /** The answer of a call that went well, as text ("OK" when it came with none). */
        public String ok() {
            assertEquals(payload, PluginResult.Status.OK.ordinal(), status);
            return text();
        }

        public JSONObject json() throws Exception {
            return new JSONObject(ok());
        }

        public String error() {
            assertEquals(payload, PluginResult.Status.ERROR.ordinal(), status);
            return text();
        }

        /** A string or number without its type mark; JSON as it is. */
        public String text() {
            return payload.charAt(0) == 's' || payload.charAt(0) == 'n' ? payload.substring(1) : payload;
        }
    }

    public final WebViewActivity activity;
    private final CordovaBridge bridge;
    private final int secret;
    private final Map<String, ConcurrentLinkedQueue<Answer>> answers = new HashMap<>();
    private int calls;

    /** Idles past the library's start (its hosts set before), opens a WebViewActivity and its bridge. */
    public CordovaPage() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(activity.webView.getEngine());
        secret = Integer.parseInt(bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0"));
    }

    /** cordova.exec(ok, error, service, action, args); gives the call's callback id. */
    public String exec(String service, String action, Object... args) {
        String id = service + ++calls;
        JSONArray call = new JSONArray().put(secret).put(service).put(action).put(id);
        read(bridge.promptOnJsPrompt(ORIGIN, new JSONArray(java.util.Arrays.asList(args)).toString(), "gap:" + call));
        return id;
    }

    /** The next answer to the call, polled for as cordova.js does; fails after 5 s. */
    public Answer next(String id) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            Answer answer = queue(id).poll();
            if (answer != null)
                return answer;
            shadowOf(Looper.getMainLooper()).idle();
            read(bridge.promptOnJsPrompt(ORIGIN, "", "gap_poll:" + secret));
            Thread.sleep(20);
        }
        throw new AssertionError("no answer to " + id);
    }

    /** exec, then its first answer. */
    public Answer call(String service, String action, Object... args) throws InterruptedException {
        return next(exec(service, action, args));
    }

    public boolean answered(String id) {
        read(bridge.promptOnJsPrompt(ORIGIN, "", "gap_poll:" + secret));
        return !queue(id).isEmpty();
    }

    private synchronized ConcurrentLinkedQueue<Answer> queue(String id) {
        if (!answers.containsKey(id))
            answers.put(id, new ConcurrentLinkedQueue<Answer>());
        return answers.get(id);
    }

    /** "<length> <message>" repeated, '*' when more wait; a message is "S|F keep status id payload". */
    private void read(String packed) {
        for (int at = 0; packed != null && at < packed.length() && packed.charAt(at) != '*'; ) {
            int space = packed.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(packed.substring(at, space));
            String message = packed.substring(space + 1, end);
            at = end;
            if (message.charAt(0) == 'J')
                continue;
            int idStart = message.indexOf(' ') + 1;
            int idEnd = message.indexOf(' ', idStart);
            queue(message.substring(idStart, idEnd)).add(new Answer(Integer.parseInt(message.substring(2, idStart - 1)),
                    message.charAt(1) == '1', message.substring(idEnd + 1)));
        }
    }
}
