package dialer;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.phone.PhoneManager;

/**
 * State 2: the end of a call placed on this phone. It keeps the number of NEW_OUTGOING_CALL and
 * the time the line went off hook; the PHONE_STATE broadcast back to idle then goes through the
 * base handling with that number ("incoming_number" when the broadcast has none) and the call's
 * length ("duration", ms). A ringing call is not one placed here and is not followed.
 */
public class FinishCallReceiver extends OutgoingCallReceiver {
    public String number;
    public long offhookTime;

    public FinishCallReceiver(PhoneManager phoneManager) {
        super(phoneManager, "FinishCallReceiver");
    }

    @Override
    public int getReceiverState() {
        return 2;
    }

    @Override
    public void onReceive(ReceivingManager receivingManager, AppReceiver receiver, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equalsIgnoreCase(intent.getAction())) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            offhookTime = 0;
            return;
        }
        final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(state)) {
            number = null;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equalsIgnoreCase(state)) {
            offhookTime = System.currentTimeMillis();
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(state) && number != null && offhookTime != 0) {
            if (intent.getStringExtra("incoming_number") == null) {
                intent.putExtra("incoming_number", number);
            }
            intent.putExtra("duration", System.currentTimeMillis() - offhookTime);
            number = null;
            offhookTime = 0;
            super.onReceive(receivingManager, receiver, intent);
        }
    }
}
