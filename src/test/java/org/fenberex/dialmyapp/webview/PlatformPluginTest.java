/*
 * Runs actions of two plugins through the shared harness to check how their answers reach the
 * page: as a result, as false from execute for an action the plugin does not accept, or as an
 * error result.
 */
package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the plugins' actions answer the page: ConfigPlugin's "load", unknown actions, thrown errors. */
@RunWith(RobolectricTestRunner.class)
public class PlatformPluginTest extends PluginTest {

    @Test
    public void actionsAnswerTheirResultAnInvalidActionOrTheirError() throws Exception {
        startWebView("ConfigPlugin");
        JSONObject config = call("load").json();
        // load answers the stored config data, one key for each web view preference.
        assertEquals(web.config.data.toString(), config.toString());
        assertEquals(web.webView.getPreferences().getAll().size(), config.length());
        assertFalse(run(new Answers(), "save"));

        plugin = web.webView.getPluginManager().getPlugin("UiPlugin");
        assertFalse(run(new Answers(), "vibrate"));
        call("checkPackageInstalled").error();
    }
}
