package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferencesHolder preferences = new PreferencesHolder(context);
    private BaseApplication application;

    /**
     * The tracking ID has to be stored before the library's start runs, because the hits sent
     * afterwards carry it.
     */
    private GAManager start() {
        preferences.putString("DMA_GA_NATIVE_TRACKING_ID", "UA-1-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        application = InjectingRef.getApplicationInstance(context);
        return application.get(GAManager.class);
    }

    /**
     * Joins single hits and batched hits, in that order, into one fresh list.
     */
    private List<Map<String, String>> hits() {
        List<Map<String, String>> hits = new ArrayList<>(standIn.server.recorded("/collect"));
        hits.addAll(standIn.server.recorded("/batch"));
        return hits;
    }

    /**
     * Returns the first hit whose key equals value, or null when none matches; value must not be
     * null.
     */
    private static Map<String, String> find(List<Map<String, String>> hits, String key, String value) {
        for (Map<String, String> hit : hits) {
            if (value.equals(hit.get(key)))
                return hit;
        }
        return null;
    }

    @Test
    public void trackedEventsAndPageViewsReachTheCollector() throws Exception {
        GAManager ga = start();

        GAManager.reportEvent(application, "call", "Acme & Co");
        // An empty queue together with a recorded hit means the event has been sent and has not
        // merely been queued.
        waitFor("the event at /collect", () -> ga.queue.size() == 0 && find(standIn.server.recorded("/collect"), "ea", "call") != null);
        Map<String, String> event = find(standIn.server.recorded("/collect"), "ea", "call");
        assertEquals("1", event.get("v"));
        assertEquals("UA-1-1", event.get("tid"));
        assertEquals("event", event.get("t"));
        assertEquals(application.getDmaDeviceId(), event.get("cid"));
        assertEquals("DialMyApp", event.get("ec"));
        // The label keeps its " & ", so the ampersand survives the encoding of the hit.
        assertEquals("Acme & Co", event.get("el"));

        ga.trackPageView("start page");
        ga.trackEventWithDefaultId("Profile", "open", "Acme", "3", "cd101=x");
        waitFor("the page view and the event", () -> ga.queue.size() == 0 && find(hits(), "t", "pageview") != null
                && find(hits(), "ec", "Profile") != null);
        Map<String, String> page = find(hits(), "t", "pageview");
        // trackPageView and trackEventWithDefaultId send the fixed ID "UA-XXXXXXXX-X" and not the
        // stored tracking ID.
        assertEquals("UA-XXXXXXXX-X", page.get("tid"));
        assertEquals("start page", page.get("dp"));
        assertFalse(page.containsKey("logTIME"));
        // The page view carries a queue time qt of at least zero, and no logTIME field.
        assertTrue(Long.parseLong(page.get("qt")) >= 0);
        Map<String, String> full = find(hits(), "ec", "Profile");
        assertEquals("UA-XXXXXXXX-X", full.get("tid"));
        assertEquals("open", full.get("ea"));
        assertEquals("Acme", full.get("el"));
        assertEquals("3", full.get("ev"));
        // The extra "cd101=x" argument becomes its own cd101 parameter.
        assertEquals("x", full.get("cd101"));
    }

    @Test
    public void hitsWaitForAnUnreachableCollectorAndGoAsOneBatchOnConnectivityChange() throws Exception {
        // Port 0 binds a free port, and the socket closes when the try block ends, so the
        // collector host points at a port on which nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            preferences.putString(RestClientConfiguration.GA_SERVER_HOST, "localhost:" + closed.getLocalPort());
        }
        GAManager ga = start();
        final List<String> log = new CopyOnWriteArrayList<>();
        // Only log lines containing "sent failed" are kept, so the wait below counts failed sends.
        BaseApplication.setLogsCallback(new ITypedCallback<String>() {
            @Override
            public void onSucceed(String line) {
                if (line.contains("sent failed"))
                    log.add(line);
            }
        });

        ga.trackEvent("first", "a");
        ga.trackEvent("second", "b");
        waitFor("two failed sends", () -> log.size() == 2);
        // Both hits stay queued after their sends fail.
        assertEquals(2, ga.queue.size());

        preferences.putString(RestClientConfiguration.GA_SERVER_HOST, standIn.httpsHost());
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the batch", () -> ga.queue.size() == 0);
        List<Map<String, String>> batch = standIn.server.recorded("/batch");
        // The two queued hits arrive as one batch in the order they were tracked, and nothing is
        // sent to /collect.
        assertEquals(2, batch.size());
        assertEquals("first", batch.get(0).get("ea"));
        assertEquals("second", batch.get(1).get("ea"));
        assertTrue(standIn.server.recorded("/collect").isEmpty());
    }

    @Test
    public void aLongLabelIsCutBeforeAnEscapeItWouldSplit() throws Exception {
        GAManager ga = start();
        // The 497 letters are followed by é, which takes a multi-byte percent escape once encoded;
        // the expected label has no trace of it, so the cut drops the whole escape rather than
        // splitting it.
        String label = "a".repeat(497);

        GAManager.reportEvent(application, "long", label + "\u00e9");
        waitFor("the event at /collect", () -> ga.queue.size() == 0 && find(standIn.server.recorded("/collect"), "ea", "long") != null);
        assertEquals(label, find(standIn.server.recorded("/collect"), "ea", "long").get("el"));
    }
}
