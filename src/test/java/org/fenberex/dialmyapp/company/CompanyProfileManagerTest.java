package org.fenberex.dialmyapp.company;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.util.ITypedCallback.Await;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.company.CallInfo;
import app.company.CompanyProfile;
import stubs.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class CompanyProfileManagerTest {
    private static final CallInfo NONE = new CallInfo(null, new JSONObject());
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /** Puts a profile into the stand-in's data folder, as profiles/<file>.json. */
    static void putProfile(File dataDir, String file, String name, long version, boolean active, String... phones) throws Exception {
        JSONArray list = new JSONArray();
        for (String phone : phones)
            list.put(new JSONObject().put("phone", phone));
        JSONObject profile = new JSONObject().put("profile", name).put("version", version).put("logo", "https://logos/" + name)
                .put("search-title", name + " Inc").put("active", active).put("phones", list);
        FileUtils.writeStringToFile(new File(dataDir, "profiles/" + file + ".json"), profile.toString(), UTF_8);
    }

    /** Waits for the end of the address-book run that the start schedules. */
    static void waitForTheStartsAddressBookRun(Context context) throws InterruptedException {
        final PreferencesHolder preferences = new PreferencesHolder(context);
        waitFor("the start's address-book run", () -> preferences.getLong("CompanyProfileManager_lastUpdate", 0) > 0);
    }

    private CompanyProfileManager start() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return InjectingRef.getApplicationInstance(context).get(CompanyProfileManager.class);
    }

    private List<String> fetched(String path) {
        return standIn.server.recorded(path).stream().map(r -> r.get("path")).collect(Collectors.toList());
    }

    @Test
    public void aNumberIsFoundInTheStoreOrAskedOfTheServerUnlessTheBloomFilterRulesItOut() throws Exception {
        putProfile(standIn.dataDir, "acme", "Acme", 1, false, "+15550001", "+15550002");
        putProfile(standIn.dataDir, "beta", "Beta", 1, false, "+15550009");
        FileUtils.writeStringToFile(new File(standIn.dataDir, "profiles/gone.json"), "{\"profile\":\"Gone\",\"version\":1,\"disabled\":true,\"phones\":[{\"phone\":\"+15550005\"}]}", UTF_8);
        final CompanyProfileManager manager = start();
        waitFor("the Bloom filter", () -> !manager.bloomerManager.isFilterMissing());
        waitForTheStartsAddressBookRun(context);

        Await<CallInfo> found = new Await<>();
        assertNull(manager.fetchProfileWithCallback("+15550001", found));
        CallInfo info = found.await(NONE, 10, SECONDS);
        assertEquals("+15550001", info.getPhone());
        assertEquals("Acme", info.profile.getName());
        assertEquals(1, standIn.server.recorded("/phone.check").size());
        // asked by the whole SHA-256 hex, two digits a byte
        assertEquals(64, standIn.server.recorded("/phone.check").get(0).get("profile").length());
        // the profile's other number now comes from the store, at once
        assertEquals("Acme", manager.fetchProfile("+15550002").profile.getName());

        // not in the Bloom filter: null at once, nothing asked
        Await<CallInfo> unknown = new Await<>();
        assertNull(manager.fetchProfileWithCallback("+15550404", unknown));
        assertNull(unknown.await(NONE, 0, SECONDS));
        assertEquals(1, standIn.server.recorded("/phone.check").size());

        // in the filter but in no profile any more: asked, retried, then null
        FileUtils.forceDelete(new File(standIn.dataDir, "profiles/beta.json"));
        Await<CallInfo> withdrawn = new Await<>();
        manager.fetchProfileWithCallback("+15550009", withdrawn);
        assertNull(withdrawn.await(NONE, 10, SECONDS));
        assertEquals(5, standIn.server.recorded("/phone.check").size());

        // answered by a profile that takes no call to it (a disabled one): null, asked again later
        Await<CallInfo> disabled = new Await<>();
        manager.fetchProfileWithCallback("+15550005", disabled);
        assertNull(disabled.await(NONE, 10, SECONDS));
        manager.fetchProfileWithCallback("+15550005", null);
        waitFor("the second check", () -> standIn.server.recorded("/phone.check").size() == 7);
    }

    @Test
    public void aProfileIsLoadedByNameOrUrlStoredAndThenServedFromTheStore() throws Exception {
        putProfile(standIn.dataDir, "acme", "Acme", 3, false, "+15550001");
        putProfile(standIn.dataDir, "beta", "Beta", 1, false, "+15550002");
        putProfile(standIn.dataDir, "gamma", "Gamma", 1, false, "+15550003");
        putProfile(standIn.dataDir, "delta", "Delta", 1, false, "+15550004");
        final CompanyProfileManager manager = start();
        // the start's address-book run stores the index and its ETag; no profile in it is active
        waitForTheStartsAddressBookRun(context);

        // by name, from the CDN: the unchanged index (304) still names it
        Await<CompanyProfile> byName = new Await<>();
        manager.updateProfile("Acme", byName);
        CompanyProfile acme = byName.await(null, 10, SECONDS);
        assertEquals(3, acme.getVersion());
        File file = new File(context.getFilesDir(), "profiles.dir/v1_" + Base64.encodeToString("Acme".getBytes(UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        JSONObject stored = new JSONObject(BaseApplication.decode(FileUtils.readFileToString(file, UTF_8)));
        assertEquals("Acme Inc", stored.getString("search-title"));
        assertEquals(Arrays.asList("/phone.address3", "/phone.address3", "/phone.address3/acme.json"), fetched("/phone.address3"));

        Await<CompanyProfile> again = new Await<>();
        manager.updateProfile("Acme", again);
        assertSame(acme, again.await(null, 0, SECONDS));
        assertEquals("+15550001", acme.getCallInfos().get(0).getPhone());
        assertEquals("Acme Inc", manager.getProfileJson("Acme").getString("search-title"));
        assertEquals(3, fetched("/phone.address3").size());

        // a name that no profile has gets null (Acme only if no answer comes)
        Await<CompanyProfile> nobody = new Await<>();
        manager.updateProfile("Nobody", nobody);
        assertNull(nobody.await(acme, 10, SECONDS));

        // by URL
        Await<CompanyProfile> byUrl = new Await<>();
        manager.refreshProfile("https://" + standIn.httpsHost() + "/phone.address3/beta.json?profile=Beta", byUrl);
        assertEquals("https://logos/Beta", byUrl.await(null, 10, SECONDS).getLogo());
        assertEquals("+15550002", manager.fetchProfile("+15550002").getPhone());

        // by name, from the API server when the preference turns the CDN off: the name is asked
        // for, again within the update period, and a failed update answers null
        manager.application.getPreferences().putBoolean("DMA_USE_PROFILES_FROM_CDN", false);
        Await<CompanyProfile> byPost = new Await<>();
        manager.updateProfile("Gamma", byPost);
        assertEquals("Gamma", byPost.await(null, 10, SECONDS).getName());
        JSONObject query = new JSONObject(standIn.server.recorded("/phone.address2").get(0).get("body"));
        assertEquals("[{\"name\":\"Gamma\",\"sync\":0}]", query.getJSONArray("query").toString());
        assertNotEquals(0, query.getLong("sync-since"));
        Await<CompanyProfile> second = new Await<>();
        manager.updateProfile("Delta", second);
        assertEquals("Delta", second.await(null, 10, SECONDS).getName());
        standIn.server.stop();
        Await<CompanyProfile> failed = new Await<>();
        manager.updateProfile("Epsilon", failed);
        assertNull(failed.await(acme, 10, SECONDS));
    }

    @Test
    public void theScheduledRunAppliesNewAndNewerProfilesToTheAddressBook() throws Exception {
        // the address book an earlier run left: Acme 1, Old 3 and Gone 1
        JSONObject book = new JSONObject().put("format", 3).put("version", 5).put("profiles", new JSONArray()
                .put(new JSONObject().put("profile", "Acme").put("version", 1))
                .put(new JSONObject().put("profile", "Gone").put("version", 1))
                .put(new JSONObject().put("profile", "Old").put("version", 3).put("logo", "https://logos/Old")))
                .put("phones", new JSONObject().put("+15550001", "Acme").put("+15550003", "Old").put("+15550004", "Delta"));
        FileUtils.writeStringToFile(new File(context.getFilesDir(), "address_book.json"), "v1_" + BaseApplication.encode(book.toString()), UTF_8);
        putProfile(standIn.dataDir, "acme", "Acme", 2, false, "+15550001");
        putProfile(standIn.dataDir, "old", "Old", 3, false, "+15550003");
        putProfile(standIn.dataDir, "delta", "Delta", 1, false, "+15550004");
        FileUtils.writeStringToFile(new File(standIn.dataDir, "profiles/gone.json"), "{\"profile\":\"Gone\",\"version\":2,\"disabled\":true}", UTF_8);
        // Beta is done after the disabled Gone: it first fetches a page
        FileUtils.writeStringToFile(new File(standIn.dataDir, "profiles/beta.json"), "{\"profile\":\"Beta\",\"version\":1,\"active\":true,"
                + "\"phones\":[{\"phone\":\"+15550002\"}],\"prefetch\":[\"http://" + standIn.httpHost() + "/assets/p.html\"]}", UTF_8);
        final CompanyProfileManager manager = start();

        waitFor("the start's address-book run", () -> manager.findProfileEntry("Beta") != null
                && manager.findProfileEntry("Acme").getVersion() == 2 && manager.findProfileEntry("Gone") == null);
        // the address book is stored once every profile of the update is done, the disabled one too
        File stored = new File(context.getFilesDir(), "address_book.json");
        waitFor("the stored address book", () -> {
            try {
                return BaseApplication.decode(FileUtils.readFileToString(stored, UTF_8).substring(3)).contains("\"Beta\"");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("https://logos/Old", manager.findProfileEntry("Old").getLogo());
        assertNull(manager.findProfileEntry("Delta"));
        // a number the address book maps to a company not loaded: asked for, then answered
        Await<CallInfo> mapped = new Await<>();
        assertNull(manager.fetchProfileWithCallback("+15550004", mapped));
        assertEquals("Delta", mapped.await(NONE, 10, SECONDS).profile.getName());
        assertEquals(Arrays.asList("/phone.address3", "/phone.address3/acme.json", "/phone.address3/beta.json", "/phone.address3/gone.json"),
                fetched("/phone.address3").stream().sorted().collect(Collectors.toList()));

        final List<Set<?>> heard = new CopyOnWriteArrayList<>();
        manager.addListener(names -> heard.add(names));
        putProfile(standIn.dataDir, "beta", "Beta", 2, true, "+15550002");
        WakeUpServiceJob.enqueueImmediateWork("CompanyProfileManager", new Bundle(), context);
        waitFor("the listeners", () -> heard.contains(Collections.singleton("Beta")));
        assertEquals(2, manager.findProfileEntry("Beta").getVersion());
        List<Map<String, String>> index = standIn.server.recorded("/phone.address3");
        assertNull(index.get(0).get("If-None-Match"));
        assertNotNull(index.get(4).get("If-None-Match"));
        assertEquals("/phone.address3/beta.json", index.get(5).get("path"));
    }
}
