package org.fenberex.dialmyapp.chat.liveperson;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInRule;

/** The chat actions as a page calls them: the web view's LpPlugin, against the stand-in chat server. */
@RunWith(RobolectricTestRunner.class)
public class LpPluginTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private WebViewActivity web;
    private LpPlugin plugin;
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

    @Before
    public void startWebView() throws Exception {
        FileUtils.writeStringToFile(new File(standIn.dataDir, "chat/1234.json"), "{\"api-key\": \"k-1\", \"seconds-per-chat\": 90}", UTF_8);
        JSONObject chat = new JSONObject().put("api-key", "k-1").put("account", "1234").put("server", standIn.httpsHost());
        FileUtils.writeStringToFile(new File(standIn.dataDir, "profiles/acme.json"),
                new JSONObject().put("profile", "Acme").put("version", 1).put("chat", chat).toString(), UTF_8);
        FileUtils.writeStringToFile(new File(standIn.dataDir, "profiles/beta.json"), "{\"profile\": \"Beta\", \"version\": 1}", UTF_8);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimOperator("72405");
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimOperatorName("Claro");
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("br");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        plugin = (LpPlugin) web.webView.getPluginManager().getPlugin("LpPlugin");
        InjectingRef.getApplicationInstance(context).get(MessageManager.class).addListener(new MessageManager.MessageListener() {
            public void onMessageReceived(JSONObject message) { received.add(message); }
            public void onUnreadStateChanged(String profileId, int id, boolean unread) {}
            public void onMessageRemoved(String profileId, int id) {}
            public void onProfileCleared(String profileId) {}
            public void onProfileUpdated(String profileId) {}
        });
    }

    /** Runs the action as Cordova does and waits for its one answer. */
    private String exec(String action, Object... args) throws Exception {
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        CallbackContext callback = new CallbackContext("LpPlugin1", web.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)).toString(), callback));
        waitFor(action + "'s answer", () -> !results.isEmpty());
        assertEquals(PluginResult.Status.OK.ordinal(), results.peek().getStatus());
        return results.poll().getMessage();
    }

    private JSONObject ping(String profile, String visitKey) throws Exception {
        return new JSONObject(exec("pingVisit", profile, visitKey));
    }

    /** The stand-in's agent side: POST (with a body) or GET /agent/1234/<action>. */
    private JSONObject agent(String action, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + standIn.httpHost() + "/agent/1234/" + action).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(UTF_8));
            }
        }
        assertEquals(action, 200, connection.getResponseCode());
        return new JSONObject(IOUtils.toString(connection.getInputStream(), UTF_8));
    }

    private JSONArray chats() {
        try {
            return agent("chats", null).getJSONArray("chats");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONObject onlyChat() throws Exception {
        assertEquals(1, chats().length());
        return chats().getJSONObject(0);
    }

    private JSONObject nextMessage() throws InterruptedException {
        JSONObject message = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no message", message);
        return message;
    }

    private List<String> requests() {
        return standIn.server.recorded("/api/account").stream()
                .map(r -> r.get("method") + " " + r.get("path").replaceFirst("^/api/account/1234", ""))
                .collect(Collectors.toList());
    }

    private String connect() throws Exception {
        JSONObject state = ping("Acme", "");
        assertEquals("connected", state.getString("state"));
        return state.getString("visitKey");
    }

    private String waitingChat(String visitKey) throws Exception {
        JSONObject state = new JSONObject(exec("requestChat", new JSONObject().put("visitKey", visitKey).put("skill", "billing")));
        assertEquals("waiting chat", state.getString("state"));
        agent("login?agent=Ann&skill=billing", "");
        return visitKey;
    }

    @Test
    public void pingVisitConnectsAVisitOnceAndAnswersItsState() throws Exception {
        String visitKey = connect();
        assertEquals("Acme1234" + standIn.httpsHost() + "k-1", visitKey);
        assertEquals(Arrays.asList("GET ", "POST /visit", "GET /visit/v1", "PUT /visit/v1/keepAlive", "GET /visit/v1/info",
                "PUT /visit/v1/customVariables"), requests());
        JSONObject stored = new JSONObject(InjectingRef.getApplicationInstance(context).getPreferences().getString("livepersonInfo", "{}"))
                .getJSONObject("1234");
        assertEquals(1001, stored.getLong("versionId"));
        assertTrue(stored.getLong("validTill") > System.currentTimeMillis() + 590_000);

        // the session is known by its key now: the visit is only refreshed
        assertEquals("connected", ping("Acme", visitKey).getString("state"));
        assertEquals("GET /visit/v1", requests().get(6));
        assertEquals(7, requests().size());

        // a profile without chat settings
        assertEquals("unknown server", ping("Beta", "").getString("state"));
    }

    @Test
    public void aVisitWhoseRefreshFailedIsMadeAgainNotRestored() throws Exception {
        String visitKey = connect();
        File account = new File(standIn.dataDir, "chat/1234.json");
        String settings = FileUtils.readFileToString(account, UTF_8);
        FileUtils.writeStringToFile(account, "{\"api-key\": \"k-2\"}", UTF_8); // the server refuses the visit
        assertFalse(plugin.serverLinkManager.findChat(visitKey).refreshVisit());
        FileUtils.writeStringToFile(account, settings, UTF_8);
        assertEquals("connected", ping("Acme", visitKey).getString("state"));
        assertEquals("POST /visit", requests().get(7));
    }

    @Test
    public void aRequestedChatIsNotStaleAtItsIdleCheck() throws Exception {
        String visitKey = waitingChat(connect());
        plugin.serverLinkManager.findChat(visitKey).pollEvents(false); // what the idle check runs
        assertEquals("waiting chat", ping("Acme", visitKey).getString("state"));
    }

    @Test
    public void requestChatAnswersOnceTheChatWaitsAndTheAgentSeesTheVisitor() throws Exception {
        String visitKey = waitingChat(connect());
        JSONObject chat = onlyChat();
        assertEquals("billing", chat.getString("skill"));
        assertEquals(1001, chat.getLong("visitorId"));
        assertEquals("[\"SIM: 72405 Claro br\",\"Android: a1b2c3\"]", chat.getJSONArray("preChatLines").toString());
        assertEquals("a1b2c3", chat.getJSONObject("customVariables").getString("VisitorAndroid"));
        assertEquals("72405 Claro br", chat.getJSONObject("customVariables").getString("VisitorSim"));

        agent("accept?agent=Ann", "");
        assertEquals("chatting", ping("Acme", visitKey).getString("state"));
    }

    @Test
    public void postChatHandsTheLineToTheInboxAndSendsItsLinesOnceChatting() throws Exception {
        String visitKey = connect();
        exec("postChat", "Acme", "Acme", "Hello<br>anyone?", visitKey);
        JSONObject local = nextMessage(); // MessageManager.addLocalMessage's
        assertEquals("Acme", local.getString("to"));
        assertEquals("Hello<br>anyone?", local.getString("html"));
        // no chat yet: one is requested, the lines going with it
        waitFor("the chat", () -> chats().length() == 1);
        assertEquals("[\"SIM: 72405 Claro br\",\"Android: a1b2c3\",\" \",\"Hello\",\"anyone?\"]",
                onlyChat().getJSONArray("preChatLines").toString());

        agent("login?agent=Ann", "");
        agent("accept?agent=Ann", "");
        exec("postChat", "Acme", "Acme", "Still there?", visitKey); // queued: the app has not seen the chatting yet
        assertEquals("chatting", ping("Acme", visitKey).getString("state"));
        waitFor("the queued line", () -> chats().optJSONObject(0).optJSONArray("lines").length() == 1);
        exec("postChat", "Acme", "Acme", "Thanks", visitKey);
        waitFor("the line", () -> chats().optJSONObject(0).optJSONArray("lines").length() == 2);
        assertEquals("[{\"by\":\"you\",\"text\":\"Still there?\"},{\"by\":\"you\",\"text\":\"Thanks\"}]",
                onlyChat().getJSONArray("lines").toString());
    }

    @Test
    public void checkAvailabilityAnswersNoneNowOrTheEstimatedWait() throws Exception {
        String visitKey = connect();
        JSONObject ask = new JSONObject().put("visitKey", visitKey).put("skill", "billing");
        // no agent online: no estimate, and no probed wait limit accepted
        assertEquals("-1", exec("checkAvailability", ask));
        assertEquals(Arrays.asList(null, "300", "600", "900", "1800"), standIn.server.recorded("/api/account").stream()
                .filter(r -> r.get("path").endsWith("/availability")).map(r -> r.get("maxWaitTime")).collect(Collectors.toList()));

        waitingChat(visitKey);
        assertEquals("0", exec("checkAvailability", ask));
        agent("accept?agent=Ann", "");
        assertEquals("90", exec("checkAvailability", ask));
        assertEquals("0", exec("checkAvailability", new JSONObject(ask.toString()).put("maxWaitTime", 120)));
        assertEquals("-1", exec("checkAvailability", new JSONObject(ask.toString()).put("agent", "Bob")));
    }

    @Test
    public void agentLinesReachTheInboxAsChatMessagesAndTheEndIsAnswered() throws Exception {
        String visitKey = waitingChat(connect());
        agent("accept?agent=Ann", "");
        agent("say?agent=Ann", "How can I help?");
        assertEquals("chatting", ping("Acme", visitKey).getString("state"));
        JSONObject line = nextMessage();
        assertEquals("chat", line.getString("type"));
        assertEquals("Acme", line.getString("from"));
        assertEquals("Ann", line.getString("by"));
        assertEquals("How can I help?", line.getString("text"));
        JSONArray inbox = InjectingRef.getApplicationInstance(context).get(MessageManager.class)
                .attachMessages(new JSONObject(), "Acme").getJSONArray("messages");
        assertEquals("How can I help?", inbox.getJSONObject(inbox.length() - 1).getString("text"));

        agent("end?agent=Ann", "");
        assertEquals("connected", ping("Acme", visitKey).getString("state"));
    }
}
