package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class Subsystem extends AppAware {
    protected final PreferencesHolder preferences;

    public static final String FIRST_LAUNCH = "firstLaunch";


    public Subsystem(Context context, String name) {
        super(context, name);
        this.preferences = this.application.preferences;
    }

    public boolean isFirstLaunch() {
        return this.preferences.getBoolean(FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.preferences.putBoolean(FIRST_LAUNCH, firstLaunch);
    }

    public void onMessage(JSONObject message) {
        this.logError("Unexpected Message:\t" + message.toString());
    }

    public void configure() {
        this.logInfo("configure");
    }

    public void postConfigure() {
        this.logInfo("postConfigure");
    }

    public void onStartup() {
        this.logInfo("onStartup");
    }

    public void debugBroadcast(String... messages) {
        this.application.debugBroadcast(messages);
    }

    public void localBroadcast(Intent intent) {
        this.application.localBroadcast(intent);
    }

    public void handleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }

    public void handleIntentAsync(final Intent intent) {
        this.execute(new Runnable() {
            public void run() {
                Subsystem.this.handleIntent(intent);
            }
        });
    }

    public void scheduleWakeupOnce(long delay, Bundle data) {
        this.application.scheduleWakeupOnce(this.name, delay, data);
    }

    public void scheduleRepeatingWakeup(long firstWakeup, long interval, Bundle data) {
        this.application.scheduleRepeatingWakeup(this.name, firstWakeup, interval, data);
    }

    public boolean checkIfNewWakeupSetup() {
        return false;
    }
}
