/*
 * Schedules and throttles periodic value reports for one subsystem on top of ReportingSubsystem,
 * keeping all state in preferences under keys built from the subsystem name or intent action. The
 * update interval comes from a server-set preference, or from the subclass's default when that
 * preference is absent. A change to the interval or to the charging requirement re-registers the
 * periodic WorkManager job through WakeUpServiceJob with replacement. Incoming intents report only
 * when they carry a true "force" extra.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

abstract public class ValueReportingSubsystem extends ReportingSubsystem{

    /**
     * Preference key "<intentAction>_lastUpdate"; clearSavedData resets it to 0.
     */
    final public String lastUpdateKey;
    final public String savedDataKey;
    /**
     * Set to true when a forced report starts; nothing in this class sets it back.
     */
    final public AtomicBoolean forced = new AtomicBoolean(false);
    public long updateInterval;
    public static Long defaultInterval = TimeUnit.DAYS.toMillis(2);
    public static Long getDefaultInterval(){return defaultInterval;};

    public ValueReportingSubsystem(Context context, String intentAction, String url) {

        super(context, intentAction, url);
        // This runs during construction, so provideDefaultInterval is called before any subclass
        // field initializers have run.
        reloadUpdateInterval();
        lastUpdateKey = intentAction+"_lastUpdate";
        savedDataKey = intentAction+"_savedData";
    }

    /**
     * Returns false while less than the minimum period has passed since the stored stamp, and
     * otherwise stores now and returns true. The period comes from "<name>_minUpdatePeriod" and
     * defaults to one hour. Example: stamp 1,000,000 and now 2,800,000 give 1,800,000 < 3,600,000,
     * so the update is cancelled. Any exception is only logged and yields true. Being
     * synchronized, two callers cannot both pass within one period.
     */
    public synchronized boolean checkUpdatePeriod(){
        try {
            String prefName = name + "_minUpdatePeriod";
            long updatePeriod = preferences.getLong(prefName, 60*60*1000L);
            long lastupdate = preferences.getLong(name + "_newlastupdate", 0);
            if (System.currentTimeMillis() - lastupdate < updatePeriod) {
                BaseApplication.logInfo(
                        name + " update cancel. minimal update period is not passed yet");
                return false;
            } else {
                preferences.putLong(name + "_newlastupdate", System.currentTimeMillis());
            }

        } catch (Throwable e) {
            BaseApplication.logInfo("exception in udpatePeriod mechanism " + e.getMessage());
        }
        return true;
    }

    /**
     * The flag must be stored before re-enqueueing, because enqueuePeriodicWork reads
     * "<name>_requires_charging" from preferences to build its constraints.
     */
    public void updateRequiresCharging(Boolean required){
        final boolean wasRequired = isChargingRequired(name);
            if(required != wasRequired){
                storeRequiresCharging(required);
                WakeUpServiceJob.enqueueWorkWithReplace(name, updateInterval, new Bundle(),true, application); // продолжим работу с новыми условиями
        }
    }

    public void storeRequiresCharging(Boolean required){
        preferences.putBoolean(name+"_requires_charging", required);
    }

    public void reloadUpdateInterval(){
        updateInterval = loadUpdateInterval(name);
    }

    /**
     * The Long is unboxed here, so this compares numbers. The job is re-registered only when the
     * stored interval actually differs.
     */
    public void refreshUpdateInterval(){
        Long newUpdatePeriod = loadUpdateInterval(name);
        if(newUpdatePeriod != updateInterval){
            reloadUpdateInterval();
            WakeUpServiceJob.enqueueWorkWithReplace(name, updateInterval, new Bundle(),true, application);
        }
    }

    @Override
    public void onStartup() {
        super.onStartup();
    }

    public boolean isChargingRequired(String name) {
        return preferences.getBoolean(name+"_requires_charging", false);
    }

    @Override
    public void onPackageReplaced() {
        reportIfForced(false);
    }

        ;


    @Override
    public void handleIntent(Intent intent){
        log(".handleIntent()");
        boolean force = intent.getBooleanExtra("force", false);
        reportIfForced(force);
    }

    public void clearSavedData() {
        preferences.putString(savedDataKey, "");
        preferences.putLong(lastUpdateKey, 0);
    }

    abstract public Long provideDefaultInterval();

    /**
     * Falls back to provideDefaultInterval when the server has not stored
     * "UPDATE_INTERVAL_FROM_SERVER_<name>".
     */
    public Long loadUpdateInterval(String name){
        String updateIntervalKey = "UPDATE_INTERVAL_FROM_SERVER_"+name;
        return preferences.getLong(updateIntervalKey, provideDefaultInterval());
    }

    @Override
    public void tryReport(){
    }

    /**
     * With force false this does nothing. Otherwise it empties the saved data, marks the report as
     * forced and calls the superclass tryReport, skipping this class's empty override.
     */
    public void reportIfForced(boolean force) {

        if(force) {
            log("try send update");
            clearSavedData();
            forced.set(true);
            super.tryReport();
        }
    }

    public void scheduleWakeUp(long updateTime, boolean force) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("force",  force);
    }

    public void setLastUpdateTime(long now) {
        preferences.putLong(lastUpdateKey, now);
    }

    public void storeDataAndSchedule(String data, long now) {
        preferences.putString(savedDataKey, data);
        preferences.putLong(lastUpdateKey, now);
        // The period is interval × (1 + coef × random in [0,1)), with coef defaulting to 0.2.
        // Example: an interval of 172,800,000 ms and a random value of 0.5 give 1.1 × 172,800,000
        // = 190,080,000 ms, logged as 3168 min.
        long randomizedPeriod = (long) ((1.0 + application.getPreferences() .getFloat("DMA_KEY_UPDATE_PERIOD_RANDOM_PART_COEF_VRS", 0.2F) * Math.random()) * updateInterval);
        log("Scheduling next update in "+(randomizedPeriod/1000/60)+" min");
        scheduleWakeUp(now + randomizedPeriod, false);
    }

    @Override
    public void scheduleUpdateWhenNetworkNotAvailable() {
        // Without a network this schedules the next update instead of reporting.
        scheduleNextUpdate();
    }
    
    public void scheduleNextUpdate(){
        // Same randomization as storeDataAndSchedule, but measured from the current time.
        long randomizedPeriod = (long) ((1.0 + application.getPreferences().getFloat("DMA_KEY_UPDATE_PERIOD_RANDOM_PART_COEF_VRS", 0.2F) * Math.random()) * updateInterval);
        log("Scheduling next update in "+(randomizedPeriod/1000/60)+" min");
        scheduleWakeUp(System.currentTimeMillis() + randomizedPeriod, false);
    }
}
