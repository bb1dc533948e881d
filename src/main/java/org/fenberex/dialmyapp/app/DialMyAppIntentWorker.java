/*
 * Rebuilds an Intent from WorkManager input data and hands it to a new AppReceiver through
 * dispatchIntent, unless the controller reports a stopped state. After dispatching, doWork
 * schedules a count-down of the shared latch on the SharedExecutor 60 seconds later and then
 * awaits that latch. The same latch is also counted down by onEvent, when a SubsystemFinishedEvent
 * names the stored action, and by onStopped. The action field is written in doWork and read by
 * onEvent.
 */
package org.fenberex.dialmyapp.app;

import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;

import org.greenrobot.eventbus.Subscribe;

public class DialMyAppIntentWorker extends Worker {

    /**
     * Starts with a count of zero; doWork awaits it, and the delayed runnable, onEvent and
     * onStopped each count it down.
     */
    public CountDownLatch countDownLatch = new CountDownLatch(0);
    /**
     * Taken from the "action" input key; it stays null when that key is absent, and then no intent
     * is dispatched and onEvent never matches.
     */
    public String action = null;
    public WorkerParameters workerParameters;

    public DialMyAppIntentWorker(Context context, WorkerParameters params) {
        super(context, params);
        workerParameters = params;
    }

    /**
     * Only String, Boolean, Double, Integer, Long and String[] values are copied; any other type
     * is silently dropped, and null data gives an empty Bundle. For example
     * {"intent_action":"X","n":3} yields putString("intent_action","X") and putInt("n",3).
     */
    public static Bundle copyToBundle(Data data) {
        Bundle bundle = new Bundle();
        if (data != null && data.getKeyValueMap() != null && data.getKeyValueMap().keySet() != null) {
            Map<String, Object> map = data.getKeyValueMap();
            Set<String> keys = map.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()){
                String key = it.next();
                Object value = map.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                }
                if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                }
                if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                }
                if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                }
                if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                }
                if (value instanceof String[]) {
                    bundle.putStringArray(key, (String[]) value);
                }
            }
        }

        return bundle;
    }

    @Override
    public Result doWork() {
        // A stopped controller counts as finished work, so nothing is dispatched and WorkManager
        // does not retry.
        if (DMAController.getStoppedState(getApplicationContext())) {
            return Result.success();

        }
        // Looper.prepare throws if this thread already has a Looper, so it is called only when
        // there is none.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        BaseApplication.logInfo("Application defined:" + InjectingRef.ifApplicationDefined(getApplicationContext()));
        BaseApplication.logInfo("WakeUpServiceJob in onRunJob " + workerParameters);
        try {
            BaseApplication.logInfo("WakeUpServiceJob  in onRunJob main thread" + workerParameters);
            BaseApplication bApp = InjectingRef.getApplicationInstance(getApplicationContext());
            // Without an application instance the job fails before any input is read.
            if (bApp == null) {
                BaseApplication.logInfo("WakeUpServiceJob  getApplicationInstance null");
                return Result.failure();

            }
            if (workerParameters.getInputData() != null) {
                action = workerParameters.getInputData().getString("action");
            }

            BaseApplication.logInfo("WakeUpServiceJob before started WakeUpServiceJob " + action);
            if (action != null) {
                Intent intent = new Intent();
                intent.setAction(workerParameters.getInputData().getString("intent_action"));

                // A URI that fails to parse is only logged, and the intent then carries no data.
                try {
                    if (workerParameters.getInputData().getString("intent_data") != null) {
                        intent.setData(Uri.parse(workerParameters.getInputData().getString("intent_data")));
                    }
                } catch (Throwable e) {
                    BaseApplication.logInfo("error parsing uri" + e);
                }
                // setDataAndType is used because setType alone would clear the data set above; a
                // null type leaves only the data.
                intent.setDataAndType(intent.getData(), workerParameters.getInputData().getString("intent_type"));
                intent.setPackage(workerParameters.getInputData().getString("intent_package"));

                // Every supported input entry becomes an extra, including the "action" and
                // "intent_*" keys used to build the intent.
                intent.putExtras(copyToBundle(workerParameters.getInputData()));
                AppReceiver appReceiver = new AppReceiver();
                appReceiver.dispatchIntent(getApplicationContext(), intent);
                BaseApplication.logInfo("WakeUpServiceJob finish WakeUpServiceJob " + action);
            }
            // release the worker after a timeout even if no finish event arrives
            executeDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the shared executor once the 60-second delay has elapsed.
                    countDownLatch.countDown();
                }
            }, 60, TimeUnit.SECONDS);
        } catch (Throwable e) {
            // Any error while building or dispatching the intent, or while scheduling the delayed
            // count-down, fails the job.
            return Result.failure();
        }
        try {
            // Blocks this worker thread until the latch count reaches zero; an interrupt fails the
            // job.
            countDownLatch.await();
        } catch (InterruptedException e) {
            return Result.failure();
        }
        return Result.success();
    }

    /**
     * If there is no application instance this returns without scheduling, so the runnable never
     * runs. Otherwise a wrapper is scheduled after the delay, and it hands the runnable to
     * execute2 on the same SharedExecutor.
     */
    public final void executeDelayed(final Runnable runnable, long delay, TimeUnit timeUnit) {
        if (InjectingRef.getApplicationInstance(getApplicationContext()) == null) {
            return;
        }
        final SharedExecutor sharedExecutor = InjectingRef.getManager(getApplicationContext()).get(SharedExecutor.class);
        sharedExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                sharedExecutor.execute2(runnable);
            }
        }, delay, timeUnit);
    }

    /**
     * Only an event whose subsystem name equals the stored action, ignoring case, unregisters this
     * worker and counts the latch down; any error is just logged.
     */
    @Subscribe(sticky = false)
    public void onEvent(SubsystemFinishedEvent event) {
        try {
            BaseApplication.logInfo("SubsystemFinishedEvent received:" + event.getSubsystemName());
            if (action != null && action.equalsIgnoreCase(event.getSubsystemName())) {
                EventBus.getDefault().unregister(this);
                countDownLatch.countDown();
            }
        } catch (Throwable e) {
            BaseApplication.logInfo("exception in WakeUpServiceJob:" + e);
        }
    }

    /**
     * Counting down here lets a cancelled worker return from its await.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        countDownLatch.countDown();
    }

}
