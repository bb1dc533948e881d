package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import app.resources.ViewIds;
import org.fenberex.dialmyapp.activities.MapsActivity;
import org.fenberex.dialmyapp.activities.NotificationActivity;
import org.fenberex.dialmyapp.activities.PopupActivity;
import org.fenberex.dialmyapp.activities.ViewChatActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInRule;

/** The page's UiPlugin calls ("UiPlugin" in dma_config.xml): native UI and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UiPluginTest.Sms.class)
public class UiPluginTest extends PluginTest {
    /**
     * Robolectric's SMS manager, on a SIM of its own (Robolectric has no SMS service to name the
     * default one), dividing a text as the service would for the short texts here: in one part.
     */
    @Implements(SmsManager.class)
    public static class Sms extends ShadowSmsManager {
        static SmsManager manager;

        @Implementation
        protected static SmsManager getDefault() {
            return manager = ReflectionHelpers.callConstructor(SmsManager.class,
                    ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ReflectionHelpers.ClassParameter.from(int.class, 1));
        }

        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            return new ArrayList<>(Collections.singletonList(text));
        }
    }

    /** The page calls the plugin again while a profile opens, before the profile's answer. */
    public static class CallsMeanwhile {
        final CordovaPlugin plugin;

        CallsMeanwhile(CordovaPlugin plugin) {
            this.plugin = plugin;
        }

        @Subscribe(priority = 1)
        public void onEvent(ViewProfileActivity.ProfileEvent event) throws JSONException {
            plugin.execute("debugEvent", "[\"meanwhile\"]", new Answers());
        }
    }

    @Rule
    public final StandInRule standIn = new StandInRule();
    private ShadowApplication app;

    /** Acme, and Popper that starts an activity in place of a page, are in the stored address book when the library starts. */
    @Before
    public void open() throws Exception {
        JSONObject acme = new JSONObject().put("profile", "Acme").put("version", 1).put("logo", "https://cdn.example/acme.png")
                .put("url", "https://acme.appportal.example/menu");
        JSONObject popper = new JSONObject().put("profile", "Popper").put("version", 1)
                .put("outgoing-intent", new JSONObject().put("class", PopupActivity.class.getName()));
        Files.write(new File(context.getFilesDir(), "address_book.json").toPath(), new JSONObject().put("format", 0)
                .put("profiles", new JSONArray().put(acme).put(popper)).toString().getBytes(StandardCharsets.UTF_8));
        startWebView("UiPlugin");
        app = shadowOf(context);
        app.clearNextStartedActivities();
    }

    private String ok(String action, Object... args) throws Exception {
        return call(action, args).ok();
    }

    private Intent started() {
        Intent intent = app.getNextStartedActivity();
        return intent != null ? intent : shadowOf(web).getNextStartedActivity();
    }

    @Test
    public void windowToastAndDialogActions() throws Exception {
        assertEquals("OK", ok("makeToast", "Saved", true));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        assertEquals("OK", ok("setWindowTitle", "Menu"));
        assertEquals("Menu", web.getTitle());
        assertEquals("OK", ok("setWindowIcon", ""));
        assertEquals("OK", ok("showAppAbout", "DialMyApp", "(c) Acme"));
        TextView about = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("DialMyApp\n\n(c) Acme", about.getText().toString());
        assertEquals("OK", ok("deviceReady"));
        assertEquals(View.GONE, web.findViewById(ViewIds.progress1).getVisibility());
        assertEquals("OK", ok("debugEvent", "menu shown"));
        assertEquals("lucy.me", call("getPackageName").json().getString("packageName"));
        Answers own = call("checkPackageInstalled", new JSONObject().put("package", "lucy.me"));
        Answers other = call("checkPackageInstalled", new JSONObject().put("package", "com.example.none"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", own.ok());
        assertEquals("false", other.ok());
        assertEquals("OK", ok("addProfileToAddressBook", new JSONObject().put("profile", "Acme")));
        assertEquals("OK", ok("removeProfileFromAddressBook", new JSONObject().put("profile", "Acme")));

        assertEquals(0, call("getHawkPreference", "card").json().length());
        Hawk.put("card", "{\"level\":\"gold\"}");
        assertEquals("gold", call("getHawkPreference", "card").json().getString("level"));
    }

    @Test
    public void screensOpenForProfilesLinksAndMessages() throws Exception {
        assertEquals("1", call("openProfile", "Acme", false, false, 0, "").next(PluginResult.Status.OK).getMessage());
        Intent profile = started();
        assertEquals("https://acme.appportal.example/menu", profile.getStringExtra("url"));
        assertEquals("Acme", profile.getStringExtra("title"));
        CallsMeanwhile meanwhile = new CallsMeanwhile(plugin);
        EventBus.getDefault().register(meanwhile);
        try {
            assertEquals("1", call("openProfile", "Acme", false, false, 0, "").next(PluginResult.Status.OK).getMessage());
        } finally {
            EventBus.getDefault().unregister(meanwhile);
        }
        assertEquals("Acme", started().getStringExtra("title"));
        assertEquals("1", call("openProfile", "Popper", false, false, 0, "").next(PluginResult.Status.OK).getMessage());
        assertEquals(PopupActivity.class.getName(), started().getComponent().getClassName());

        assertEquals("OK", ok("openChat", "Acme"));
        Intent chat = started();
        assertEquals(ViewChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Acme", chat.getStringExtra("title"));
        assertEquals("OK", ok("openNotification", new JSONObject().put("from", "Acme").put("type", "popup").put("subject", "Sale")));
        Intent popup = started();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Sale", new JSONObject(popup.getStringExtra("push_data")).getString("subject"));

        assertEquals("OK", ok("openLink", "https://acme.example/terms", true));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        assertEquals("OK", ok("openLink", "https://acme.appportal.example/news", false, "Acme", true));
        Intent news = started();
        assertEquals(NotificationActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("https://cdn.example/acme.png", news.getStringExtra("icon"));
        assertEquals("OK", ok("openLink", "https://acme.appportal.example/deals", false, "Deals", false));
        assertEquals("Deals", web.getSupportActionBar().getTitle());
        assertEquals("https://acme.appportal.example/deals", shadowOf((android.webkit.WebView) web.webView.getView()).getLastLoadedUrl());

        assertEquals("OK", ok("openWebView", "https://acme.example/help"));
        assertEquals("https://acme.example/help", started().getStringExtra(SimpleWebViewActivity.URL_EXTRA_KEY));
        assertEquals("OK", ok("openWebView", ""));
        assertNull(started());
    }

    @Test
    public void startedActivitiesAnswerAsTheyStartOrWithTheMapsPlace() throws Exception {
        assertEquals("OK", ok("startActivity", new JSONObject().put("action", Intent.ACTION_SEND).put("type", "text/plain")
                .put("extras", new JSONObject().put(Intent.EXTRA_TEXT, "Acme menu"))));
        assertEquals("Acme menu", started().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("OK", ok("startActivity", new JSONObject().put("class", PopupActivity.class.getName())));
        assertEquals(PopupActivity.class.getName(), started().getComponent().getClassName());

        Answers place = call("startActivity", new JSONObject().put("class", MapsActivity.class.getName()));
        assertEquals(MapsActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(place.results.isEmpty());
        context.sendBroadcast(new Intent("ACTION_COORDINATES_SELECTED").setPackage(context.getPackageName())
                .putExtra(UIPluginBroadcastReceiver.EXTRA_ADDRESS, "Main St").putExtra(UIPluginBroadcastReceiver.EXTRA_NUMBER, "5")
                .putExtra(UIPluginBroadcastReceiver.EXTRA_LATITUDE, 52.1).putExtra(UIPluginBroadcastReceiver.EXTRA_LONGITUDE, 4.3));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject picked = place.json();
        assertEquals("Main St", picked.getString("address"));
        assertEquals(4.3, picked.getDouble("longitude"), 0);
        assertTrue(app.getReceiversForIntent(new Intent("ACTION_COORDINATES_SELECTED")).isEmpty());
    }

    @Test
    public void smsIsSentOnceTheUserAllowsIt() throws Exception {
        JSONObject sms = new JSONObject().put("body", "MENU").put("to", "+12025550123").put("locale", "en");
        Answers denied = call("sendSms", sms);
        answerPermissions(127, false);
        denied.error();

        app.grantPermissions(Manifest.permission.SEND_SMS);
        assertEquals("OK", ok("sendSms", sms));
        ShadowSmsManager.TextMultipartParams sent = shadowOf(Sms.manager).getLastSentMultipartTextMessageParams();
        assertEquals("+12025550123", sent.getDestinationAddress());
        assertEquals("MENU", sent.getParts().get(0));
    }
}
