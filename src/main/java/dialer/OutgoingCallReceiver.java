/*
 * Handles broadcast intents for outgoing calls and phone-state changes, passing qualifying ones to
 * the base receiver's onReceive and, through handleIntercept, eventually starting
 * OutgoingCallActivity. onReceive returns early on a null intent or while the keyguard restricts
 * input. It forwards ACTION_NEW_OUTGOING_CALL and sets the static outgoingCallHandled flag; until
 * that flag is set, it also forwards an OFFHOOK phone-state change when the previous recorded
 * state was not RINGING. handleIntercept re-posts message 0 every 50 ms while the phone is idle,
 * then posts message 1, which runs tryEndCall and launchCallActivity. lastState carries the
 * previous intent's "state" extra between broadcasts for the RINGING check.
 */
package dialer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.OutgoingCallActivity;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.StartActivityWorker;
import org.fenberex.dialmyapp.phone.PhoneManager;

import app.company.CallInfo;
import app.resources.FeatureFlags;

public class OutgoingCallReceiver extends AbstractCallReceiver {

    /**
     * Holds the "state" extra of the last intent seen by onReceive, and is null before the first
     * one; it is read to tell an answered incoming call (RINGING then OFFHOOK) from an outgoing
     * one.
     */
    public String lastState = null;
    /**
     * Static and volatile, so it is shared by every instance and across threads; this class only
     * ever sets it to true, which stops the OFFHOOK path in onReceive from forwarding.
     */
    public static volatile boolean outgoingCallHandled = false;

    public OutgoingCallReceiver(PhoneManager phoneManager) {
        super(phoneManager, "OutgoingCallReceiver");
    }

    @Override
    public void onPhoneNumber(final String phoneNumber) {}

    @Override
    public boolean finishHandling() {
        return true;
    }

    @Override
    public boolean isStateProcessableHook(CallInfo callInfo) {
        return !callInfo.isIgnored();
    }

    /**
     * Final entry point to the base onReceive, because this class overrides onReceive and must
     * still reach the inherited handling.
     */
    public final void forwardReceive (ReceivingManager receivingManager, AppReceiver receiver, Intent intent) {
        super.onReceive(receivingManager, receiver, intent);
    }

