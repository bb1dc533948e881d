package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.SIM;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PositionManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryStartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static final String[] SCHEDULED = {"UserDataManager", "WellknownManager",
            "ConfigurationDataManager", "CompanyProfileManager"};

    @Test
    public void startCreatesConfiguresAndStartsTheLibrary() throws Exception {
        assertTrue(context instanceof DialMyAppApplication);
        final List<String> log = new CopyOnWriteArrayList<>();
        BaseApplication.setLogsCallback(new ITypedCallback<String>() {
            @Override
            public void onSucceed(String line) {
                log.add(line);
            }
        });
        assertFalse(InjectingRef.ifApplicationDefined(context));
        PreferencesHolder preferences = new PreferencesHolder(context);
        for (String host : new String[]{RestClientConfiguration.API_SERVER_HOST, RestClientConfiguration.GA_SERVER_HOST,
                RestClientConfiguration.STORAGE_SERVER_HOST})
            preferences.putString(host, "localhost:9");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(InjectingRef.ifApplicationDefined(context));
        BaseApplication application = InjectingRef.getApplicationInstance(context);
        assertTrue(application instanceof DialMyAppApplication.DialMyApp);
        Class<?>[] created = {MessageManager.class, GCMManager.class, SIM.class, UserDataManager.class,
                PhoneManager.class, PositionManager.class, GAManager.class, ConfigurationDataManager.class,
                StartProfileIfCallInProgress.class, IntercommunicationWorkHelper.class,
                PushSubscribeWorkHelper.class};
        for (Class<?> type : created) {
            Subsystem subsystem = null;
            for (Subsystem s : application.subsystems) {
                if (s.getClass() == type)
                    subsystem = s;
            }
            assertNotNull(type.getSimpleName(), subsystem);
            for (String step : new String[]{"configure", "postConfigure", "onStartup"}) {
                assertTrue(type.getSimpleName() + " " + step, log.contains(BaseApplication.TAG + "@" + subsystem.name + " " + step));
            }
        }

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && notifications.getNotificationChannel(InjectingRef.START_PAGE_FROM_BACKGROUND_CHANNEL_ID) == null; i++)
            Thread.sleep(20);
        assertNotNull(notifications.getNotificationChannel(InjectingRef.RINGER_ALARM_CHANNEL_ID));
        assertNotNull(notifications.getNotificationChannel(InjectingRef.START_PAGE_FROM_BACKGROUND_CHANNEL_ID));

        for (String name : SCHEDULED) {
            List<WorkInfo> work = WakeUpServiceJob.getWorkManager(context).getWorkInfosForUniqueWork(name).get();
            assertEquals(name, 1, work.size());
            assertFalse(name, work.get(0).getState().isFinished());
            assertTrue(name, work.get(0).getTags().contains(name));
        }

        // a delay on the main thread is taken in its own unit
        application.runOnUiThreadDelayed(() -> log.add("delayed"), 1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(log.contains("delayed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(log.contains("delayed"));
    }

    @Test
    public void stoppedLibraryCreatesNothing() throws Exception {
        new PreferencesHolder(context).putBoolean(DMAController.STOPPED_STATE, true);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertFalse(InjectingRef.ifApplicationDefined(context));
        assertNull(InjectingRef.getApplicationInstance(context));
        for (String name : SCHEDULED) {
            assertTrue(name, WakeUpServiceJob.getWorkManager(context).getWorkInfosForUniqueWork(name).get().isEmpty());
        }

        // defined from a thread of its own, the start lets that thread go
        Thread thread = new Thread(() -> InjectingRef.defineApplication(context, DialMyAppApplication.DialMyApp.class));
        thread.start();
        for (int i = 0; i < 50 && thread.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            thread.join(100);
        }
        assertFalse(thread.isAlive());
    }
}
