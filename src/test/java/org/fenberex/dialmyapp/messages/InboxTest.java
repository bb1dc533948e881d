package org.fenberex.dialmyapp.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenberex.dialmyapp.app.DialMyAppApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInRule;

/**
 * The inbox calls the plugins make (ProfilePlugin, LpPlugin), their listeners, and the inboxes
 * and counters kept in messages.dir and messages.json across a restart of the library.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private MessageManager messages;

    @Before
    public void startLibrary() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        messages = InjectingRef.getManager(context).get(MessageManager.class);
        MessageNotificationsTest.storeProfiles(context);
        messages.onMessage(new JSONObject("{'from': 'Acme', 'type': 'notification', 'subject': 'One'}"));
        messages.onMessage(new JSONObject("{'from': 'Acme', 'type': 'chat', 'text': 'Two'}"));
    }

    @Test
    public void inboxCallsChangeMessagesAndCountersAndTellTheListeners() throws Exception {
        final List<String> told = new CopyOnWriteArrayList<>();
        messages.addListener(new MessageManager.MessageListener() {
            public void onMessageReceived(JSONObject message) { told.add("received " + message.optString("subject")); }
            public void onUnreadStateChanged(String profile, int id, boolean unread) { told.add("unread " + profile + " " + id + " " + unread); }
            public void onMessageRemoved(String profile, int id) { told.add("removed " + profile + " " + id); }
            public void onProfileCleared(String profile) { told.add("cleared " + profile); }
            public void onProfileUpdated(String profile) { told.add("read " + profile); }
        });

        messages.addLocalMessage("Acme", "Me", "<p>Three</p>");
        JSONArray inbox = messages.attachMessages(new JSONObject(), "Acme").getJSONArray("messages");
        assertEquals(3, inbox.length());
        assertEquals(2, messages.attachUnreadCount(new JSONObject(), "Acme").getInt("unreadInProfile"));
        assertFalse(inbox.getJSONObject(2).getBoolean("unread"));
        int one = inbox.getJSONObject(0).getInt("id"), two = inbox.getJSONObject(1).getInt("id");

        messages.updateProfileUnread("Acme", one, false);
        assertEquals(1, messages.attachUnreadCount(new JSONObject(), "Acme").getInt("unreadInProfile"));
        messages.removeProfileMessage("Acme", two);
        JSONObject acme = messages.attachMessages(new JSONObject(), "Acme");
        assertEquals(2, acme.getJSONArray("messages").length());
        assertEquals(0, acme.getInt("unreadInProfile"));
        // nothing is unread any more, so the summary notification goes
        assertNull(shadowOf(notifications).getNotification(1));

        messages.updateProfileUnread("Acme", one, true);
        messages.markProfileMessagesRead("Acme");
        assertEquals(0, messages.attachUnreadCount(new JSONObject(), "Acme").getInt("unreadInProfile"));
        messages.clearProfileMessages("Acme");
        assertEquals(0, messages.attachMessages(new JSONObject(), "Acme").getJSONArray("messages").length());

        assertEquals(List.of("received Me", "unread Acme " + one + " false", "removed Acme " + two,
                "unread Acme " + one + " true", "read Acme", "cleared Acme"), told);
    }

    @Test
    public void inboxesAndCountersSurviveARestart() throws Exception {
        // a company with no messages yet gets an inbox for the line the user sent it
        messages.addLocalMessage("Beta", "Me", "<p>Hi</p>");
        notifications.cancelAll();

        InjectingRef.destroyAll(context);
        InjectingRef.defineApplication(context, DialMyAppApplication.DialMyApp.class, context.getPackageName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        MessageManager restarted = InjectingRef.getManager(context).get(MessageManager.class);
        assertNotSame(messages, restarted);
        JSONObject acme = restarted.attachMessages(new JSONObject(), "Acme");
        assertEquals(2, acme.getJSONArray("messages").length());
        assertEquals(2, acme.getInt("unreadInProfile"));
        assertEquals("<p>Hi</p>", restarted.attachMessages(new JSONObject(), "Beta").getJSONArray("messages").getJSONObject(0).getString("html"));
        // the start shows the summary of what is still unread
        waitFor("the unread summary", () -> shadowOf(notifications).getNotification(1) != null);
        Notification summary = shadowOf(notifications).getNotification(1);
        assertEquals("2 unread messages", MessageNotificationsTest.extra(summary, Notification.EXTRA_TITLE));

        // message ids go on where they stopped
        restarted.onMessage(new JSONObject("{'from': 'Acme', 'type': 'notification', 'subject': 'Four'}"));
        JSONArray inbox = restarted.attachMessages(new JSONObject(), "Acme").getJSONArray("messages");
        assertEquals(4, inbox.getJSONObject(2).getInt("id"));
        assertTrue(inbox.getJSONObject(2).getBoolean("unread"));
    }
}
