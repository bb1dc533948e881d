package org.fenberex.dialmyapp.plugins.mediacapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.resources.DrawableIds;
import app.resources.ViewIds;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.plugins.MediaFilesDeleteReceiver;
import org.fenberex.dialmyapp.plugins.MediaPluginsUtils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The Capture plugin reached as cordova.js reaches it: the web view's plugin, then its screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CaptureTest.JpegCamera.class, CaptureTest.DeviceRecorder.class})
public class CaptureTest {

    /** Robolectric's camera, but its picture callback gets a JPEG instead of no bytes, and it does not open while busy. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 7, 7, (byte) 0xFF, (byte) 0xD9};
        static Camera.Parameters taken;
        static boolean busy;
        @RealObject Camera camera;

        @Resetter
        public static void reset() {
            clearCameraInfo();
            taken = null;
        }

        @Implementation
        protected static Camera open() {
            if (busy)
                throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open();
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            taken = camera.getParameters();
            jpeg.onPictureTaken(JPEG, camera);
        }
    }

    /** Robolectric's recorder, but start needs a prepared recorder and stop a running take, as on a device; prepare may fail. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        static RuntimeException prepareFails;

        @Implementation
        protected void prepare() {
            if (prepareFails != null)
                throw prepareFails;
            super.prepare();
        }

        @Implementation
        protected void start() {
            if (getState() != STATE_PREPARED)
                throw new IllegalStateException("start");
            super.start();
        }

        @Implementation
        protected void stop() {
            if (getState() != STATE_RECORDING)
                throw new IllegalStateException("stop");
            super.stop();
        }
    }

    /** What Cordova's callback would hand to the page. */
    static class Answers extends CallbackContext {
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Answers(CordovaWebView webView) {
            super("Capture1", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        PluginResult next() throws InterruptedException {
            PluginResult result = results.poll(5, TimeUnit.SECONDS);
            assertNotNull("no answer", result);
            return result;
        }

        JSONObject error() throws Exception {
            PluginResult result = next();
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
            return new JSONObject(result.getMessage());
        }

        JSONObject mediaFile() throws Exception {
            PluginResult result = next();
            assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
            JSONArray files = new JSONArray(result.getMessage());
            assertEquals(1, files.length());
            return files.getJSONObject(0);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private WebViewActivity web;
    private Capture capture;
    private Answers answers;

    @Before
    public void startWebView() {
        JpegCamera.busy = false;
        DeviceRecorder.prepareFails = null;
        PreferencesHolder preferences = new PreferencesHolder(context);
        for (String host : new String[]{RestClientConfiguration.API_SERVER_HOST, RestClientConfiguration.GA_SERVER_HOST,
                RestClientConfiguration.STORAGE_SERVER_HOST})
            preferences.putString(host, "localhost:9");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        capture = (Capture) web.webView.getPluginManager().getPlugin("Capture");
        answers = new Answers(web.webView);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private ShadowActivity.IntentForResult exec(String action, String options, Class<?> screen, int requestCode) throws Exception {
        assertTrue(capture.execute(action, "[" + options + "]", answers));
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        if (screen != null)
            assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void captureImageWritesTheJpegAndAnswersTheMediaFile() throws Exception {
        ShadowActivity.IntentForResult started = exec("captureImage", "{\"quality\":\"high\"}", CaptureImageActivity.class, 1);
        File file = MediaPluginsUtils.getMediaFile(context, "Capture.jpg");
        assertEquals(Uri.fromFile(file), started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        CaptureImageActivity screen = Robolectric.buildActivity(CaptureImageActivity.class, started.intent).setup().get();
        screen.findViewById(ViewIds.picture).performClick();
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertArrayEquals(JpegCamera.JPEG, Files.readAllBytes(file.toPath()));
        java.util.List<Camera.Size> sizes = JpegCamera.taken.getSupportedPictureSizes();
        assertTrue(sizes.size() > 1);
        assertEquals(sizes.get(0), JpegCamera.taken.getPictureSize());

        shadowOf(web).receiveResult(started.intent, Activity.RESULT_OK, null);
        JSONObject answer = answers.mediaFile();
        assertEquals("Capture.jpg", answer.getString("name"));
        assertEquals(Uri.fromFile(file).toString(), answer.getString("fullPath"));
        assertEquals("image/jpeg", answer.getString("type"));
        assertEquals(JpegCamera.JPEG.length, answer.getLong("size"));
    }

    private CaptureVideoActivity startVideo(ShadowActivity.IntentForResult started) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 12000000, 30, 1920, 1080, 3, 128000, 48000, 2));
        CaptureVideoActivity screen = Robolectric.buildActivity(CaptureVideoActivity.class, started.intent).setup().get();
        surface(screen, true);
        screen.findViewById(ViewIds.dma_capture_base_activity_button).performClick();
        return screen;
    }

    /** The preview surface comes (the screen is shown) or goes (the app goes to the background). */
    private static void surface(CaptureVideoActivity screen, boolean created) {
        SurfaceView surface = screen.findViewById(ViewIds.dma_capture_base_activity_surface_view);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            if (created)
                callback.surfaceCreated(surface.getHolder());
            else
                callback.surfaceDestroyed(surface.getHolder());
    }

    @Test
    public void captureVideoRecordsToTheOutputUntilTheShutterStopsIt() throws Exception {
        ShadowActivity.IntentForResult started = exec("captureVideo", "{\"quality\":\"medium\"}", CaptureVideoActivity.class, 2);
        File file = MediaPluginsUtils.getMediaFile(context, "Capture.mp4");
        CaptureVideoActivity screen = startVideo(started);
        ShadowMediaRecorder recorder = shadowOf(screen.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(file.getPath(), recorder.getOutputPath());
        assertEquals(12000000 / 15, recorder.getVideoEncodingBitRate());
        assertEquals(DrawableIds.dma_btn_shutter_video_recording, shadowOf(screen.getShutterButton().getDrawable()).getCreatedFromResId());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse("no time limit", screen.isFinishing());
        screen.getShutterButton().performClick();
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        Files.write(file.toPath(), new byte[]{0, 0, 0, 24}); // what the device's encoder wrote
        shadowOf(web).receiveResult(started.intent, Activity.RESULT_OK, null);
        JSONObject answer = answers.mediaFile();
        assertEquals("Capture.mp4", answer.getString("name"));
        assertEquals("video/mp4", answer.getString("type"));
        assertEquals(4, answer.getLong("size"));
    }

    @Test
    public void theDurationLimitStopsTheRecording() throws Exception {
        CaptureVideoActivity screen = startVideo(exec("captureVideo", "{\"duration\":2.5}", null, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2499));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(screen.recorder).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        ShadowActivity.IntentForResult started = exec("captureVideo", "{}", null, 2);
        started.intent.removeExtra("EXTRA_DURATION");
        screen = startVideo(started);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no limit without the extra", screen.isFinishing());
    }

    @Test
    public void aFailedPrepareLeavesTheScreenToTheBackButton() throws Exception {
        DeviceRecorder.prepareFails = new IllegalStateException("prepare");
        CaptureVideoActivity screen = startVideo(exec("captureVideo", "{\"duration\":2.5}", null, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void theBackgroundEndsTheTakeAndTheScreenRecordsAgainAfterIt() throws Exception {
        CaptureVideoActivity screen = startVideo(exec("captureVideo", "{}", null, 2));
        surface(screen, false);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        DeviceRecorder.prepareFails = new IllegalStateException("prepare");
        screen = startVideo(exec("captureVideo", "{}", null, 2));
        MediaRecorder failed = screen.recorder;
        surface(screen, false);
        surface(screen, true);
        DeviceRecorder.prepareFails = null;
        screen.getShutterButton().performClick();
        assertNotSame(failed, screen.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(screen.recorder).getState());

        JpegCamera.busy = true;
        screen = startVideo(exec("captureVideo", "{}", null, 2));
        surface(screen, false);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void captureAudioAnswersTheRecordedFile() throws Exception {
        ShadowActivity.IntentForResult started = exec("captureAudio", "{}", null, 0);
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, started.intent.getAction());

        File recorded = new File(context.getCacheDir(), "rec 1.amr");
        Files.write(recorded.toPath(), new byte[]{1, 2, 3});
        Uri uri = Uri.fromFile(recorded);
        shadowOf(web).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));

        JSONObject answer = answers.mediaFile();
        assertEquals("rec 1.amr", answer.getString("name"));
        assertEquals(Uri.fromFile(recorded).toString(), answer.getString("fullPath"));
        assertEquals("audio/amr", answer.getString("type"));
        assertEquals(3, answer.getLong("size"));
    }

    @Test
    public void cancelAndLostPermissionsAnswerWithErrorCodes() throws Exception {
        ShadowActivity.IntentForResult started = exec("captureImage", "{}", CaptureImageActivity.class, 1);
        shadowOf(web).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.error().getInt("code"));

        started = exec("captureAudio", "{}", null, 0);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(web).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///a.m4a")));
        assertEquals(2, answers.error().getInt("code"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        started = exec("captureVideo", "{}", CaptureVideoActivity.class, 2);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(web).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(1, answers.error().getInt("code"));
    }

    /** The user answers the permission dialog the plugin asked for. */
    private void answerPermissions(int... grants) {
        ShadowActivity.PermissionsRequest request = shadowOf(web).getLastRequestedPermission();
        assertEquals(125, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        if (grants[0] == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
    }

    @Test
    public void withoutPermissionsTheActionWaitsForTheGrant() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertTrue(capture.execute("captureImage", "[{}]", answers));
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertNull(shadowOf(web).getNextStartedActivityForResult());
        assertEquals(1, answers.error().getInt("code"));

        assertTrue(capture.execute("captureVideo", "[{}]", answers));
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(CaptureVideoActivity.class.getName(), shadowOf(web).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theScheduledCleanupDeletesMediaOlderThanAnHour() throws Exception {
        exec("captureImage", "{}", CaptureImageActivity.class, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(MediaFilesDeleteReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime() > AlarmManager.INTERVAL_HOUR);

        File dir = MediaPluginsUtils.getMediaDirFile(context);
        File old = new File(dir, "old.jpg"), recent = new File(dir, "Capture.jpg"), sub = new File(dir, "sub");
        Files.write(old.toPath(), new byte[]{1});
        assertTrue(sub.mkdir());
        long now = System.currentTimeMillis();
        old.setLastModified(now - 3_700_000);
        sub.setLastModified(now - 3_700_000);
        alarm.operation.send();
        await(() -> !old.exists());
        assertTrue(recent.exists());
        assertTrue(sub.exists());
    }
}
