package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class EncryptedFileTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installKeyStore() {
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider(AndroidKeyStoreStandIn.NAME);
    }

    @Test
    public void textRoundTripsThroughAnEncryptedFile() throws Exception {
        // Lets the application start posted to the main looper finish first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        File dir = context.getFilesDir();
        String text = "{\"secret\": \"wellknown map\"}";

        BaseApplication.writeEncryptedFile(context, dir, "secret.json", text);
        byte[] stored = Files.readAllBytes(new File(dir, "secret.json").toPath());
        // ISO-8859-1 maps every byte to exactly one character, so any stored byte sequence decodes
        // and can be searched for a plain-text word.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("wellknown"));
        assertEquals(text, BaseApplication.readEncryptedFile(context, dir, "secret.json"));

        // Writing a second time under the same name must replace the first content, not append to
        // it.
        BaseApplication.writeEncryptedFile(context, dir, "secret.json", "second");
        assertEquals("second", BaseApplication.readEncryptedFile(context, dir, "secret.json"));
        // Any log message naming the Android Keystore fails the test and shows that message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("Android Keystore"));
        // The stored form must be longer than the plain text.
        assertTrue(stored.length > text.length());
    }
}
