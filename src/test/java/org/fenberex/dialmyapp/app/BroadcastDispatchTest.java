package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;

import com.google.common.util.concurrent.Futures;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class BroadcastDispatchTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferencesHolder preferences = new PreferencesHolder(context);
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Intent> intents = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();

    /** Adds a recording receiver per name for the action, as a subsystem does when it configures. */
    private void receive(String action, String... names) {
        ReceivingManager manager = InjectingRef.getApplicationInstance(context).get(ReceivingManager.class);
        Map<String, List<Receiver>> receivers = new HashMap<>(manager.receiversByAction);
        List<Receiver> list = new ArrayList<>(receivers.getOrDefault(action, Collections.<Receiver>emptyList()));
        for (final String name : names) {
            list.add((receivingManager, appReceiver, intent) -> {
                received.add(name + " " + intent.getAction());
                intents.add(intent);
                threads.add(Thread.currentThread());
            });
        }
        receivers.put(action, list);
        manager.receiversByAction = receivers;
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBroadcastReachesEveryReceiverOfItsActionInlineWhileTheLibraryRunsAndIntercepts() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        receive(TelephonyManager.ACTION_PHONE_STATE_CHANGED, "first", "second");
        receive(Intent.ACTION_BOOT_COMPLETED, "boot");

        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertEquals(List.of("first " + TelephonyManager.ACTION_PHONE_STATE_CHANGED, "second " + TelephonyManager.ACTION_PHONE_STATE_CHANGED), received);
        assertEquals(TelephonyManager.EXTRA_STATE_RINGING, intents.get(0).getStringExtra(TelephonyManager.EXTRA_STATE));

        // with interception off only the actions that are always handled get through
        received.clear();
        preferences.putBoolean(DMAController.INTERCEPTING_STATE, false);
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(List.of("boot " + Intent.ACTION_BOOT_COMPLETED), received);

        received.clear();
        preferences.putBoolean(DMAController.STOPPED_STATE, true);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(received.isEmpty());
    }

    @Test
    public void withTheJobPreferenceABroadcastIsRebuiltAndDispatchedByWorkButAnOutgoingCallStaysInline() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dma_use_job_for_receiver", true).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        receive(TelephonyManager.ACTION_PHONE_STATE_CHANGED, "phone");
        receive(Intent.ACTION_NEW_OUTGOING_CALL, "call");

        broadcast(Intent.ACTION_NEW_OUTGOING_CALL);
        assertEquals(List.of("call " + Intent.ACTION_NEW_OUTGOING_CALL), received);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        received.clear();
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertTrue(received.isEmpty());
        waitFor("the work's dispatch", () -> !received.isEmpty());
        assertEquals(List.of("phone " + TelephonyManager.ACTION_PHONE_STATE_CHANGED), received);
        assertNotSame(Looper.getMainLooper().getThread(), threads.get(1));
        assertEquals(TelephonyManager.EXTRA_STATE_RINGING, intents.get(1).getStringExtra(TelephonyManager.EXTRA_STATE));
        // the work ends once it has handed the intent on
        waitFor("the work's end", () -> Futures.getUnchecked(WakeUpServiceJob.getWorkManager(context)
                .getWorkInfosByTag(DialMyAppIntentWorker.class.getName())).get(0).getState() == WorkInfo.State.SUCCEEDED);

        // an intent with data keeps it through the work
        new AppReceiver().onReceive(context, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED, Uri.parse("tel:5550100")));
        waitFor("the second work's dispatch", () -> intents.size() == 3);
        assertEquals(Uri.parse("tel:5550100"), intents.get(2).getData());
    }

    @Test
    public void anUpdateOfTheAppRunsThePackageReplacedHooks() throws Exception {
        DialMyAppWorkerTest.startWithNothingDue(context);
        waitFor("the start's bloom filter request", () -> standIn.server.recorded("/phone.bloom").size() == 1);
        BaseApplication.setLogsCallback(new ITypedCallback<String>() {
            @Override
            public void onSucceed(String line) {
                received.add(line);
            }
        });

        // a reporting subsystem's hook runs its report
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        waitFor("BloomerManager's report", () -> received.stream().anyMatch(line -> line.endsWith("@BloomerManager before get data")));
    }
}
