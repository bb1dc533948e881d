package org.fenberex.dialmyapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.Subsystem;

/**
 * Started by the alarms of BaseApplication.scheduleWakeup with a subsystem's name as action; hands
 * the intent to that subsystem.
 */
public class WakeupService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BaseApplication application = InjectingRef.getApplicationInstance(this);
        Subsystem subsystem = application == null || intent == null ? null : application.subsystemsByName.get(intent.getAction());
        if (subsystem != null)
            subsystem.handleIntentAsync(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
