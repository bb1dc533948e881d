package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.resources.AppWebChromeClient;
import app.resources.LucyConnector;
import app.resources.ViewIds;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String PAGE = "https://profiles.appportal.example/assets/lucy/standard.html?profile=Acme";
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void startLibrary() {
        PreferencesHolder preferences = new PreferencesHolder(context);
        for (String host : new String[]{RestClientConfiguration.API_SERVER_HOST, RestClientConfiguration.GA_SERVER_HOST,
                RestClientConfiguration.STORAGE_SERVER_HOST})
            preferences.putString(host, "localhost:9");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private ActivityController<WebViewActivity> open(String url) {
        Bundle props = new Bundle();
        props.putString("origin", "inbox");
        Intent intent = new Intent(context, WebViewActivity.class).putExtra("url", url)
                .putExtra("push_data", "{\"id\":7}").putExtra("sharedProps", props);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    @Test
    public void opensTheUrlInTheCordovaWebViewWithTheAppsPluginsAndBridge() throws Exception {
        ActivityController<WebViewActivity> controller = open(PAGE);
        WebViewActivity activity = controller.get();
        WebView webView = (WebView) activity.webView.getView();

        assertSame(activity.findViewById(ViewIds.webview), webView.getParent());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof PlatformWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof AppWebChromeClient);
        // the modern profile page is the one shown
        assertEquals(PAGE.replace("standard.html", "standard-modern.html"), shadowOf(webView).getLastLoadedUrl());

        LucyConnector connector = (LucyConnector) shadowOf(webView).getJavascriptInterface("__LucyConnector__");
        assertEquals("{\"id\":7}", connector.getPushData());
        assertEquals("inbox", connector.getSharedProp("origin"));

        // every plugin of the code is declared, by a class that exists, and created when first called
        Map<String, String> plugins = new HashMap<>();
        for (PluginEntry entry : activity.webView.getPluginManager().getPluginEntries()) {
            if (entry.pluginClass.startsWith("org.fenberex."))
                plugins.put(entry.service, entry.pluginClass);
            assertTrue(entry.service, !entry.onload || entry.pluginClass.startsWith("org.apache.cordova."));
        }
        for (String service : new String[]{"Capture", "PhoneCallTrap", "HttpPlugin", "ConfigPlugin", "UiPlugin",
                "ProfilePlugin", "PhonePlugin", "DebugPlugin", "VerificationSmsPlugin", "LpPlugin"}) {
            String type = plugins.remove(service);
            assertTrue(service, type != null && type.endsWith("." + service) && new File(System.getProperty("basedir", "."),
                    "src/main/java/" + type.replace('.', '/') + ".java").isFile());
        }
        assertEquals(0, plugins.size());
        // the allow list of the same file: partner pages may be shown, other pages may not
        PluginManager pluginManager = activity.webView.getPluginManager();
        assertTrue(pluginManager.shouldAllowNavigation("https://menu.partner-c.example/menu"));
        assertTrue(!pluginManager.shouldAllowNavigation("https://elsewhere.example/"));

        controller.pause().stop().destroy();
        assertNull(activity.webView);
        assertNull(shadowOf(webView).getJavascriptInterface("__LucyConnector__"));
    }

    @Test
    public void refusesAUrlOutsideTheAcceptedHosts() {
        for (String url : new String[]{"https://profiles.appportal.example.elsewhere.example/assets/lucy/standard.html",
                "http://elsewhere.example/?to=x.appportal.example",
                "https://profiles.appportal.example:x@elsewhere.example/assets/lucy/standard.html"}) {
            WebViewActivity activity = open(url).get();
            assertNull(url, shadowOf((WebView) activity.webView.getView()).getLastLoadedUrl());
        }
    }

    @Test
    public void endCallPanelShowsWhileACallRingsOrIsActive() {
        WebViewActivity activity = open(PAGE).get();
        View panel = activity.findViewById(ViewIds.button_panel);
        assertEquals(View.GONE, panel.getVisibility());

        int[] states = {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_OFFHOOK};
        int[] shown = {View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < states.length; i++) {
            shadowOf(activity.telephonyManager).setCallState(states[i], "+15550100");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("state " + states[i], shown[i], panel.getVisibility());
            if (shown[i] == View.VISIBLE)
                assertEquals(View.VISIBLE, activity.endCallButton.getVisibility());
        }
        // no way to end the call here: the button still hides the panel
        activity.endCallButton.performClick();
        assertEquals(View.GONE, panel.getVisibility());

        // the preference turns the panel off
        activity.application.getPreferences().putBoolean("DMA_show_reject_button", false);
        shadowOf(activity.telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550100");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void simpleWebViewOpensItsUrlAndCloses() {
        String url = "https://help.elsewhere.example/faq";
        SimpleWebViewActivity activity = Robolectric.buildActivity(SimpleWebViewActivity.class,
                SimpleWebViewActivity.createIntent(context, url)).setup().get();
        assertEquals(url, shadowOf(activity.webView).getLastLoadedUrl());
        assertSame(activity.webView, activity.findViewById(ViewIds.webview));
        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());
    }
}
