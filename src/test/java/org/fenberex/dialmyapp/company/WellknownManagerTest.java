package org.fenberex.dialmyapp.company;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class WellknownManagerTest {
    private static final String PAGE = "https://any.host/assets/lucy/page.html";
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferencesHolder preferences = new PreferencesHolder(context);

    private void putAsset(String path, byte[] content) throws Exception {
        FileUtils.writeByteArrayToFile(new File(standIn.dataDir, "assets/" + path), content);
    }

    private WellknownManager start() throws Exception {
        preferences.putBoolean(ConfigurationDataManager.CONFIGURED, true);
        putAsset("platform/blank.html", IOUtils.toByteArray(context.getAssets().open("platform/blank.html")));
        putAsset("lucy/page.html", "<p>one</p>".getBytes(UTF_8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        WellknownManager wellknown = InjectingRef.getApplicationInstance(context).get(WellknownManager.class);
        waitFor("the start's run", () -> preferences.getString("WELLKNOWN_ETAG_KEY") != null);
        return wellknown;
    }

    private List<String> recorded(String path) {
        return standIn.server.recorded(path).stream().map(r -> r.get("path") + " " + r.get("If-None-Match") + " " + r.get("exactly-as"))
                .collect(Collectors.toList());
    }

    @Test
    public void theScheduledRunFetchesNewAndChangedAssetsFromTheCdn() throws Exception {
        byte[] logo = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        putAsset("img/logo.png", logo);
        WellknownManager wellknown = start();

        assertEquals("<p>one</p>", new String(wellknown.readResource(PAGE), UTF_8));
        assertArrayEquals(logo, wellknown.readResource("zip://any.host/p/wellknown_3.zip/img/logo.png"));
        // unchanged from the bundled copy: not downloaded, served from the bundled assets
        assertArrayEquals(IOUtils.toByteArray(context.getAssets().open("platform/blank.html")),
                wellknown.readResource("http://anyhost/assets/platform/blank.html"));
        assertEquals(Arrays.asList("/assets/img/logo.png null null", "/assets/lucy/page.html null null"), recorded("/assets"));
        JSONObject map = new JSONObject(new String(wellknown.readResource("https://any.host/assets/wellknown.json"), UTF_8));
        assertEquals(3, map.length());
        File stored = new File(context.getFilesDir(), "wellknown/wellknown_enc.json");
        JSONObject storedMap = new JSONObject(BaseApplication.decode(FileUtils.readFileToString(stored, UTF_8)));
        for (String path : new String[]{"platform/blank.html", "img/logo.png", "lucy/page.html"})
            assertEquals(map.getString(path), storedMap.getString(path));

        // unchanged: 304 for the stored ETag; then only the changed page is fetched
        String etag = preferences.getString("WELLKNOWN_ETAG_KEY");
        wellknown.reportIfForced(true);
        waitFor("the second run", () -> standIn.server.recorded("/wellknown/update").size() == 2);
        putAsset("lucy/page.html", "<p>two</p>".getBytes(UTF_8));
        wellknown.reportIfForced(true);
        waitFor("the third run", () -> !etag.equals(preferences.getString("WELLKNOWN_ETAG_KEY")));
        assertEquals("<p>two</p>", new String(wellknown.readResource(PAGE), UTF_8));
        assertEquals(Arrays.asList("/wellknown/update null null", "/wellknown/update " + etag + " null",
                "/wellknown/update " + etag + " null"), recorded("/wellknown/update"));
        assertEquals(3, recorded("/assets").size());
        Map<String, String> download = standIn.server.recorded("/assets").get(2);
        assertEquals("", download.get(wellknown.wellknownJson.getString("lucy/page.html")));

        // changed, but its download fails (the stand-in serves nothing from outside its assets
        // folder): the live file and its hash stay
        String hash = wellknown.wellknownJson.getString("lucy/page.html");
        File outside = new File(standIn.dataDir, "page.html");
        FileUtils.writeStringToFile(outside, "<p>three</p>", UTF_8);
        File page = new File(standIn.dataDir, "assets/lucy/page.html");
        FileUtils.forceDelete(page);
        Files.createSymbolicLink(page.toPath(), outside.toPath());
        wellknown.forced.set(true);
        wellknown.run();
        assertEquals(4, recorded("/assets").size());
        assertEquals("<p>two</p>", new String(wellknown.readResource(PAGE), UTF_8));
        assertEquals(hash, wellknown.wellknownJson.getString("lucy/page.html"));
    }

    @Test
    public void withoutTheCdnTheFilesComeInlineFromTheApiServer() throws Exception {
        preferences.putBoolean("dma_use_cdn_wellknown", false);
        WellknownManager wellknown = start();

        assertEquals("<p>one</p>", new String(wellknown.readResource(PAGE), UTF_8));
        assertEquals(Arrays.asList("/wellknown/update null null", "/wellknown/update null true"), recorded("/wellknown/update"));
        JSONObject asked = new JSONObject(standIn.server.recorded("/wellknown/update").get(1).get("body"));
        assertEquals(1, asked.length());
        assertEquals("", asked.getString("lucy/page.html"));
        assertEquals(0, recorded("/assets").size());
    }
}
