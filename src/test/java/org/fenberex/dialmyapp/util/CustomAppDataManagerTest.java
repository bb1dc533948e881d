/*
 * Checks CustomAppDataManager. Stored JSON round-trips through getData, and storing it triggers a
 * user-data report whose customData equals the stored JSON text. Null or empty objects are refused
 * with IllegalArgumentException and leave the earlier value in place. clear removes the value, so
 * getData then returns null.
 */
package org.fenberex.dialmyapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class CustomAppDataManagerTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedDataRoundTripsIsReportedAtOnceAndEmptyDataIsRefused() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Mixes string, number and array values so that all three kinds must survive storage and
        // the report.
        JSONObject data = new JSONObject().put("plan", "gold").put("visits", 3).put("tags", new JSONArray().put("a"));

        CustomAppDataManager.setData(context, data);

        assertEquals(data.toString(), CustomAppDataManager.getData(context).toString());
        // The report is sent asynchronously, and start-up may already have sent others, so the
        // latest recorded request is polled.
        waitFor("the user data report", () -> {
            List<Map<String, String>> sent = standIn.server.recorded("/phone.userdata");
            return !sent.isEmpty() && data.toString().equals(sent.get(sent.size() - 1).get("customData"));
        });

        for (JSONObject refused : new JSONObject[]{null, new JSONObject()}) {
            try {
                CustomAppDataManager.setData(context, refused);
                // Reached only if setData accepted the value, which fails the test.
                throw new AssertionError("accepted " + refused);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().contains("null or empty"));
            }
        }
        // A refused call must not overwrite or drop the data stored before it.
        assertEquals(data.toString(), CustomAppDataManager.getData(context).toString());
        CustomAppDataManager.clear(context);
        assertNull(CustomAppDataManager.getData(context));
    }
}
