package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.fenberex.dialmyapp.messages.fcm.FcmHandler;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs the retry work that FcmHandler.checkPushSubscription enqueues: a push token that has not
 * reached the server yet is sent again.
 */
public class PushSubscribeWorkHelper extends Subsystem {

    public PushSubscribeWorkHelper(Context context) {
        super(context, "PushSubscribeWorkHelper");
    }

    /**
     * The work that runs this waits for the SubsystemFinishedEvent that the subscription's answer
     * posts (or for its time limit).
     */
    @Override
    public void handleIntent(Intent intent) {
        String token = FcmHandler.getToken(application);
        if (!TextUtils.isEmpty(token))
            FcmHandler.onTokenReceived(application, token, null, new FcmHandler.OnSubscribePushesListener() {
                @Override
                public void onSuccess() {
                    EventBus.getDefault().post(new SubsystemFinishedEvent(name));
                }

                @Override
                public void onError() {
                    EventBus.getDefault().post(new SubsystemFinishedEvent(name));
                }
            });
    }
}
