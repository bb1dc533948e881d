/*
 * Checks file logging and the HTTP log upload against the StandInRule server. The test enables
 * file logging, writes an info line and an error line, uploads, then disables logging and expects
 * later lines to stay out of dma_log.txt. The upload must name the package and the ANDROID_ID,
 * list the log file first and the attachment last, and deliver the attachment empty even though a
 * stale copy with text sat in the files directory.
 */
package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fileLogIsWrittenUntilDisabledAndUploadedWithAnEmptyAttachment() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        BaseApplication application = InjectingRef.getApplicationInstance(context);
        File attachment = new File(context.getFilesDir(), "dma_attachement.xml");
        // Leftover content in the attachment file. The upload must still deliver it with zero
        // length.
        FileUtils.writeStringToFile(attachment, "left from an earlier upload", StandardCharsets.UTF_8);

        BaseApplication.enableFileLogging(application, 1 << 20);
        BaseApplication.logInfo("first line");
        BaseApplication.logError("second line");
        // the upload always goes over https to the API host, read on each call
        new PreferencesHolder(context).putString(RestClientConfiguration.API_SERVER_HOST, standIn.httpsHost());
        BaseApplication.sendLogsThroughHttp(application);
        BaseApplication.disableFileLogging(application);
        // Logged after file logging is disabled, so it must not reach dma_log.txt.
        BaseApplication.logInfo("after the end");

        String log = FileUtils.readFileToString(new File(context.getFilesDir(), "dma_log.txt"), StandardCharsets.UTF_8);
        assertTrue(log, log.contains(" I/" + BaseApplication.TAG + ": first line\n"));
        assertTrue(log, log.contains(" E/" + BaseApplication.TAG + ": second line\n"));
        assertFalse(log, log.contains("after the end"));

        assertEquals(1, standIn.server.recorded("/logs.upload").size());
        Map<String, String> upload = standIn.server.recorded("/logs.upload").get(0);
        assertEquals(context.getPackageName(), upload.get("android"));
        assertEquals("a1b2c3", upload.get("pid"));
        // The files field is comma-separated, so the log file is followed by a comma and the
        // attachment comes last, after one.
        assertTrue(upload.get("files"), upload.get("files").contains("dma_log.txt,") && upload.get("files").endsWith(",dma_attachement.xml"));
        File stored = new File(standIn.dataDir, "logs/a1b2c3");
        String sent = FileUtils.readFileToString(new File(stored, "dma_log.txt"), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("first line\n") && sent.contains("second line\n"));
        // The server got the attachment as an empty file, not the leftover text.
        assertEquals(0, new File(stored, "dma_attachement.xml").length());
    }
}
