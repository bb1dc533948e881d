/*
 * Tests how the work that a subsystem's scheduleWakeupOnce enqueues runs its report and then waits
 * on the default EventBus for a SubsystemFinishedEvent. The test object subscribes to that event
 * at priority 1, which is above the default of 0, so greenrobot EventBus hands it the event first
 * and hold can block the posting thread on the release latch. While the latch holds, the work
 * stays RUNNING. Each test starts the application through startWithNothingDue, so the start
 * enqueues nothing of its own and only the test's work carries the queried tag. The @After step
 * counts down the latch so no blocked poster outlives the test.
 */
package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.WorkInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class DialMyAppWorkerTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final CountDownLatch release = new CountDownLatch(1);

    /** Holds every SubsystemFinishedEvent before the workers see it, until released. */
    @Subscribe(priority = 1)
    public void hold(SubsystemFinishedEvent event) throws InterruptedException {
        // The latch starts at a count of 1, so a single countDown frees every event held here at
        // once, across all posting threads.
        release.await();
    }

    @After
    public void releaseHeldEvents() {
        // The latch is counted down before unregistering so that any post still parked in hold can
        // return. Counting down a latch already at zero does nothing, so this is harmless after
        // the test has released it itself.
        release.countDown();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /** A start that is not the first and has nothing due: it enqueues no work of its own. */
    public static BaseApplication startWithNothingDue(Context context) {
        PreferencesHolder preferences = new PreferencesHolder(context);
        // Each entry is "class/short tag": part [1] builds the alarm-flag key and part [0] builds
        // the last-update key. For example, "UserDataManager/UDM" gives new_alarm_created_UDM =
        // true and UserDataManager_lastUpdate = now.
        for (String manager : new String[]{"UserDataManager/UDM", "WellknownManager/WM", "ConfigurationDataManager/CDM", "CompanyProfileManager/CPM"}) {
            preferences.putBoolean("new_alarm_created_" + manager.split("/")[1], true);
            preferences.putLong(manager.split("/")[0] + "_lastUpdate", System.currentTimeMillis());
        }
        preferences.putStringSet("OWNER_WILDCARD_FROM_SERVER", Collections.singleton("(.*)"));
        // Runs 10 simulated seconds of the main looper so the application start posted to it
        // finishes before the instance is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return InjectingRef.getApplicationInstance(context);
    }

    private WorkInfo.State state(String tag) {
        try {
            // Reads the first WorkInfo carrying the tag. Any failure, including an index error on
            // an empty list, becomes an AssertionError, so the method can be used inside waitFor
            // lambdas and loops.
            return WakeUpServiceJob.getWorkManager(context).getWorkInfosByTag(tag).get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void workNamedAfterASubsystemRunsItsForcedReportAndEndsWithItsFinishedEvent() throws Exception {
        BaseApplication application = startWithNothingDue(context);
        EventBus.getDefault().register(this);

        application.get(UserDataManager.class).scheduleWakeupOnce(0, new Bundle());
        waitFor("the report", () -> standIn.server.recorded("/phone.userdata").size() == 1);
        // Ten checks, each after idling the main looper and sleeping 50 ms (about half a second in
        // all), show the work stays RUNNING while hold keeps its finished event back.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            assertEquals(WorkInfo.State.RUNNING, state("one_time_start_UserDataManager"));
        }

        // The test unregisters first so that later events are not held, then releases the one
        // event already held.
        EventBus.getDefault().unregister(this);
        release.countDown();
        waitFor("the work's end", () -> state("one_time_start_UserDataManager") == WorkInfo.State.SUCCEEDED);
        // Once its event arrives, every waiting worker must unregister; none may stay subscribed.
        waitFor("every worker off the bus", () -> !EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class));
    }

    @Test
    public void aStoppedWorkerLeavesTheBusWithoutTheEvent() throws Exception {
        BaseApplication application = startWithNothingDue(context);

        // DiscoveryManager's runs post no finished event, so the worker waits for its time limit
        application.get(DiscoveryManager.class).scheduleWakeupOnce(0, new Bundle());
        // The worker registers for the event while it waits, so a subscriber appearing marks that
        // it is waiting.
        waitFor("the waiting worker", () -> EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class));
        assertEquals(WorkInfo.State.RUNNING, state("one_time_start_DiscoveryManager"));

        // Cancelling stops the worker without any event, and it must still unregister from the
        // bus.
        WakeUpServiceJob.cancelOneTimeWork("DiscoveryManager", context);
        waitFor("the stopped worker off the bus", () -> !EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class));
    }
}
