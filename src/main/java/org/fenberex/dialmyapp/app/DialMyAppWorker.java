/*
 * Runs a subsystem's queued intent as background work. doWork reduces the input "action" to a
 * subsystem name, looks that subsystem up in the application's subsystemsByName, and passes it an
 * Intent whose extras hold the input Data. It then blocks on a one-count latch. The latch opens on
 * a matching SubsystemFinishedEvent, after 60 seconds, or when the work is stopped.
 */
package org.fenberex.dialmyapp.app;

import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.content.Intent;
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

public class DialMyAppWorker extends Worker {

    /**
     * Counted down by onEvent, the timeout runnable or onStopped. Only the first call has any
     * effect.
     */
    CountDownLatch countDownLatch = new CountDownLatch(1);

    /**
     * After doWork runs, this holds the trimmed subsystem name, so onEvent matches finish events
     * against that name, not the full input value.
     */
    private String action = null;
    WorkerParameters workerParameters;

    public DialMyAppWorker(Context context, WorkerParameters params) {
        super(context, params);
        workerParameters = params;
    }

    /**
     * Keeps String, Boolean, Double, Integer, Long and String[] values and drops any other type. A
     * null Data gives an empty Bundle.
     */
    private static Bundle copyToBundle(Data data) {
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


    /**
     * After the delay, the application's SharedExecutor passes the runnable to execute2. Without
     * an application instance nothing is scheduled.
     */
    private void executeDelayed(final Runnable runnable, long delay, TimeUnit timeUnit) {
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

    @Override
    public Result doWork() {
        // A stopped app counts as success, so the work is not retried.
        if (DMAController.getStoppedState(getApplicationContext())) {
            return Result.success();

        }
        // Gives this worker thread a Looper so a Handler can be created on it.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        BaseApplication.logInfo("Application defined:" + InjectingRef.ifApplicationDefined(getApplicationContext()));
        BaseApplication.logInfo("WakeUpServiceJob in onRunJob " + workerParameters);
        try {
            BaseApplication.logInfo("WakeUpServiceJob  in onRunJob main thread" + workerParameters);
            BaseApplication bApp = InjectingRef.getApplicationInstance(getApplicationContext());
            if (bApp == null) {
                BaseApplication.logInfo("WakeUpServiceJob  getApplicationInstance null");
                return Result.failure();

            }
            if (workerParameters.getInputData() != null) {
                action = workerParameters.getInputData().getString("action");
            }

            BaseApplication.logInfo("WakeUpServiceJob started WakeUpServiceJob " + action);
            if (action != null) {
                // the subsystem name is the part before the first underscore
                int index = action.indexOf("_");
                // Requiring index > 0 keeps names that start with an underscore whole. For
                // example, "sms_42" becomes "sms", while "_sms" and "sms" stay as they are.
                if (index > 0) {
                    action = action.substring(0, index);
                    BaseApplication.logInfo("WakeUpServiceJob started real action = " + action);
                }

                // An unknown name skips registration and dispatch, so doWork just waits for the
                // timeout or a stop.
                Subsystem subsystem = InjectingRef.getApplicationInstance(getApplicationContext()).subsystemsByName.get(action);
                if (subsystem != null) {
                    // Registered before handleIntentAsync, so a finish event posted during that
                    // call is not missed.
                    EventBus.getDefault().register(this);
                    // The intent carries only extras: it has no action, data, type or package.
                    Intent intent = new Intent();
                    if (workerParameters.getInputData() != null) {
                        intent.putExtras(copyToBundle(workerParameters.getInputData()));
                    }
                    subsystem.handleIntentAsync(intent);
                }

            }
            // release the worker after a timeout even if no finish event arrives
            executeDelayed(new Runnable() {
                @Override
                public void run() {
                    countDownLatch.countDown();
                }
            }, 60, TimeUnit.SECONDS);
        } catch (Throwable e) {
            // A throwable before the wait, such as one from the subsystem call, returns failure at
            // once.
            return Result.failure();
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            return Result.failure();
        } finally {
            // Covers the timeout and stop paths, where onEvent has not unregistered.
            if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
        }
        return Result.success();
    }

    @Subscribe(sticky = false)
    public void onEvent(SubsystemFinishedEvent event) {
        try {
            BaseApplication.logInfo("SubsystemFinishedEvent received:" + event.getSubsystemName());
            // Compares case-insensitively with the trimmed name. The handler unregisters itself
            // before opening the latch.
            if (action != null && action.equalsIgnoreCase(event.getSubsystemName())) {
                EventBus.getDefault().unregister(this);
                countDownLatch.countDown();
            }
        } catch (Throwable e) {
            BaseApplication.logInfo("exception in WakeUpServiceJob:" + e);
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Unblocks doWork when WorkManager stops the work early.
        countDownLatch.countDown();
    }
}
