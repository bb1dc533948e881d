package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.activities.OutgoingCallActivity;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;

/**
 * Opens a profile again once its delay has passed while the call is still going on; the work is
 * enqueued under this subsystem's name.
 */
public class StartProfileIfCallInProgress extends Subsystem {

    public StartProfileIfCallInProgress(Context context) {
        super(context, "StartProfileIfCallInProgress");
    }

    /**
     * The work's data is the bundle AbstractCallReceiver gave it ("url", "contact_point",
     * "hangup_call", "profile json", "originalPhoneNumber"); with "ignorePhoneState" (the call has
     * ended already) the profile opens whatever the call state is.
     */
    @Override
    public void handleIntent(Intent intent) {
        final boolean inCall = application.getTelephonyManager().getCallState() != TelephonyManager.CALL_STATE_IDLE;
        if (inCall || intent.getBooleanExtra("ignorePhoneState", false)) {
            logInfo("opening " + intent.getStringExtra("url") + " for " + intent.getStringExtra("contact_point"));
            startActivity(new Intent(application, OutgoingCallActivity.class)
                    .putExtras(intent)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            logInfo("the call has ended, not opening " + intent.getStringExtra("url"));
        }
        EventBus.getDefault().post(new SubsystemFinishedEvent(name));
    }
}
