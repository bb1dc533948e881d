/*
 * Receives broadcasts and hands them to the application's ReceivingManager, either at once or
 * through WakeUpServiceJob, as the stored preferences choose. onReceive picks the path.
 * dispatchIntent logs each intent through intentToString and applies the stopped and intercepting
 * checks; always-handled actions pass even when intercepting is off.
 */
package org.fenberex.dialmyapp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import actions.HandledActions;

import app.resources.FeatureFlags;

import org.fenberex.dialmyapp.api.DMAController;

@SuppressWarnings("unused")
public final class AppReceiver extends BroadcastReceiver {

    /**
     * Builds one log line such as "action: X data: Y extras: a=1 b=2 ". A null intent, or any
     * throwable while reading extras, gives an empty string instead.
     */
    public static String intentToString(Intent intent) {
        if (intent == null) return "";
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("action: " + intent.getAction() + " " + "data: " + intent.getDataString() + " " + "extras: ");
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    sb.append(key).append("=").append(intent.getExtras().get(key)).append(" ");
                }
            }
            return sb.toString();
        } catch (Throwable e) {
            BaseApplication.logInfo("catch in intentToString" + e);
        }
        return "";
    }

    public final void dispatchIntent(Context context, Intent intent) {
        try {
            BaseApplication.logInfo("@AppReceiver action: " + intent.getAction() + " intent:" + AppReceiver.intentToString(intent));
            // Since && binds tighter than ||, the intent is dropped when the app is stopped, or
            // when intercepting is off and the action is not always-handled.
            if (DMAController.getStoppedState(context) || !DMAController.getStoredInterceptingState(context)
                    && !HandledActions.ALWAYS_HANDLING_ACTIONS.contains(intent.getAction())) {
                return;
            }
            // With no application instance there is no ReceivingManager to take the intent, so it
            // is dropped.
            BaseApplication bApp = InjectingRef.getApplicationInstance(context);
            if (bApp == null) {
                return;
            }
            if (HandledActions.ALWAYS_HANDLING_ACTIONS.contains(intent.getAction())) {
                BaseApplication.logInfo("@AppReceiver action is processed. ALWAYS_HANDLING_ACTIONS");
                bApp.get(ReceivingManager.class).dispatch(this, intent);
                return;
            }

            bApp.get(ReceivingManager.class).dispatch(this, intent);
        } catch (Throwable e) {
            // Any failure, including a null intent at the first getAction call, is only logged and
            // never rethrown to the broadcast caller.
            BaseApplication.logInfo("catch in AppReceiver" + e);
        }
    }

    @Override
    final public void onReceive(final Context context, final Intent intent) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dma_use_job_for_receiver", FeatureFlags.useJobForReceiver)) {
            // outgoing calls are handled synchronously unless a job is explicitly enabled for them
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dma_use_job_for_new_outgoing_call", FeatureFlags.useJobForNewOutgoingCall) || !"android.intent.action.NEW_OUTGOING_CALL".equalsIgnoreCase(intent.getAction())) {
                // The work name joins the action with the current millis, so two intents with one
                // action get distinct names unless they arrive in the same millisecond.
                WakeUpServiceJob.enqueueIntentWorkOnMainThread(intent.getAction()+System.currentTimeMillis(), intent, context, false);
            } else {
                BaseApplication.logInfo("executing action=" + intent.getAction() + "synchronously");
                dispatchIntent(context, intent);
                BaseApplication.logInfo("finish executing action=" + intent.getAction() + "synchronously");
            }
        } else {
            dispatchIntent(context, intent);
        }
    }
}
