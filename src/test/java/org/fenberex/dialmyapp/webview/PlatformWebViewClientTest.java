package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class PlatformWebViewClientTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application context = RuntimeEnvironment.getApplication();
    private WebViewActivity activity;
    private WebView webView;
    private PlatformWebViewClient client;

    @Before
    public void openPage() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        activity = Robolectric.buildActivity(WebViewActivity.class, new Intent(context, WebViewActivity.class)
                .putExtra("url", "https://profiles.appportal.example/assets/lucy/standard.html?profile=Acme")).setup().get();
        webView = (WebView) activity.webView.getView();
        client = (PlatformWebViewClient) shadowOf(webView).getWebViewClient();
    }

    private Intent routed(String url) {
        assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static byte[] read(WebResourceResponse response) throws IOException {
        try (InputStream in = response.getData()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void linksAreRoutedAsWritten() throws Exception {
        // tel:<line>:<number> dials the number (no CALL_PHONE: the dialer), and the call is not intercepted
        Intent call = routed("tel:2:+15550100");
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:%2B15550100", call.getDataString());
        assertEquals("2:+15550100", client.phoneManager.pendingNumber.get());
        // a number written in groups is dialled with its spaces
        assertEquals("+52 55 1234", routed("tel:+52 55 1234").getData().getSchemeSpecificPart());
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals(Intent.ACTION_CALL, routed("unsafe:tel:+15550100").getAction());

        assertEquals("market://details?id=com.example.app", routed("market://details?id=com.example.app").getDataString());
        Intent out = routed("outapp:https://elsewhere.example/terms");
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://elsewhere.example/terms", out.getDataString());

        // a bundled page is loaded in place
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://profiles.appportal.example/assets/lucy/standard-modern.html?profile=B"));

        // a service link hands over the number and the call service, and opens its profile
        CompanyProfileManager manager = InjectingRef.getManager(context).get(CompanyProfileManager.class);
        manager.storeProfile(manager.getProfileFileV1("Acme"), new JSONObject("{\"profile\":\"Acme\",\"version\":2}"));
        manager.registerProfile("Acme");
        Intent load = routed("https://links.service.example/c?profile=Acme&to=%2B15550111&ph=es&callServiceName=care&callId=77");
        assertEquals(LoadProfileActivity.class.getName(), load.getComponent().getClassName());
        assertEquals("Acme", load.getStringExtra("profile"));
        assertTrue(activity.isFinishing());
        assertEquals("+15550111", InjectingRef.getManager(context).get(PhoneNumberDetectionManager.class).phoneNumber);
        PreferencesHolder preferences = new PreferencesHolder(context);
        assertEquals("care", preferences.getString("callservice.name"));
        assertEquals("77", preferences.getString("callservice.callId"));

        LoadProfileActivity loader = Robolectric.buildActivity(LoadProfileActivity.class, load).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent profile = shadowOf(context).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Acme", profile.getStringExtra("title"));
        assertTrue(loader.isFinishing());

        // a host that only begins with the service's name is another host: nothing of its link is kept
        client.shouldOverrideUrlLoading(webView, "https://links.service.example.elsewhere.example/c?profile=Acme&to=%2B15550122&callServiceName=x&callId=78");
        assertEquals("77", preferences.getString("callservice.callId"));
        assertEquals("+15550111", InjectingRef.getManager(context).get(PhoneNumberDetectionManager.class).phoneNumber);
    }

    @Test
    public void profilePageFilesComeFromTheDevice() throws Exception {
        // bundled with the app
        WebResourceResponse page = client.shouldInterceptRequest(webView, "https://profiles.appportal.example/assets/lucy/standard-modern.html?profile=Acme#top");
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        assertEquals("*", page.getResponseHeaders().get("access-control-allow-origin"));
        try (InputStream bundled = context.getAssets().open("lucy/standard-modern.html")) {
            assertArrayEquals(bundled.readAllBytes(), read(page));
        }

        // a newer copy from the web-asset bundle, also under a zip://…/wellknown_… URL
        client.wellknownManager.writeFile("lucy/app.js", "var v = 2;".getBytes(StandardCharsets.UTF_8));
        WebResourceResponse script = client.shouldInterceptRequest(webView, "https://cdn.elsewhere.example/assets/lucy/app.js?2");
        assertEquals("text/javascript", script.getMimeType());
        assertEquals("var v = 2;", new String(read(script), StandardCharsets.UTF_8));
        assertEquals("var v = 2;", new String(read(client.shouldInterceptRequest(webView, "zip://any/wellknown_3.zip/lucy/app.js")), StandardCharsets.UTF_8));

        // a page from a zip archive: fetched once, then from the device
        File pages = new File(standIn.dataDir, "pages/lucy");
        pages.mkdirs();
        Files.write(new File(pages, "page.html").toPath(), "<p>zipped</p>".getBytes(StandardCharsets.UTF_8));
        String zipped = "zip://" + standIn.httpHost() + "/pages.zip/lucy/page.html";
        for (int i = 0; i < 2; i++)
            assertEquals("<p>zipped</p>", new String(read(client.shouldInterceptRequest(webView, zipped)), StandardCharsets.UTF_8));
        assertEquals(1, standIn.server.recorded("/pages.zip").size());

        // a file the profile prefetched
        File logo = new File(standIn.dataDir, "media/logo.png");
        logo.getParentFile().mkdirs();
        Files.write(logo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        String logoUrl = "http://" + standIn.httpHost() + "/media/logo.png";
        assertNull(client.prefetchManager.getIfCached(logoUrl));
        final AtomicBoolean prefetched = new AtomicBoolean();
        client.prefetchManager.prefetchAll(Collections.singleton(logoUrl), new ITypedCallback<Void>() {
            @Override
            public void onSucceed(Void result) {
                prefetched.set(true);
            }
        });
        StandInRule.waitFor("prefetch", prefetched::get);
        WebResourceResponse image = client.shouldInterceptRequest(webView, logoUrl + "?size=2");
        assertEquals("image/png", image.getMimeType());
        assertNull(image.getEncoding());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, read(image));
    }
}
