/*
 * Checks the library's notification channels. After the start creates them,
 * removeNotificationChannel must delete every channel, including a library rate channel and one
 * the host app added, and Robolectric's shadow must record each deletion. The API 32 permission
 * request must create its own channel and then delete it again, leaving nothing behind.
 */
package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void channelsAreCreatedAtTheStartAndAllRemoved() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The channels may appear after the looper is idle, so the test waits on the library's own
        // created check.
        waitFor("the channels", () -> InjectingRef.wereNotificationChannelsCreated(context));
        notifications.createNotificationChannel(new NotificationChannel(InjectingRef.RATE_CHANNEL_ID, "rate", NotificationManager.IMPORTANCE_LOW));
        // A channel the library did not create: removal must clear it too, not only the library's
        // ids.
        notifications.createNotificationChannel(new NotificationChannel("host_app_channel", "host", NotificationManager.IMPORTANCE_LOW));
        assertFalse(notifications.getNotificationChannels().isEmpty());

        InjectingRef.removeNotificationChannel(context);

        // The channel list is empty and each id, the host app's included, is recorded by the
        // shadow as deleted.
        assertTrue(notifications.getNotificationChannels().isEmpty());
        for (String id : new String[]{InjectingRef.RINGER_ALARM_CHANNEL_ID, InjectingRef.START_PAGE_FROM_BACKGROUND_CHANNEL_ID,
                InjectingRef.RATE_CHANNEL_ID, "host_app_channel"})
            assertTrue(id, shadowOf(notifications).isChannelDeleted(id));
    }

    @Test
    public void theApi32RequestCreatesAChannelAndDeletesIt() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // The request leaves its channel deleted and unobtainable afterwards.
        InjectingRef.requestPostNotificationsTargetingApi32(context);

        assertTrue(shadowOf(notifications).isChannelDeleted("dma_api32_channel_id"));
        assertNull(notifications.getNotificationChannel("dma_api32_channel_id"));
    }
}
