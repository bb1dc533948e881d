package org.fenberex.dialmyapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;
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
public class ViewProfileActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set in setup and used by every test both to open profiles and to read back what was stored.
     */
    private CompanyProfileManager manager;

    /**
     * Starts the library against the stand-in, then names the profile pages' host: pages are
     * only shown from *.appportal.example, and the API calls keep going to the stand-in.
     */
    @Before
    public void startLibraryWithAStoredProfile() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        NetConnection.getInstance(context);
        new PreferencesHolder(context).putString(RestClientConfiguration.API_SERVER_HOST, "api.appportal.example");
        manager = InjectingRef.getManager(context).get(CompanyProfileManager.class);
        // Acme carries its own url and version 3, while Plain Co has neither; these are the two
        // cases that openProfileUrl distinguishes.
        manager.storeProfile(manager.getProfileFileV1("Acme"),
                new JSONObject("{\"profile\":\"Acme\",\"version\":3,\"url\":\"https://acme.appportal.example/menu\"}"));
        manager.storeProfile(manager.getProfileFileV1("Plain Co"), new JSONObject("{\"profile\":\"Plain Co\",\"version\":1}"));
        // Both profiles are registered after they are stored, so lookups by name can find them.
        manager.registerProfile("Acme");
        manager.registerProfile("Plain Co");
    }

    /**
     * Returns the URL last loaded into the activity's WebView, or null when nothing was loaded.
     */
    private static String loaded(ViewProfileActivity activity) {
        return shadowOf((WebView) activity.webView.getView()).getLastLoadedUrl();
    }

    /**
     * Checks that the manifest's filters send this browsable link to ViewProfileActivity and to no
     * other target, then launches that activity explicitly, because Robolectric resolves intents
     * but does not start the activities they name.
     */
    private ViewProfileActivity openLink(String url) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> targets = context.getPackageManager().queryIntentActivities(link, 0);
        // The url doubles as the assertion message, so a failure shows which link did not resolve.
        assertEquals(url, 1, targets.size());
        assertEquals(ViewProfileActivity.class.getName(), targets.get(0).activityInfo.name);
        ViewProfileActivity activity = Robolectric.buildActivity(ViewProfileActivity.class,
                link.setClassName(context, targets.get(0).activityInfo.name)).setup().get();
        // Idling lets the page load that the activity posts take place before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void openProfileUrlOpensTheStoredProfilesPage() {
        ViewProfileActivity.openProfileUrlWithFlag(manager, "Plain Co", false);
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), intent.getComponent().getClassName());
        // The profile name goes into the query with its space encoded as %20, on the API host set
        // up earlier.
        String page = "https://api.appportal.example/assets/lucy/standard.html?profile=Plain%20Co";
        assertEquals(page, intent.getStringExtra("url"));
        ViewProfileActivity activity = Robolectric.buildActivity(ViewProfileActivity.class, intent).setup().get();
        assertEquals("Plain Co", activity.getTitle().toString());
        // The intent names standard.html, but the activity loads the standard-modern.html variant
        // of the same URL.
        assertEquals(page.replace("standard.html", "standard-modern.html"), loaded(activity));

        // a profile with its own page opens that one
        ViewProfileActivity.openProfileUrl(manager, "Acme");
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes each intent it returns, so this reads the intent for Acme
        // and not the earlier one.
        assertEquals("https://acme.appportal.example/menu", shadowOf(context).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void deepLinksGoWhereTheCodeRoutesThem() {
        // the profile page link opens the profile's page and hands over the number in "pn" (base64)
        ViewProfileActivity activity = openLink("https://api.appportal.example/assets/lucy/standard.html?profile=Acme&pn=KzE1NTUwMTAwIA==");
        // The profile parameter names Acme, so its stored page is loaded in place of the linked
        // standard.html.
        assertEquals("https://acme.appportal.example/menu", loaded(activity));
        PhoneNumberDetectionManager detection = InjectingRef.getManager(context).get(PhoneNumberDetectionManager.class);
        // The number from the link ends up on the detection manager.
        assertEquals("+15550100", detection.phoneNumber);

        // a partner page is shown in the app
        activity = openLink("https://menu.partner-c.example/today?table=4");
        assertEquals("https://menu.partner-c.example/today?table=4", loaded(activity));
        activity = openLink("https://partner-k.example/portal/home");
        assertEquals("https://partner-k.example/portal/home", loaded(activity));
        // A partner page keeps the activity open.
        assertFalse(activity.isFinishing());

        // any other link goes to the browser
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/news")).setClass(context, ViewProfileActivity.class);
        activity = Robolectric.buildActivity(ViewProfileActivity.class, intent).setup().get();
        assertNull(loaded(activity));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/news", browser.getDataString());
        // With no component, the intent is left for the system to resolve to a browser.
        assertNull(browser.getComponent());
        assertTrue(activity.isFinishing());
        // No activity of the app accepts the link, so handing it on cannot lead back into
        // ViewProfileActivity.
        assertTrue(context.getPackageManager().queryIntentActivities(browser.addCategory(Intent.CATEGORY_BROWSABLE), 0).isEmpty());
    }

    @Test
    public void sharedProfileIsLoadedThroughTheServerStoredAndOpened() throws Exception {
        File shared = new File(standIn.dataDir, "shared/s-42.json");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), "{\"profile\":\"Shared Co\",\"phones\":[{\"phone\":\"+15550142\"}]}".getBytes(StandardCharsets.UTF_8));

        String query = "profile=Shared%20Co&shareId=s-42";
        ViewProfileActivity.loadSharedProfile("http://" + standIn.httpHost() + "/profile?" + query, context, null);
        final Intent[] started = new Intent[1];
        // The lookup is asynchronous, and getNextStartedActivity removes what it returns, so the
        // poll keeps the intent in a one-element array.
        StandInRule.waitFor("the profile screen", () -> (started[0] = shadowOf(context).getNextStartedActivity()) != null);

        assertEquals("s-42", standIn.server.recorded("/profile").get(0).get("shareId"));
        assertEquals(ViewProfileActivity.class.getName(), started[0].getComponent().getClassName());
        // The page opened is standard.html on the API host, with the query of the shared link
        // carried over unchanged.
        assertEquals("https://api.appportal.example/assets/lucy/standard.html?" + query, started[0].getStringExtra("url"));
        JSONObject stored = manager.loadProfileJson("Shared Co");
        // The stored profile gains the shareId and version 1, and it is registered as an entry.
        assertEquals("s-42", stored.getString("shareId"));
        assertEquals(1, stored.getInt("version"));
        assertNotNull(manager.findProfileEntry("Shared Co"));
        BaseApplication application = InjectingRef.getApplicationInstance(context);
        // The shared profile is also recorded as the temporary profile, together with its phone
        // numbers.
        assertEquals("Shared Co", application.getPreferences().getString("temp_profile"));
        assertTrue(application.getPreferences().getStringSet("debug_profile_temporar_phones").contains("+15550142"));

        // a share the server does not know stores nothing
        ViewProfileActivity.loadSharedProfile("http://" + standIn.httpHost() + "/profile?shareId=unknown", context, null);
        // After the second request has been recorded, a further second of main-looper time gives
        // any start a chance to happen before the test asserts that none did.
        StandInRule.waitFor("the second request", () -> standIn.server.recorded("/profile").size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(context).getNextStartedActivity());
    }
}
