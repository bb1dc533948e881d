package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.fenberex.dialmyapp.messages.fcm.FcmHandler;

/**
 * Runs the retry work that FcmHandler.checkPushSubscription enqueues: a push token that has not
 * reached the server yet is sent again.
 */
public class PushSubscribeWorkHelper extends Subsystem {

    public PushSubscribeWorkHelper(Context context) {
        super(context, "PushSubscribeWorkHelper");
    }

    @Override
    public void handleIntent(Intent intent) {
        String token = FcmHandler.getToken(application);
        if (!TextUtils.isEmpty(token))
            FcmHandler.onTokenReceived(application, token, null, null);
    }
}