    /**
     * Without an "intent" extra, copies five extras into an explicit intent and, after
     * DMA_SLEEP_BEFORE_START_LOAD_PROFILE_ACTIVITY_ACR ms (default 0), enqueues a
     * StartActivityWorker job. With the extra, parses it as JSON; malformed JSON leaves json null,
     * and null is passed on.
     */
    public void launchCallActivity(final Bundle extras, Context context) {
        logInfo("in startActivity");
        String intentJson = extras.getString("intent");
        if (intentJson == null) {
            Intent i = new Intent(application, OutgoingCallActivity.class);
            i.putExtra("contact_point", extras.getString("contact_point"));
            i.putExtra("hangup_call", extras.getBoolean("hangup_call"));
            i.putExtra("url", extras.getString("url"));
            i.putExtra("profile json", extras.getString("profile json"));
            i.putExtra("originalPhoneNumber", extras.getString("originalPhoneNumber"));
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
            // removes activities above an existing instance.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            logInfo("start activity"+i.toString());
            int delay = application.getPreferences().getInt("DMA_SLEEP_BEFORE_START_LOAD_PROFILE_ACTIVITY_ACR", 0);
            application.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    Data.Builder data = new Data.Builder();
                    // WorkManager Data holds only simple values, so the intent travels as an
                    // intent-scheme URI string.
                    data.putString("activityIntentString", i.toUri(Intent.URI_INTENT_SCHEME));
                    WorkRequest request =
                            new OneTimeWorkRequest.Builder(StartActivityWorker.class)
                                    .setInputData(data.build())
                                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                    .build();
                    WorkManager.getInstance(context).enqueue(request);
                }
            }, delay, TimeUnit.MILLISECONDS);
        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(intentJson);
            } catch (JSONException ignored) {
            }
            logInfo("startactivity " + json);
            application.startActivity(json);
        }
    }

    public void tryEndCall(android.os.Message msg) {
        logInfo("try end call");
        Bundle data = msg.getData();
        String contactPoint = data.getString("contact_point");

        // && binds tighter than ||, so this reads (contactPoint non-null and starts with "**") or
        // hangup_call already true; e.g. "**123" forces the flag, while a null contact point with
        // the flag false leaves it unchanged.
        if (contactPoint != null && contactPoint.startsWith("**") || data.getBoolean("hangup_call")) {
            msg.getData().putBoolean("hangup_call", true);
        }

        final Context context = (Context) msg.obj;
        // The same Bundle that was just modified is passed on, so launchCallActivity sees the
        // forced hangup_call.
        launchCallActivity(msg.getData(), context);
    }

    @Override
    public void handleIntercept(android.os.Message msg, Handler handler) {
        BaseApplication.i("in callReceiverHandleMessage");
        final Context context = (Context) msg.obj;

        // msg.obj must be a Context; what 0 polls the call state, what 1 ends the wait.
        switch (msg.what) {
            case 0:
                final boolean isIdle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
                logInfo("Idle: " + isIdle);
                if (isIdle) {
                    final android.os.Message messageToRetry = handler.obtainMessage(0, 0, 0, context);

                    if (msg.getData() != null) {
                        // An absent "TriesCount" reads as 0, so the first poll counts as 1; with
                        // the default limit of 30, the 31st idle poll (about 1.5 s of 50 ms
                        // retries) switches to message 1.
                        int currentTryNumber = msg.getData().getInt("TriesCount");
                        currentTryNumber++;

                        // give up waiting and end the call once the configured number of tries is exceeded
                        if (currentTryNumber > application.getPreferences().getInt("DMA_MAX_NUMBER_OF_TRIES_OCR", 30)) {
                            final android.os.Message messageToEndCall = handler.obtainMessage(
                                    1, 0, 0, context
                            );
                            messageToEndCall.setData(msg.getData());
                            handler.sendMessageDelayed(messageToEndCall, 50L);
                            return;
                        }

                        msg.getData().putInt("TriesCount", currentTryNumber);
                    }

                    // The same Bundle is carried into the retry so the incremented count survives
                    // to the next poll.
                    messageToRetry.setData(msg.getData());
                    handler.sendMessageDelayed(messageToRetry, 50L);
                } else {
                    // Once the phone leaves idle, message 1 is posted after DMA_FINAL_DELAY_OCR
                    // ms, default 0.
                    logInfo("Final delay");
                    final android.os.Message messageToEndCall = handler.obtainMessage(1, 0, 0, context);
                    messageToEndCall.setData(msg.getData());
                    handler.sendMessageDelayed(messageToEndCall, application.getPreferences().getInt("DMA_FINAL_DELAY_OCR", 0));
                }

                break;
            case 1:
                tryEndCall(msg);
                break;
        }
    }

    @Override
    public void prepareIntercept(CallInfo callInfo, Context context) { }

    @Override
    public String extractPhoneNumber(Intent intent) {
        String phoneNumber;
        if (Intent.ACTION_NEW_OUTGOING_CALL.equalsIgnoreCase(intent.getAction())) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        } else {
            phoneNumber = intent.getStringExtra("incoming_number");
        }
        return phoneNumber;
    }

    @Override
    public int getReceiverState() {
        // Constant 0; onReceive compares this value with 0 and 2 to pick its branches.
        return 0;
    }

    @Override
    public void onReceive(ReceivingManager receivingManager, AppReceiver receiver, Intent intent) {

        if (intent == null) {
            BaseApplication.i("intent is null, quitting");
            return;
        }

        logInfo("onReceiveAction=" + intent.getAction() + " state=" + intent.getStringExtra(TelephonyManager.EXTRA_STATE));

        // While locked, the state is still recorded so the next RINGING comparison stays accurate,
        // but nothing is forwarded.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            logInfo("skipping call interception");
            try {
                lastState = intent.getStringExtra("state");
            } catch (Throwable ignored) {}
            return;
        }

        if (getReceiverState() == 0 && Intent.ACTION_NEW_OUTGOING_CALL.equalsIgnoreCase(intent.getAction())) {
            outgoingCallHandled = true;
            forwardReceive(receivingManager, receiver, intent);
        }

        if (!outgoingCallHandled && TelephonyManager.ACTION_PHONE_STATE_CHANGED.equalsIgnoreCase(intent.getAction()) && FeatureFlags.phoneStateHandling) {
            // An incoming call goes RINGING then OFFHOOK, so it is skipped; an outgoing call seen
            // only as IDLE then OFFHOOK is forwarded.
            if (!TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(lastState) && TelephonyManager.EXTRA_STATE_OFFHOOK.equalsIgnoreCase(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                forwardReceive(receivingManager, receiver, intent);
            }
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (getReceiverState() == 2 && TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(state)) {
                super.onReceive(receivingManager, receiver, intent);
            }
        try {
            // Updated last, so the check above always compares against the previous broadcast's
            // state; "state" is the key EXTRA_STATE names.
            lastState = intent.getStringExtra("state");
        } catch (Throwable ignored) {}
    }

    @Override
    public String buildWorkingUrl(CallInfo callInfo) {
        return callInfo.getWorkingUrl();
    }

    /**
     * Lets a caller choose the receiver name instead of the fixed "OutgoingCallReceiver".
     */
    public OutgoingCallReceiver(PhoneManager phoneManager, String name) {
        super(phoneManager, name);
    }

}
