/*
 * Cordova plugin that starts listening for phone call-state changes the first time any action
 * runs. It then hands each incoming callback context to that one listener, so call events can be
 * reported back to the web layer. The action name and arguments are ignored, and every call
 * returns true.
 */
package org.fenberex.dialmyapp.plugins.phonecalltrap;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.fenberex.dialmyapp.app.BaseApplication;

public class PhoneCallTrap extends CordovaPlugin {

    public CallTrapListener phoneStateListener = null;

    public final void startListening() {

        if (phoneStateListener == null) {
            phoneStateListener = new CallTrapListener();

            TelephonyManager telephonyManager = ((TelephonyManager)cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE));
            try {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception e) {
                BaseApplication.logInfo("Exception in TelephonyManager listener: "+e);
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        startListening();

        phoneStateListener.setCallbackContext(callbackContext);

        return true;

    }
}
