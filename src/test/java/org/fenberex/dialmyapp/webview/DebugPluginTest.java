package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import device.DeviceIdProvider;
import stubs.StandInRule;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DebugPluginTest extends PluginTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    BaseApplication application;

    @Before
    public void start() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
        startWebView("DebugPlugin");
        application = InjectingRef.getApplicationInstance(context);
    }

    @Test
    public void forgetMeSendsTheDeviceIdsToTheServer() throws Exception {
        shadowOf(context.getSystemService(TelephonyManager.class)).setImei("356938035643809");
        call("forgetMe").ok();
        shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        call("forgetMe").ok();
        List<Map<String, String>> sent = standIn.server.recorded("/phone.debug");
        assertEquals("forgetMe", sent.get(0).get("action"));
        assertEquals("356938035643809", sent.get(0).get("imei"));
        assertEquals("a1b2c3", sent.get(0).get("serial"));
        // without the permission: the library's own device id stands for the IMEI
        assertEquals(DeviceIdProvider.getDeviceId(context), sent.get(1).get("imei"));

        // a device without a serial the app may read is forgotten by its IMEI
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        call("forgetMe").ok();
        assertEquals(DeviceIdProvider.getDeviceId(context), standIn.server.recorded("/phone.debug").get(2).get("imei"));
    }

    private String poll(CordovaBridge bridge, String secret) {
        return bridge.promptOnJsPrompt("https://localhost/", "", "gap_poll:" + secret);
    }

    @Test
    public void logLinesStreamToThePageThenLogsAreCollectedAndUploaded() throws Exception {
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        CordovaBridge bridge = (CordovaBridge) field.get(web.webView.getEngine());
        String secret = bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0");
        web.webView.getPluginManager().exec("DebugPlugin", "subscribeToLogs", "DebugPlugin7", "[]");
        BaseApplication.logInfo("a line for the page");
        String js = poll(bridge, secret);
        assertTrue(js, js.contains("DebugPlugin7") && js.contains(BaseApplication.TAG + "a line for the page"));
        call("unsubscribeFromLogs").ok();
        BaseApplication.logInfo("no line for the page");
        assertFalse(poll(bridge, secret).contains("no line for the page"));

        // as B 2.2 says, these run and answer nothing: Cordova tells the page INVALID_ACTION
        assertFalse(run(new Answers(), "startCollectingLogs"));
        BaseApplication.logInfo("a collected line");
        application.getPreferences().putString(RestClientConfiguration.API_SERVER_HOST, standIn.httpsHost());
        assertFalse(run(new Answers(), "endCollectingLogs"));
        File stored = new File(standIn.dataDir, "logs/a1b2c3/dma_log.txt");
        assertTrue(new String(Files.readAllBytes(stored.toPath())).contains("a collected line"));
    }

    @Test
    public void settingsProfilesAndUpdates() throws Exception {
        assertEquals("[com.example.dialer]", call("getCurrentDialerPackageNames").ok());
        call("setISOCountryDebug", "br").ok();
        assertEquals("BR", call("getISOCountryDebug").ok());
        assertEquals("BR", new PhoneUtils(context).getCountryCode(true));
        call("setUserPhoneNumber", "5512345678").ok();
        assertEquals("5512345678", application.get(PhoneNumberDetectionManager.class).getSimCardPhoneNumber());
        call("setShowDialerPackagePrefShow").ok();
        assertEquals("true", call("getShowDialerPackagePref").ok());
        call("setShowDialerPackagePrefHide").ok();
        assertEquals("false", call("getShowDialerPackagePref").ok());
        assertEquals("gms", call("getPushServicesProvider").ok());
        assertEquals("false", call("getBuildConfig", "DEBUG").ok());
        call("getBuildConfig", "NO_SUCH_FIELD").error();
        call("removeDialMyAppContacts").ok();

        call("updateProfiles").ok();
        assertFalse(run(new Answers(), "removeProfile", "Some Profile"));
        assertFalse(run(new Answers(), "clearCaches"));

        String[] actions = {"sendPhoneUpdate", "sendWellknownUpdate", "sendConfigDataManagerUpdate"};
        String[] paths = {"/phone.userdata", "/wellknown/update", "/phone.config"};
        for (int i = 0; i < actions.length; i++) {
            int before = standIn.server.recorded(paths[i]).size();
            call(actions[i]).ok();
            String path = paths[i];
            StandInRule.waitFor(actions[i], () -> standIn.server.recorded(path).size() > before);
        }

        call("uninstall").ok();
        shadowOf(Looper.getMainLooper()).idle();
        Intent uninstall = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:lucy.me", uninstall.getDataString());

        // kept profiles ([true]): without it the switch would also clear the library's
        // preferences, the stand-in's hosts with them
        call("useDraftProfiles", true).ok();
        assertEquals("true", call("getProfileVersionToUsePref").ok());
        call("usePublishedProfiles", true).ok();
        assertEquals("false", call("getProfileVersionToUsePref").ok());
    }

    @Test
    public void closeBackAndRestart() throws Exception {
        WebViewActivity top = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertFalse(run(new Answers(), "closeApplication", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.isFinishing());
        assertFalse(top.isFinishing());
        assertFalse(run(new Answers(), "onBackPressedTop"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top.isFinishing());

        File kept = new File(context.getFilesDir(), "kept.txt");
        Files.write(kept.toPath(), new byte[]{1});
        call("clearApplicationData").ok();
        assertFalse(kept.exists());
        assertTrue(new File(context.getFilesDir(), "prefetched").isDirectory());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ShadowProcess.clearKilledProcesses();
        CompanyProfileManager profiles = application.get(CompanyProfileManager.class);
        profiles.setFirstLaunch(true);
        call("clearProfiles").ok();
        assertEquals(1, standIn.server.recorded("/phone.debug").size());
        assertFalse(profiles.isFirstLaunch());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
