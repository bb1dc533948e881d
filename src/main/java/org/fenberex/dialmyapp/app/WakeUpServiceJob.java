/*
 * Static helpers that put app work onto WorkManager. Periodic jobs are unique periodic work named
 * and tagged by the caller's tag. One-time jobs are tagged "one_time_start_<tag>" and run
 * DialMyAppWorker with a Bundle, or DialMyAppIntentWorker with an Intent's extras and fields.
 * Every enqueue gets WorkManager through getWorkManager and converts its Bundle with
 * buildInputData. Before enqueueing they ask hasActiveWork and stop when it answers true, unless
 * replacement is requested or, for intents, the check is turned off. The OnMainThread variants
 * move the enqueue to the main looper, and every enqueue and cancel logs failures instead of
 * throwing them.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class WakeUpServiceJob {

    /**
     * A latch with count zero, so await on it returns at once.
     */
    public CountDownLatch latch = new CountDownLatch(0);
    public String tag = null;

    /**
     * Runs the enqueue on the caller's thread; enqueueIntentWorkOnMainThread is the variant that
     * moves it to the main thread.
     */
    public static void enqueueIntentWork(String tag, Intent intent, Context context, boolean checkAlreadyActive) {
        enqueueIntentWorkDirect(tag, intent, context, checkAlreadyActive);
    }

    public static void enqueueOneTimeWork(String tag, long delay, long flexInterval, Bundle bundle,  Context context) {
        enqueueOneTimeWorkDirect(tag, delay, flexInterval, bundle, context);
    }

    /**
     * With replace false, work that is already running or enqueued under this tag is left as it
     * is.
     */
    public static void enqueueWork(String tag, long repeatInterval, Bundle bundle, Context context) {
            enqueueWorkWithReplace(tag, repeatInterval, bundle, false, context);
    }

    /**
     * There is no initial delay.
     */
    public static void enqueueWorkWithReplace(String tag, long repeatInterval, Bundle bundle, boolean replace, Context context) {
        enqueuePeriodicWorkOnMainThread(tag, 0, repeatInterval, bundle, replace, context);
    }

    /**
     * When getWorkManager yields null, hasActiveWork answers true, so with replacePrevious false
     * this returns without enqueueing. With replacePrevious true, a null WorkManager ends in an
     * exception that the catch block logs. WorkManager itself raises any repeat interval below its
     * 15-minute minimum to that minimum.
     */
    public static void enqueuePeriodicWork(String tag, long delay, long repeatInterval, Bundle bundle, boolean replacePrevious, Context context){
        try {
            WorkManager workManager = getWorkManager(context);

            final boolean workAlreadyExists = hasActiveWork(tag, context);
            if (workAlreadyExists && !replacePrevious) {
                BaseApplication.logInfo("WorkManager job already exists action=" + tag);
                return;
            }

            BaseApplication.logInfo("WakeUpServiceJob create action=" + tag);

            Data inputData = buildInputData(bundle, tag);

            PeriodicWorkRequest.Builder periodicRequest = new PeriodicWorkRequest.Builder(DialMyAppWorker.class, repeatInterval, TimeUnit.MILLISECONDS)
                    .setInputData(inputData)
                    .addTag(tag);

            if (delay != 0) {
                periodicRequest.setInitialDelay(delay, TimeUnit.MILLISECONDS);
            }

            // Constraints are read per tag from "<tag>_requires_charging" and
            // "<tag>_network_type_metered", both false by default.
            boolean requiresCharging = new PreferencesHolder(context).getBoolean(tag+"_requires_charging", false);
            boolean meteredNetwork = new PreferencesHolder(context).getBoolean(tag+"_network_type_metered", false);
            Constraints.Builder constraints = new Constraints.Builder();

            if(requiresCharging){
                constraints.setRequiresCharging(true);
            }
            if(meteredNetwork){
                constraints.setRequiredNetworkType(NetworkType.METERED);
                } 
            if(!requiresCharging && !meteredNetwork){
                periodicRequest.setConstraints(Constraints.NONE);
            }

            // This call sets the constraints that take effect, and a builder with nothing set
            // means no constraints.
            periodicRequest.setConstraints(constraints.build());

            // UPDATE changes the existing unique work in place, while KEEP leaves any existing
            // work with this name untouched.
            if (replacePrevious) {
                workManager.enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.UPDATE, periodicRequest.build());
            } else {
                workManager.enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, periodicRequest.build());
            }
        } catch (Throwable e) {
            BaseApplication.logInfo("WakeUpServiceJob exception: "+e);
        }
    }

    public static void enqueuePeriodicWorkOnMainThread(final String tag, final long delay, final long repeatInterval, final Bundle data, final boolean replace, final Context context) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // The enqueue is posted when the calling thread has no looper or is not the main thread,
        // and runs inline on the main thread. The captured parameters are final so the Runnable
        // can use them.
        if (Looper.myLooper() == null || !Looper.myLooper().equals(Looper.getMainLooper()) ) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    enqueuePeriodicWorkDirect(tag, delay, repeatInterval, data, replace, context);
                } });
        }
        else{
            enqueuePeriodicWork(tag, delay, repeatInterval, data, replace, context);
        }
    }

    public static void enqueuePeriodicWorkDirect(String tag, long delay, long repeatInterval, Bundle data, boolean replace, Context context) {
        enqueuePeriodicWork(tag, delay, repeatInterval, data, replace, context);
    }

    public static void cancelOneTimeWork(String tag, Context context) {
        try {
            WorkManager workInstance = getWorkManager(context);
            // One-time work is tagged with the "one_time_start_" prefix, so only that work is
            // cancelled here, not the periodic job under the bare tag.
            workInstance.cancelAllWorkByTag("one_time_start_"+tag);
        }catch (Throwable e){
            BaseApplication.logInfo("WakeUpServiceJob exception: "+e);
        }
    }

    public static WorkManager getWorkManager(Context context) {

        WorkManager workInstance = null;

        try {
            // The no-argument getInstance throws when WorkManager has not been initialized yet,
            // and that exception is swallowed here.
            workInstance = WorkManager.getInstance();
        } catch (Throwable e) {
        }

        if (workInstance == null) {
            try {
                // This initializes WorkManager with a default Configuration. If initialization or
                // the second lookup fails, the result stays null and is logged.
                WorkManager.initialize(context, new Configuration.Builder().build());
                workInstance = WorkManager.getInstance();
            } catch (Throwable e) {
            }

            BaseApplication.logInfo("WorkManager getInstance() returned null, now: "+workInstance);
        }

        return workInstance;
    }

    public static void cancelWork(String tag, Context context) {

        try {
            WorkManager workInstance = getWorkManager(context);
            // This matches the bare tag only, so one-time work under "one_time_start_<tag>" is not
            // cancelled.
            workInstance.cancelAllWorkByTag(tag);
        }catch (Throwable e){
            BaseApplication.logInfo("WakeUpServiceJob exception: "+e);
        }
    }

    /**
     * Only String, Boolean, Double, Integer, Long and String[] values are copied; other types and
     * null values match none of the instanceof tests and are dropped. "force" and "action" are put
     * last, so they override bundle entries with the same keys. Example: a bundle {"force": false,
     * "n": 3} yields force=true, n=3 and action set to the tag.
     */
    public static Data buildInputData(Bundle bundle, String action) {
        Data.Builder builder = new Data.Builder();
        if(bundle != null) {
            for (final String key : bundle.keySet()) {
                Object arg = bundle.get(key);
                if (arg instanceof String) {
                    builder.putString(key, (String) arg);
                }
                if (arg instanceof Boolean) {
                    builder.putBoolean(key, (Boolean) arg);
                }
                if (arg instanceof Double) {
                    builder.putDouble(key, (Double) arg);
                }
                if (arg instanceof Integer) {
                    builder.putInt(key, (Integer) arg);
                }
                if (arg instanceof Long) {
                    builder.putLong(key, (Long) arg);
                }
                if (arg instanceof String[]) {
                    builder.putStringArray(key, (String[]) arg);
                }
            }
        }
        builder.putBoolean("force", true);
        builder.putString("action", action);
        return builder.build();
    }

    public static boolean hasActiveWork(final String tag, Context context) {

        final WorkManager workManager = getWorkManager(context);

        if(workManager == null){
            // Without a WorkManager, the work is reported as already active, so callers skip
            // enqueueing.
            return true;
        }

        final Future<List<WorkInfo>> future =
                workManager.getWorkInfosByTag(tag);

        try {
            // On the main thread the wait is capped at 200 ms; elsewhere it blocks until
            // WorkManager answers.
            final List<WorkInfo> statuses = (Looper.myLooper() == Looper.getMainLooper()) ? future.get(200, TimeUnit.MILLISECONDS) : future.get();
            for (final WorkInfo wi : statuses) {
                final WorkInfo.State state = wi.getState();
                // Only running or enqueued work counts, so finished, failed, cancelled or blocked
                // entries do not stop a new enqueue.
                if (state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED) {
                    return true;
                }
            }
        }catch (ExecutionException ex){
            ex.printStackTrace();
            // Execution and interrupt failures are treated as "already active", while a timeout
            // below is treated as "not active".
            return true;
        }
        catch (InterruptedException ex){
            ex.printStackTrace();
            return true;
        }
        catch (TimeoutException ex){
            BaseApplication.logInfo("TimeoutException in get statuses tag="+tag);
            ex.printStackTrace();
            return false;
        }
        return false;
    }
    /**
     * The active check and the tag both use "one_time_start_<tag>", so only one-time work is
     * looked at, not the periodic job with the bare tag.
     */
    public static void enqueueIntentWorkDirect(String tag, Intent intent, Context context, boolean checkAlreadyActive) {
        try {
            WorkManager workInstance = getWorkManager(context);

            if(workInstance == null){
                throw new IllegalStateException("WorkManager is null");
            }

            if (checkAlreadyActive) {
                boolean workAlreadyExists = hasActiveWork("one_time_start_"+tag, context);

                if(workAlreadyExists) {
                    BaseApplication.logInfo("WorkManager job already exists action=one_time_start_"+tag);
                    return;
                }
            }

            BaseApplication.logInfo("WakeUpServiceJob workmanager create action=one_time_start_"+ tag);

            Bundle bundle = intent.getExtras();
            // an intent without extras still carries its action, data, type and package
            if (bundle == null) {
                bundle = new Bundle();
            }
            // The type and package may be null; buildInputData drops those entries because null is
            // not an instance of String.
            bundle.putString("intent_action",intent.getAction());
            if(intent.getData() != null) {
                bundle.putString("intent_data",intent.getData().toString());
            }
            bundle.putString("intent_type",intent.getType());
            bundle.putString("intent_package", intent.getPackage());

            Data inputData = buildInputData(bundle, tag);

            // The 10 ms initial delay still runs the work through WorkManager's scheduling rather
            // than at once on this thread.
            OneTimeWorkRequest oneTimeStartRequest =
                    new OneTimeWorkRequest.Builder(DialMyAppIntentWorker.class)
                            .addTag("one_time_start_"+tag)
                            .setInitialDelay(10, TimeUnit.MILLISECONDS)
                            .setInputData(inputData)
                            .build();

            workInstance.enqueue(oneTimeStartRequest);
        } catch (Throwable e) {
            BaseApplication.logInfo("WakeUpServiceJob exception: "+e);
        }
    }

    public static void enqueueOneTimeWorkDirect(String tag, long delay, long flexInterval, Bundle bundle, Context context) {
        try {
            WorkManager workInstance = getWorkManager(context);

            if(workInstance == null){
                throw new IllegalStateException("WorkManager is null");
            }

            // Unlike the intent path, this check always runs, so a second call while the first is
            // pending does nothing.
            boolean workAlreadyExists = hasActiveWork("one_time_start_"+tag, context);
            if(workAlreadyExists) {
                BaseApplication.logInfo("WorkManager job already exists action=one_time_start_"+tag);
                return;
            }

            BaseApplication.logInfo("WakeUpServiceJob workmanager create action=one_time_start_"+ tag);

            // A null bundle is allowed; the input data then holds only "force" and "action".
            Data inputData = buildInputData(bundle, tag);

            OneTimeWorkRequest oneTimeStartRequest =
                    new OneTimeWorkRequest.Builder(DialMyAppWorker.class)
                            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                            .addTag("one_time_start_"+tag)
                            .setInputData(inputData)
                            .build();

            workInstance.enqueue(oneTimeStartRequest);
        } catch (Throwable e) {
            BaseApplication.logInfo("WakeUpServiceJob exception: "+e);
        }
    }

    public static void enqueueIntentWorkOnMainThread(final String tag, final Intent intent, final Context context, final boolean checkAlreadyActive) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // The thread test is the same as in enqueuePeriodicWorkOnMainThread: post when off the
        // main thread, run inline when on it.
        if (Looper.myLooper() == null || !Looper.myLooper().equals(Looper.getMainLooper()) ) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    enqueueIntentWork(tag, intent, context, checkAlreadyActive);
                } });
        }
        else{
            enqueueIntentWorkDirect(tag, intent, context, checkAlreadyActive);
        }
    }

    public static void enqueueOneTimeWorkOnMainThread(final String tag, final long delay, final long flexInterval, final Bundle bundle, final Context context) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        if (Looper.myLooper() == null || !Looper.myLooper().equals(Looper.getMainLooper()) ) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    enqueueOneTimeWork(tag, delay, flexInterval, bundle, context);
                } });
        }
        else{
            enqueueOneTimeWorkDirect(tag, delay, flexInterval, bundle, context);
        }
    }

    public static void enqueueImmediateWork(String tag, Bundle bundle, Context context){
        // A zero delay still goes through the active-work check, so an already pending one-time
        // job under this tag blocks the new one.
        enqueueOneTimeWorkOnMainThread(tag, 0, 0, bundle, context);
    }
    }
