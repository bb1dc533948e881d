/*
 * Checks StartActivityWorker. startWork enqueues it with an intent serialised as an intent: URI,
 * waits for SUCCEEDED and returns the activity Robolectric saw started. The first test shows the
 * worker starts the page again after a delay on the main looper, unless an ActivityStarted event
 * is posted on the default EventBus first. The second test builds the worker by hand to check the
 * notification it uses for foreground running.
 */
package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.fenberex.dialmyapp.activities.NotificationActivity;
import org.fenberex.dialmyapp.services.ActivityStarted;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityWorkerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * FLAG_ACTIVITY_NEW_TASK is set because the page is started from the application context, not
     * from an activity.
     */
    private final Intent page = new Intent(context, NotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    /**
     * The worker's input carries the page as a URI string under the key "activityIntentString".
     */
    private final Data input = new Data.Builder().putString("activityIntentString", page.toUri(Intent.URI_INTENT_SCHEME)).build();

    /** Enqueued as the call receivers do; gives the activity it started. */
    private Intent startWork() throws InterruptedException {
        // Expedited work that falls back to ordinary work when the expedited quota is used up.
        final WorkRequest request = new OneTimeWorkRequest.Builder(StartActivityWorker.class).setInputData(input)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
        WakeUpServiceJob.getWorkManager(context).enqueue(request);
        // Waits until the work has SUCCEEDED, so the start it performed is already recorded.
        waitFor("the work's end", () -> {
            try {
                return WakeUpServiceJob.getWorkManager(context).getWorkInfoById(request.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void theActivityIsStartedAndAgainAfterAWhileUnlessItReportsItsStart() throws Exception {
        assertEquals(page.getComponent(), startWork().getComponent());
        // Nothing has been started again after 1700 ms, but after 1800 ms in all the page is
        // started a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertNull(shadowOf(context).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(page.getComponent(), shadowOf(context).getNextStartedActivity().getComponent());

        assertEquals(page.getComponent(), startWork().getComponent());
        // An ActivityStarted event posted before the delay runs out prevents the second start,
        // even after 3 simulated seconds.
        EventBus.getDefault().post(new ActivityStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void itsForegroundNotificationUsesTheRingerChannel() throws Exception {
        // Parameters are built by hand so the worker can be asked for its foreground info without
        // enqueuing it.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Executors.newSingleThreadExecutor(), null, null, null, null);
        ForegroundInfo info = new StartActivityWorker(context, parameters).getForegroundInfoAsync().get();
        // The foreground notification uses id 1 and the ringer alarm channel.
        assertEquals(1, info.getNotificationId());
        assertEquals(InjectingRef.RINGER_ALARM_CHANNEL_ID, info.getNotification().getChannelId());
    }
}
