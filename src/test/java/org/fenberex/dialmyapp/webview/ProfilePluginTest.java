/*
 * Drives the page-facing ProfilePlugin actions through a Robolectric-hosted web view and checks
 * both their answers and the native state they leave behind. Each test starts from an address book
 * file holding one profile, written before the web view starts. Actions go in through call, and
 * the answers come back as Answers that a test reads in turn. The subscription test keeps one
 * callback open and reads each inbox change from it in order. The other tests cover per-profile
 * prefs, typed preference files, settings screens opened for a result, permission prompts and
 * stored device values.
 */
package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PermissionInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSubscriptionManager;

import stubs.StandInRule;

/** The page's ProfilePlugin calls on the stored profiles, the inbox, prefs and system settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePluginTest extends PluginTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /** Acme is in the stored address book when the library starts. */
    @Before
    public void open() throws Exception {
        // A single profile with one phone number: its search-title and logo reappear in the list
        // that subscribe sends, and its phone is what getByPhone finds it by.
        JSONObject acme = new JSONObject().put("profile", "Acme").put("version", 1).put("logo", "https://cdn.example/acme.png")
                .put("search-title", "acme shop").put("phones", new JSONArray().put(new JSONObject().put("phone", "+12025550123")));
        // The file has to be written before startWebView below, since the profile must already be
        // in the address book when the library starts.
        Files.write(new File(context.getFilesDir(), "address_book.json").toPath(), new JSONObject().put("format", 0)
                .put("profiles", new JSONArray().put(acme)).toString().getBytes(StandardCharsets.UTF_8));
        startWebView("ProfilePlugin");
    }

    /**
     * Shorthand for actions whose first answer is a plain message, returned as its text ("OK",
     * "true", "false" and so on).
     */
    private String ok(String action, Object... args) throws Exception {
        return call(action, args).ok();
    }

    @Test
    public void subscribedPageHearsOfProfilesAndInboxChanges() throws Exception {
        // subscribe keeps its callback: the first answer is onsubscribed, and later json() reads
        // on the same Answers take the events that the inbox actions below push to it, in the
        // order they happen.
        Answers subscription = call("subscribe", "Acme");
        JSONObject subscribed = subscription.json();
        assertEquals("onsubscribed", subscribed.getString("event"));
        assertEquals("Acme", subscribed.getJSONObject("loaded").getString("profile"));
        assertEquals(0, subscribed.getJSONObject("loaded").getJSONArray("messages").length());
        JSONObject listed = subscribed.getJSONArray("profiles").getJSONObject(0);
        assertEquals("acme shop", listed.getString("search-title"));
        assertEquals("https://cdn.example/acme.png", listed.getString("logo"));

        assertEquals("Acme", call("getByName", "Acme").json().getString("profile"));
        assertEquals("Acme", call("getByPhone", "+12025550123").json().getString("profile"));
        // An unknown name answers with an empty JSON object rather than an error, so length() is
        // 0.
        assertEquals(0, call("getByName", "Nobody").json().length());

        // Each inbox action answers its own call with OK and pushes one event to the subscription,
        // so every read must follow its action: postChat gives onmessagereceived,
        // readUnreadMessage gives readunreadchanged, removeMessage gives an event carrying the
        // removed id 2, and readAll gives onreadall.
        assertEquals("OK", ok("postChat", "Acme", "Opening hours?", "https://acme.example/hours"));
        JSONObject received = subscription.json();
        assertEquals("onmessagereceived", received.getString("event"));
        assertEquals("Opening hours?", received.getJSONObject("message").getString("subject"));
        assertEquals("OK", ok("readUnreadMessage", "Acme", 4, true));
        assertEquals("readunreadchanged", subscription.json().getString("event"));
        assertEquals("OK", ok("removeMessage", "Acme", 2));
        assertEquals(2, subscription.json().getInt("id"));
        assertEquals("OK", ok("readAll", "Acme"));
        assertEquals("onreadall", subscription.json().getString("event"));
        assertEquals("OK", ok("removeAllMessages", "Acme"));
        // The last event is read as a raw PluginResult to see keepCallback: even after all
        // messages are removed, the subscription stays open.
        PluginResult cleared = subscription.next(PluginResult.Status.OK);
        assertEquals("onremoveall", new JSONObject(cleared.getMessage()).getString("event"));
        assertTrue(cleared.getKeepCallback());
    }

    @Test
    public void prefsAreKeptPerKeyAndTypedInNamedFiles() throws Exception {
        UserDataManager userData = web.application.get(UserDataManager.class);
        // The saved user data is seeded with a known string so that the change setPrefs makes to
        // it can be seen below.
        web.application.getPreferences().putString(userData.savedDataKey, "{\"deviceId\":\"d\"}");
        // setPrefs and getPrefs keep one JSON object per profile name; a name with nothing stored
        // answers an empty object.
        assertEquals("OK", ok("setPrefs", "Acme", new JSONObject().put("seen", true)));
        assertTrue(call("getPrefs", "Acme").json().getBoolean("seen"));
        // the user data is reported again
        assertNotEquals("{\"deviceId\":\"d\"}", web.application.getPreferences().getString(userData.savedDataKey, ""));
        assertEquals(0, call("getPrefs", "Other").json().length());

        // Setting lang on the start page's prefs also switches the JVM's default Locale, so the
        // old one is saved here and put back in finally to keep later tests from running in
        // French.
        Locale before = Locale.getDefault();
        try {
            // Two setPrefs calls with different keys on the same name are merged, not replaced:
            // the read below still has tour 1 next to lang fr.
            assertEquals("OK", ok("setPrefs", "DMA Start", new JSONObject().put("tour", 1)));
            assertEquals("OK", ok("setPrefs", "DMA Start", new JSONObject().put("lang", "fr")));
            StandInRule.waitFor("the page's language", () -> "fr".equals(web.application.getPreferences().getString("dma_language")));
            JSONObject start = call("getPrefs", "DMA Start").json();
            assertEquals(1, start.getInt("tour"));
            assertEquals("fr", start.getString("lang"));
            assertEquals("fr", Locale.getDefault().getLanguage());
        } finally {
            Locale.setDefault(before);
        }

        // Each row is a type name and a value; the name is both the key suffix and the type
        // argument, so {"Long", 8} becomes setPrefsInFile("host_prefs", "kLong", 8, "Long") and
        // reads back as "8".
        Object[][] typed = {{"String", "on"}, {"Int", 7}, {"Long", 8}, {"Float", 1.5}, {"Boolean", true}};
        for (Object[] entry : typed)
            assertEquals("OK", ok("setPrefsInFile", "host_prefs", "k" + entry[0], entry[1], entry[0]));
        for (Object[] entry : typed)
            assertEquals(String.valueOf(entry[1]), ok("getPrefsInFile", "host_prefs", "k" + entry[0], entry[0]));
        // The text answers cannot tell an int from a long, so the file is read directly: getLong
        // throws ClassCastException if kLong was stored as an int, and the 1.5 passed as a double
        // must come back as a float.
        SharedPreferences file = context.getSharedPreferences("host_prefs", 0);
        assertEquals(8L, file.getLong("kLong", 0));
        assertEquals(1.5f, file.getFloat("kFloat", 0), 0);
    }

    /** The settings screen an action opened for its answer; the user comes back from it. */
    private void comeBackFrom(String screen, int requestCode) {
        // The screen is matched by the intent's action, or by its component class when the intent
        // is explicit, as with the auto-start screen.
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(screen, started.intent.getAction() != null ? started.intent.getAction() : started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // RESULT_CANCELED is sent on purpose: the actions here still answer ok when the user comes
        // back without changing anything.
        shadowOf(web).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void systemSettingsAreCheckedAndOpenedForTheirAnswer() throws Exception {
        // Under Robolectric's defaults there is no interception permission, and the overlay
        // permission needs asking and is not granted.
        assertEquals("false", ok("hasAndroidPermissionInterception"));
        assertEquals("true", ok("needToAskOverlayPermission"));
        assertEquals("false", ok("checkIfOverlayPermissionGranted"));
        // askOverlayPermission answers only once the settings screen it started with request code
        // 456 comes back; askUseFsi below works the same way with code 41.
        Answers overlay = call("askOverlayPermission");
        comeBackFrom(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 456);
        assertEquals("ok", overlay.ok());

        assertEquals("false", ok("checkCanUseFsi"));
        Answers fsi = call("askUseFsi");
        comeBackFrom(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, 41);
        assertEquals("ok", fsi.ok());

        // With no dangerous permission registered there is nothing to prompt for, so the first
        // call answers ok at once; once READ_PHONE_STATE is known as dangerous, the second call
        // holds its answer until request 123 is answered as granted.
        assertEquals("ok", ok("requestInterceptionPermissions"));
        PermissionInfo phoneState = new PermissionInfo();
        phoneState.name = Manifest.permission.READ_PHONE_STATE;
        phoneState.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(context.getPackageManager()).addPermissionInfo(phoneState);
        Answers permissions = call("requestInterceptionPermissions");
        assertTrue(permissions.results.isEmpty());
        answerPermissions(123, true);
        assertEquals("ok", permissions.ok());

        // needToRequestAutoStart turns true once the package manager can resolve the auto-start
        // activity, which needs both the activity and an intent filter for it; after the user
        // comes back from that screen it is false again.
        assertEquals("false", ok("needToRequestAutoStart"));
        ComponentName autoStart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(autoStart);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(autoStart, new IntentFilter());
        assertEquals("true", ok("needToRequestAutoStart"));
        Answers request = call("requestAutoStart");
        comeBackFrom(autoStart.getClassName(), 789);
        assertEquals("ok", request.ok());
        assertEquals("false", ok("needToRequestAutoStart"));

        assertEquals("false", ok("needToRequestXiaomiPermission"));
        // The permission-editor prompt depends on the device manufacturer: it is needed once the
        // manufacturer is set, is started through the application context, and afterwards is not
        // needed again.
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("true", ok("needToRequestXiaomiPermission"));
        assertEquals("OK", ok("requestXiaomiPermission"));
        assertEquals("miui.intent.action.APP_PERM_EDITOR", shadowOf(context).getNextStartedActivity().getAction());
        assertEquals("false", ok("needToRequestXiaomiPermission"));
    }

    @Test
    public void userAndDeviceActionsStoreAndReadTheirValues() throws Exception {
        // The flag goes to the default shared preferences, not to the library's own
        // PreferencesHolder.
        assertEquals("OK", ok("setDMASendPrivateInfo"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DMA_SEND_PRIVATE_INFO", false));

        // The counter is seeded at 3 and read back with -1 as the default, so reading 0 proves the
        // key was reset rather than removed.
        web.application.getPreferences().putInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", 3);
        assertEquals("OK", ok("clearOutgoingCallCounters"));
        assertEquals(0, web.application.getPreferences().getInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", -1));

        // onSkipClick records a time under skip_event_time_ plus the profile name; only a nonzero
        // value is checked.
        assertEquals("OK", ok("onSkipClick", "Acme"));
        assertNotEquals(0L, new PreferencesHolder(context).getLong("skip_event_time_Acme", 0L));
        assertEquals("", ok("getMiTelcelId"));

        // Without READ_PHONE_STATE and without subscriptions getIccId answers empty; with the
        // permission and one active subscription in slot 0, it answers that subscription's ICC ID.
        assertEquals("", ok("getIccId"));
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setIccId("8901260").buildSubscriptionInfo());
        assertEquals("8901260", ok("getIccId"));

        // Here startSmsRetriever answers with an error, which is all that is checked.
        call("startSmsRetriever").error();
        // Even with an empty profile name, the subscribe event carries a user entry.
        assertTrue(call("subscribe", "").json().has("user"));
    }
}
