package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static stubs.StandInRule.waitFor;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.HttpMethod;
import net.HttpRequest;
import parser.JsonResponseHandler;

import org.apache.commons.io.IOUtils;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInRule;

/** The page's HttpPlugin calls against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HttpPluginTest extends PluginTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Before
    public void open() throws Exception {
        startWebView("HttpPlugin");
        GAManager ga = web.application.get(GAManager.class);
        waitFor("the start's analytics", () -> ga.queue.size() == 0);
    }

    @Test
    public void pageViewsGoToAnalyticsUnderThePagesTrackingId() throws Exception {
        assertEquals("OK", call("ga", "set", "tracking-id", "UA-7-1").ok());

        JSONObject sent = call("ga", "send", "pageview", "/menu").json();
        assertTrue(sent.getString("url"), sent.getString("url").endsWith("/collect"));
        Map<String, String> hit = standIn.server.recorded("/collect").get(0);
        assertEquals("pageview", hit.get("t"));
        assertEquals("/menu", hit.get("dp"));
        assertEquals("UA-7-1", hit.get("tid"));
        assertTrue(sent.getString("data"), sent.getString("data").contains("dp=%2Fmenu"));
    }

    @Test
    public void postSendsTheBodyAndAnswersTheServersJsonOrItsRefusal() throws Exception {
        JSONObject body = new JSONObject().put("userId", "u-1").put("provider", "web");
        JSONObject answer = call("post", "/frontier-api/pushes/firebase/subscribe", body, new JSONObject().put("X-Page", "menu")).json();
        assertEquals("u-1", answer.getString("userId"));
        assertEquals("web", standIn.server.recorded("/frontier-api/pushes/firebase/subscribe").get(0).get("provider"));

        String refused = call("post", "/frontier-api/pushes/firebase/subscribe", new JSONObject(), null).error();
        assertTrue(refused, refused.contains("400"));
        String unknown = call("post", "/no.such.path", body, null).error();
        assertTrue(unknown, unknown.contains("404"));
        call("post", "/no.such.path").error();

        // a post that is not waited for carries its body too
        HttpRequest request = new HttpRequest(HttpMethod.POST, "/frontier-api/pushes/firebase/subscribe");
        request.setBody(body.put("provider", "async").toString());
        request.setResponseHandler(new JsonResponseHandler());
        NetConnection.getInstance(web).executeAsync(request);
        waitFor("the async post", () -> standIn.server.recorded("/frontier-api/pushes/firebase/subscribe").size() == 2);
        assertEquals("async", standIn.server.recorded("/frontier-api/pushes/firebase/subscribe").get(1).get("provider"));
    }

    @Test
    public void getAnswersABundledAssetAndNothingForAMissingOne() throws Exception {
        String asset = IOUtils.toString(web.getAssets().open("geoid_map/README.md"), StandardCharsets.UTF_8);
        assertEquals(asset, call("get", "geoid_map/README.md", new JSONObject()).ok());
        assertEquals("OK", call("get", "no/such/asset.js", new JSONObject()).ok());
    }

    @Test
    public void encryptionGivesTheAppIdUnderTheDeviceIdsKey() throws Exception {
        SecretKeySpec key = new SecretKeySpec(Arrays.copyOf("6-ved".getBytes(StandardCharsets.UTF_8), 16), "AES");

        byte[] id = Base64.decode(call("encryption", "app-1", "dev-6").ok(), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        assertEquals("app-1", new String(cipher.doFinal(id), StandardCharsets.UTF_8));

        String first = call("encryption2", "app-1", "dev-6").ok();
        assertNotEquals(first, call("encryption2", "app-1", "dev-6").ok());
        byte[] id2 = Base64.decode(first, Base64.DEFAULT);
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(id2, 16)));
        assertEquals("app-1", new String(cipher.doFinal(id2, 16, id2.length - 16), StandardCharsets.UTF_8));
    }
}
