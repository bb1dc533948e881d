package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PermissionInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.File;
import java.util.Locale;

import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowBuild;

import stubs.StandInRule;

/** The page's ProfilePlugin calls ("ProfilePlugin" in dma_config.xml) on the stored profiles and inbox. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePluginTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private CordovaPage page;

    /** Acme is in the stored address book when the library starts. */
    @Before
    public void open() throws Exception {
        JSONObject acme = new JSONObject().put("profile", "Acme").put("version", 1).put("logo", "https://cdn.example/acme.png")
                .put("search-title", "acme shop").put("phones", new JSONArray().put(new JSONObject().put("phone", "+12025550123")));
        Files.write(new File(context.getFilesDir(), "address_book.json").toPath(), new JSONObject().put("format", 0)
                .put("profiles", new JSONArray().put(acme)).toString().getBytes(StandardCharsets.UTF_8));
        page = new CordovaPage();
    }

    private String ok(String action, Object... args) throws Exception {
        return page.call("ProfilePlugin", action, args).ok();
    }

    @Test
    public void subscribedPageHearsOfProfilesAndInboxChanges() throws Exception {
        String subscription = page.exec("ProfilePlugin", "subscribe", "Acme");
        JSONObject subscribed = page.next(subscription).json();
        assertEquals("onsubscribed", subscribed.getString("event"));
        assertEquals("Acme", subscribed.getJSONObject("loaded").getString("profile"));
        assertEquals(0, subscribed.getJSONObject("loaded").getJSONArray("messages").length());
        JSONObject listed = subscribed.getJSONArray("profiles").getJSONObject(0);
        assertEquals("acme shop", listed.getString("search-title"));
        assertEquals("https://cdn.example/acme.png", listed.getString("logo"));

        assertEquals("Acme", new JSONObject(ok("getByName", "Acme")).getString("profile"));
        assertEquals("Acme", new JSONObject(ok("getByPhone", "+12025550123")).getString("profile"));
        assertEquals("{}", ok("getByName", "Nobody"));

        assertEquals("OK", ok("postChat", "Acme", "Opening hours?", "https://acme.example/hours"));
        JSONObject received = page.next(subscription).json();
        assertEquals("onmessagereceived", received.getString("event"));
        assertEquals("Opening hours?", received.getJSONObject("message").getString("subject"));
        assertEquals("OK", ok("readUnreadMessage", "Acme", 4, true));
        assertEquals("readunreadchanged", page.next(subscription).json().getString("event"));
        assertEquals("OK", ok("removeMessage", "Acme", 2));
        assertEquals(2, page.next(subscription).json().getInt("id"));
        assertEquals("OK", ok("readAll", "Acme"));
        assertEquals("onreadall", page.next(subscription).json().getString("event"));
        assertEquals("OK", ok("removeAllMessages", "Acme"));
        CordovaPage.Answer cleared = page.next(subscription);
        assertEquals("onremoveall", cleared.json().getString("event"));
        assertTrue(cleared.keep);
    }

    @Test
    public void prefsAreKeptPerKeyAndTypedInNamedFiles() throws Exception {
        UserDataManager userData = page.activity.application.get(UserDataManager.class);
        page.activity.application.getPreferences().putString(userData.savedDataKey, "{\"deviceId\":\"d\"}");
        assertEquals("OK", ok("setPrefs", "Acme", new JSONObject().put("seen", true)));
        assertTrue(new JSONObject(ok("getPrefs", "Acme")).getBoolean("seen"));
        assertEquals("", page.activity.application.getPreferences().getString(userData.savedDataKey, ""));
        assertEquals("{}", ok("getPrefs", "Other"));

        Locale before = Locale.getDefault();
        try {
            assertEquals("OK", ok("setPrefs", "DMA Start", new JSONObject().put("tour", 1)));
            assertEquals("OK", ok("setPrefs", "DMA Start", new JSONObject().put("lang", "fr")));
            JSONObject start = new JSONObject(ok("getPrefs", "DMA Start"));
            assertEquals(1, start.getInt("tour"));
            assertEquals("fr", start.getString("lang"));
            assertEquals("fr", Locale.getDefault().getLanguage());
            assertEquals("fr", page.activity.application.getPreferences().getString("dma_language"));
        } finally {
            Locale.setDefault(before);
        }

        Object[][] typed = {{"String", "on"}, {"Int", 7}, {"Long", 8}, {"Float", 1.5}, {"Boolean", true}};
        for (Object[] entry : typed)
            assertEquals("OK", ok("setPrefsInFile", "host_prefs", "k" + entry[0], entry[1], entry[0]));
        for (Object[] entry : typed)
            assertEquals(String.valueOf(entry[1]), ok("getPrefsInFile", "host_prefs", "k" + entry[0], entry[0]));
        SharedPreferences file = context.getSharedPreferences("host_prefs", 0);
        assertEquals(8L, file.getLong("kLong", 0));
        assertEquals(1.5f, file.getFloat("kFloat", 0), 0);
    }

    /** The settings screen an action opened for its answer; the user comes back from it. */
    private void comeBackFrom(String action, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction() != null ? started.intent.getAction() : started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void systemSettingsAreCheckedAndOpenedForTheirAnswer() throws Exception {
        assertEquals("false", ok("hasAndroidPermissionInterception"));
        assertEquals("true", ok("needToAskOverlayPermission"));
        assertEquals("false", ok("checkIfOverlayPermissionGranted"));
        String overlay = page.exec("ProfilePlugin", "askOverlayPermission");
        comeBackFrom(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 456);
        assertEquals("ok", page.next(overlay).ok());

        assertEquals("false", ok("checkCanUseFsi"));
        String fsi = page.exec("ProfilePlugin", "askUseFsi");
        comeBackFrom(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, 41);
        assertEquals("ok", page.next(fsi).ok());

        assertEquals("ok", ok("requestInterceptionPermissions"));
        PermissionInfo phoneState = new PermissionInfo();
        phoneState.name = Manifest.permission.READ_PHONE_STATE;
        phoneState.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(context.getPackageManager()).addPermissionInfo(phoneState);
        String permissions = page.exec("ProfilePlugin", "requestInterceptionPermissions");
        assertFalse(page.answered(permissions));
        String[] asked = shadowOf(page.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        page.activity.onRequestPermissionsResult(123, asked, new int[asked.length]);
        assertEquals("ok", page.next(permissions).ok());

        assertEquals("false", ok("needToRequestAutoStart"));
        ComponentName autoStart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(autoStart);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(autoStart, new android.content.IntentFilter());
        assertEquals("true", ok("needToRequestAutoStart"));
        String request = page.exec("ProfilePlugin", "requestAutoStart");
        comeBackFrom(autoStart.getClassName(), 789);
        assertEquals("ok", page.next(request).ok());
        assertEquals("false", ok("needToRequestAutoStart"));

        assertEquals("false", ok("needToRequestXiaomiPermission"));
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("true", ok("needToRequestXiaomiPermission"));
        assertEquals("OK", ok("requestXiaomiPermission"));
        assertEquals("miui.intent.action.APP_PERM_EDITOR", shadowOf(page.activity.getApplication()).getNextStartedActivity().getAction());
        assertEquals("false", ok("needToRequestXiaomiPermission"));
    }

    @Test
    public void userAndDeviceActionsStoreAndReadTheirValues() throws Exception {
        assertEquals("OK", ok("setDMASendPrivateInfo"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DMA_SEND_PRIVATE_INFO", false));

        page.activity.application.getPreferences().putInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", 3);
        assertEquals("OK", ok("clearOutgoingCallCounters"));
        assertEquals(0, page.activity.application.getPreferences().getInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", -1));

        assertEquals("OK", ok("onSkipClick", "Acme"));
        assertNotEquals(0L, new PreferencesHolder(context).getLong("skip_event_time_Acme", 0L));
        assertEquals("", ok("getMiTelcelId"));

        assertEquals("", ok("getIccId"));
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setIccId("8901260").buildSubscriptionInfo());
        assertEquals("8901260", ok("getIccId"));

        page.call("ProfilePlugin", "startSmsRetriever").error();
        JSONObject user = new JSONObject(ok("subscribe", ""));
        assertEquals(0, user.getJSONObject("user").getJSONArray("phones").length());
    }
}
