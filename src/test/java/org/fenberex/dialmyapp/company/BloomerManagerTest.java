/*
 * Tests, under Robolectric, that BloomerManager gets its phone filter from the server of
 * StandInRule, answers mightNotContain from it, and keeps a copy in bloomer.bloom in the app's
 * files folder. Each test writes profiles into the rule's data folder. It then starts the
 * application by idling the main looper and takes the manager from InjectingRef. Downloads and
 * writes finish later, so the tests poll with waitFor instead of asserting at once.
 */
package org.fenberex.dialmyapp.company;

import static org.fenberex.dialmyapp.company.CompanyProfileManagerTest.putProfile;
import static org.fenberex.dialmyapp.company.CompanyProfileManagerTest.waitForTheStartsAddressBookRun;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class BloomerManagerTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The copy the manager is expected to write after a download; the second test writes it itself
     * before the start, so that it is loaded rather than fetched.
     */
    private final File stored = new File(context.getFilesDir(), "bloomer.bloom");

    /**
     * Idling the main looper for up to ten seconds of simulated time lets the start-up work posted
     * there run before the manager is taken, so test data must be in place before this call.
     */
    private BloomerManager start() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return InjectingRef.getApplicationInstance(context).get(BloomerManager.class);
    }

    private byte[] served() throws Exception {
        // Gets the filter the server builds from the current profiles, so its bytes can be
        // compared with the stored file.
        return IOUtils.toByteArray(new URL("http://" + standIn.httpHost() + "/phone.bloom?bloom"));
    }

    @Test
    public void requestUpdateDownloadsAndStoresANewerFilter() throws Exception {
        putProfile(standIn.dataDir, "acme", "Acme", 1, false, "+15550001");
        final BloomerManager bloomer = start();
        // the start downloads the filter, as none is stored
        waitFor("the start's filter", () -> !bloomer.isFilterMissing());
        assertFalse(bloomer.mightNotContain("+15550001"));
        assertTrue(bloomer.mightNotContain("+15550002"));
        // Lets the start's address-book run end before the second profile is published, so the
        // later requests are the update's own.
        waitForTheStartsAddressBookRun(context);

        putProfile(standIn.dataDir, "beta", "Beta", 1, false, "+15550002");
        bloomer.requestUpdate();
        waitFor("the newer filter", () -> !bloomer.mightNotContain("+15550002"));
        assertFalse(bloomer.mightNotContain("+15550001"));
        assertTrue(bloomer.mightNotContain("+15550404"));
        // Two filter downloads: the one the start made because nothing was stored, and the one
        // requestUpdate caused.
        assertEquals(2, standIn.server.recorded("/phone.bloom").size());
        final byte[] expected = served();
        // The file is expected to end up byte for byte equal to what the server now serves, which
        // holds both numbers; it can lag behind the in-memory filter, hence a separate wait.
        waitFor("the stored filter", () -> stored.exists() && Arrays.equals(expected, readStored()));
    }

    @Test
    public void theStoredFilterIsLoadedAtTheNextStart() throws Exception {
        putProfile(standIn.dataDir, "acme", "Acme", 1, false, "+15550001");
        byte[] filter = served();
        FileUtils.writeByteArrayToFile(stored, filter);
        // the server's filter no longer holds the number: only the stored one does
        FileUtils.forceDelete(new File(standIn.dataDir, "profiles/acme.json"));

        final BloomerManager bloomer = start();
        waitFor("the stored filter", () -> !bloomer.isFilterMissing());
        assertFalse(bloomer.mightNotContain("+15550001"));
        assertTrue(bloomer.mightNotContain("+15550404"));
        assertEquals(1, standIn.server.recorded("/phone.bloom").size());
        // The stored file is left exactly as written before the start, not replaced by the
        // server's filter, which no longer holds the number.
        assertArrayEquals(filter, readStored());
    }

    /**
     * Turns any failure to read into an AssertionError, so this can run inside the waitFor lambda,
     * which cannot throw checked exceptions.
     */
    private byte[] readStored() {
        try {
            return FileUtils.readFileToByteArray(stored);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
