package org.fenberex.dialmyapp.plugins.phonecalltrap;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Sends each call state ("IDLE", "RINGING", "OFFHOOK") to the page's latest callback, which stays
 * open for the next one.
 */
public class CallTrapListener extends PhoneStateListener {
    private volatile CallbackContext callbackContext;

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        final CallbackContext callback = callbackContext;
        if (callback == null) {
            return;
        }
        final String message;
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                message = "RINGING";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                message = "OFFHOOK";
                break;
            default:
                message = "IDLE";
        }
        final PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callback.sendPluginResult(result);
    }
}
