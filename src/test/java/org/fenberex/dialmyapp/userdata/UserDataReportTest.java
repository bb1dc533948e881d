/*
 * Runs the library start against the rule's server, which serves a configuration file for this
 * package and an owner-pattern file keyed by SIM country. It then checks the chain that follows.
 * The configuration is fetched and applied: the enabled flag, the scope rules and new update
 * intervals for both managers. The server's owner patterns replace the match-all pattern, and a
 * user-data report goes out with the device id, package and SIM country and is stored by the
 * server. Custom app data and a changed SIM operator then each cause a further report. Every step
 * is asynchronous, so each check polls with waitFor before asserting.
 */
package org.fenberex.dialmyapp.userdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.util.CustomAppDataManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class UserDataReportTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferencesHolder preferences = new PreferencesHolder(context);

    /**
     * Returns the user-data requests the server has recorded so far, in order; the test reads the
     * first and the latest.
     */
    private List<Map<String, String>> sent() {
        return standIn.server.recorded("/phone.userdata");
    }

    @Test
    public void theStartReportsUserDataAndFetchesTheConfigurationThatTheLibraryThenFollows() throws Exception {
        // Configuration served for package lucy.me: disabled, scope ignored, and two update
        // intervals that the managers must adopt later.
        FileUtils.writeStringToFile(new File(standIn.dataDir, "config/lucy.me.json"), "{\"enabled\": false, \"scopeIgnored\": true,"
                + " \"updateIntervals\": {\"UserDataManager\": 7200000, \"ConfigurationDataManager\": 10800000}}", StandardCharsets.UTF_8);
        // After JSON unescaping the pattern for "br" is the regex \+55.*, which is exactly what
        // the stored owner patterns must hold at the end.
        FileUtils.writeStringToFile(new File(standIn.dataDir, "owners.json"), "{\"br\": [\"\\\\+55.*\"]}", StandardCharsets.UTF_8);
        // The SIM country picks the "br" entry of owners.json and is also reported as simCountry.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("br");

        // the start seeds the match-all owner pattern, asks for the owner patterns and runs the
        // scheduled reports of both managers
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        BaseApplication application = InjectingRef.getApplicationInstance(context);
        waitFor("the configuration", () -> ConfigurationDataManager.isConfigured(context));
        // While "(.*)" is still stored the server's patterns have not arrived, so its absence
        // marks the replacement.
        waitFor("the owner patterns", () -> !preferences.getStringSet("OWNER_WILDCARD_FROM_SERVER").contains("(.*)"));

        assertEquals(Collections.singleton("\\+55.*"), preferences.getStringSet("OWNER_WILDCARD_FROM_SERVER"));
        // "+5511987654321" matches \+55.* and is in scope, while "+15550100" does not match and is
        // out of scope.
        assertTrue(ConfigurationDataManager.isPhoneInScope(context, "+5511987654321"));
        assertFalse(ConfigurationDataManager.isPhoneInScope(context, "+15550100"));
        assertFalse(ConfigurationDataManager.isEnabled(context));
        assertTrue(ConfigurationDataManager.isScopeIgnored(context));
        assertEquals("lucy.me", standIn.server.recorded("/phone.config").get(0).get("android"));
        // The managers switch intervals asynchronously after the configuration is applied, so the
        // new values are polled rather than asserted at once.
        waitFor("the new intervals", () -> application.get(UserDataManager.class).updateInterval == 7200000
                && application.get(ConfigurationDataManager.class).updateInterval == 10800000);

        Map<String, String> first = sent().get(0);
        assertEquals(application.getDmaDeviceId(), first.get("deviceId"));
        assertEquals("lucy.me", first.get("package"));
        assertEquals("br", first.get("simCountry"));
        // The server keeps each received user-data report as a file named after the device id.
        assertTrue(new File(standIn.dataDir, "userdata/" + application.getDmaDeviceId() + ".json").isFile());

        // the app's custom data goes out at once, and a changed SIM on the next unforced report
        CustomAppDataManager.setData(context, new JSONObject("{\"plan\": \"gold\"}"));
        // setData triggers a report at once, and the JSON arrives in compact form without spaces.
        waitFor("the custom data", () -> "{\"plan\":\"gold\"}".equals(sent().get(sent().size() - 1).get("customData")));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("72405");
        // false makes this an unforced report; it is still expected to go out because the SIM
        // operator differs from the last one sent.
        application.get(UserDataManager.class).updateUserData(false);
        waitFor("the changed data", () -> "72405".equals(sent().get(sent().size() - 1).get("simOperator")));
    }
}
