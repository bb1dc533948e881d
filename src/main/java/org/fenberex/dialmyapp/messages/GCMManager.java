package org.fenberex.dialmyapp.messages;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.messages.fcm.FcmHandler;

/**
 * Keeps the push registration with the server.
 */
public class GCMManager extends Subsystem {

    public GCMManager(Context context) {
        super(context, "GCMManager");
    }

    /**
     * Checks again, after the given seconds, that the push token reached the server.
     */
    public void refreshRegistration(int delaySeconds) {
        executeDelayed(new Runnable() {
            @Override
            public void run() {
                FcmHandler.checkPushSubscription(application);
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }
}
