package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInRule;

/** How the plugins' actions answer the page: ConfigPlugin's "load", unknown actions, thrown errors. */
@RunWith(RobolectricTestRunner.class)
public class PlatformPluginTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void actionsAnswerTheirResultAnInvalidActionOrTheirError() throws Exception {
        CordovaPage page = new CordovaPage();
        JSONObject config = page.call("ConfigPlugin", "load").json();
        assertEquals(page.activity.config.data.toString(), config.toString());
        assertEquals(page.activity.webView.getPreferences().getAll().size(), config.length());

        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), page.call("ConfigPlugin", "save").status);
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), page.call("UiPlugin", "vibrate").status);
        page.call("UiPlugin", "checkPackageInstalled").error();
        page.call("HttpPlugin", "post", "/phone.form").error();
    }
}
