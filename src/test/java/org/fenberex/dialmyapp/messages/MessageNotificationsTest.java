package org.fenberex.dialmyapp.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.fenberex.dialmyapp.activities.InboxActivity;
import org.fenberex.dialmyapp.activities.PopupActivity;
import org.fenberex.dialmyapp.activities.ViewChatActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.StandInRule;

/**
 * MessageManager.onMessage for each type of message, the notifications it posts and the screens
 * they open.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationsTest {
    static final String INBOX_PAGE = "https://suny.appportal.example/app/inbox.html";
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private MessageManager messages;
    private CompanyProfileManager profiles;

    @Before
    public void startLibrary() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        messages = InjectingRef.getManager(context).get(MessageManager.class);
        profiles = storeProfiles(context);
    }

    /** SUNY, whose inbox view is the inbox page, and the companies Acme and Beta, in the profile store. */
    static CompanyProfileManager storeProfiles(Context context) throws Exception {
        CompanyProfileManager profiles = InjectingRef.getManager(context).get(CompanyProfileManager.class);
        for (String json : new String[]{
                "{'profile': 'SUNY', 'version': 1, 'url': 'https://suny.appportal.example/app/start.html', 'inbox-view': 'inbox.html'}",
                "{'profile': 'Acme', 'version': 1, 'url': 'https://acme.appportal.example/'}",
                "{'profile': 'Beta', 'version': 1}"}) {
            JSONObject profile = new JSONObject(json);
            profiles.storeProfile(profiles.getProfileFileV1(profile.getString("profile")), profile);
            profiles.registerProfile(profile.getString("profile"));
        }
        return profiles;
    }

    @Test
    public void webMessageShowsNotificationZeroThatOpensTheProfilePage() throws Exception {
        messages.onMessage(new JSONObject("{'from': 'Acme', 'type': 'web', 'text': 'Sale today'}"));

        Notification notification = assertPosted(0, "Acme", "Sale today");
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ViewProfileActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(ViewProfileActivity.getProfileUrlPrefix(context) + "Acme", opens.getStringExtra("url"));
        assertEquals("Sale today", new JSONObject(opens.getStringExtra("push_data")).getString("text"));
        assertEquals(0, messages.attachMessages(new JSONObject(), "Acme").getJSONArray("messages").length());
        assertNull(shadowOf(notifications).getNotification(1));

        // a later message's notification opens that message
        messages.onMessage(new JSONObject("{'from': 'Beta', 'type': 'web', 'text': 'Welcome'}"));
        opens = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(ViewProfileActivity.getProfileUrlPrefix(context) + "Beta", opens.getStringExtra("url"));
        assertEquals("Welcome", new JSONObject(opens.getStringExtra("push_data")).getString("text"));
    }

    @Test
    public void storedMessagesKeepTheUnreadSummaryWhichOpensTheirScreen() throws Exception {
        messages.onMessage(new JSONObject("{'from': 'Acme', 'type': 'notification', 'subject': 'Offer', 'text': '10% off'}"));
        Notification summary = assertPosted(1, "Offer", "10% off");
        PopupActivity popup = open(PopupActivity.class, summary);
        assertEquals(INBOX_PAGE, loadedUrl(popup));
        assertEquals("Offer", new JSONObject(popup.lucyConnector.getPushData()).getString("subject"));

        messages.onMessage(new JSONObject("{'from': 'Acme', 'type': 'chat', 'text': 'Hello'}"));
        summary = shadowOf(notifications).getNotification(1);
        assertEquals("2 unread messages", extra(summary, Notification.EXTRA_TITLE));
        assertEquals(2, summary.number);
        ViewChatActivity chat = open(ViewChatActivity.class, summary);
        assertEquals(INBOX_PAGE + "?profile=Acme", loadedUrl(chat));
        assertEquals("Acme", chat.getTitle().toString());

        messages.onMessage(new JSONObject("{'from': 'Beta', 'type': 'notification', 'subject': 'Welcome'}"));
        summary = shadowOf(notifications).getNotification(1);
        assertEquals("3 unread messages", extra(summary, Notification.EXTRA_TITLE));
        assertEquals(INBOX_PAGE, loadedUrl(open(InboxActivity.class, summary)));
        // senders differ, so the large icon is the library's own
        assertNotNull(summary.getLargeIcon());
    }

    @Test
    public void bannerAndLogoAreFetchedIntoTheNotification() throws Exception {
        File images = new File(standIn.dataDir, "images");
        FileUtils.copyFile(new File(System.getProperty("basedir", "."), "src/main/res/drawable/dma_ic_launcher_lucy.png"), new File(images, "banner.png"));
        FileUtils.copyFile(new File(images, "banner.png"), new File(images, "logo.png"));
        String image = "http://" + standIn.httpHost() + "/image?name=";
        JSONObject gamma = new JSONObject("{'profile': 'Gamma', 'version': 1}").put("logo", image + "logo.png");
        profiles.storeProfile(profiles.getProfileFileV1("Gamma"), gamma);
        profiles.registerProfile("Gamma");

        messages.onMessage(new JSONObject("{'from': 'Gamma', 'type': 'notification', 'subject': 'New menu'}").put("banner_url", image + "banner.png"));

        waitFor("the notification with its banner", () -> shadowOf(notifications).getNotification(1) != null
                && shadowOf(notifications).getNotification(1).extras.get(Notification.EXTRA_PICTURE) != null);
        Notification summary = shadowOf(notifications).getNotification(1);
        assertEquals("New menu", extra(summary, Notification.EXTRA_TITLE));
        assertNotNull(summary.getLargeIcon());

        // a banner that cannot be loaded: the notification comes without it
        messages.clearProfileMessages("Gamma");
        messages.onMessage(new JSONObject("{'from': 'Gamma', 'type': 'notification', 'subject': 'Lost'}").put("banner_url", image + "missing.png"));
        waitFor("the notification without a banner", () -> shadowOf(notifications).getNotification(1) != null
                && "Lost".equals(extra(shadowOf(notifications).getNotification(1), Notification.EXTRA_TITLE)));
    }

    @Test
    public void popupIsStoredReadWakesTheScreenAndOpensWithItsMessage() throws Exception {
        messages.onMessage(new JSONObject("{'from': 'Acme', 'type': 'popup', 'subject': 'Hi', 'text': 'Open me'}"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), started.getComponent().getClassName());
        JSONObject inbox = messages.attachMessages(new JSONObject(), "Acme");
        assertEquals(0, inbox.getInt("unreadInProfile"));
        assertFalse(inbox.getJSONArray("messages").getJSONObject(0).getBoolean("unread"));
        assertNull(shadowOf(notifications).getNotification(1));

        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, started).setup().get();
        assertEquals(INBOX_PAGE, loadedUrl(popup));
        assertEquals("Open me", new JSONObject(popup.lucyConnector.getPushData()).getString("text"));
        assertEquals("Hi", popup.getTitle().toString());
        assertTrue((popup.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
    }

    @Test
    public void pagesOpenAChatOrAPopupWithoutWakingTheScreen() throws Exception {
        ViewChatActivity.openChatFor(profiles, "Beta");
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(ViewChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(INBOX_PAGE + "?profile=Beta", started.getStringExtra("url"));

        PopupActivity.showPopup(profiles, new inbox.PushMessage(messages, new JSONObject("{'from': 'Beta', 'text': 'Again'}")));
        started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("turn_screen_on", true));
    }

    /** Posted on the channel the library created, with this title and text. */
    private Notification assertPosted(int id, String title, String text) {
        Notification notification = shadowOf(notifications).getNotification(id);
        assertEquals(InjectingRef.START_PAGE_FROM_BACKGROUND_CHANNEL_ID, notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertEquals(title, extra(notification, Notification.EXTRA_TITLE));
        assertEquals(text, extra(notification, Notification.EXTRA_TEXT));
        return notification;
    }

    private static <T extends Activity> T open(Class<T> screen, Notification notification) {
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), opens.getComponent().getClassName());
        return Robolectric.buildActivity(screen, opens).setup().get();
    }

    static String extra(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    static String loadedUrl(WebViewActivity screen) {
        return shadowOf((WebView) screen.webView.getView()).getLastLoadedUrl();
    }
}
