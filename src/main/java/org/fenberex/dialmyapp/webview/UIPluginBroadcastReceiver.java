package org.fenberex.dialmyapp.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Waits for the place the user picked on MapsActivity: the broadcast "ACTION_COORDINATES_SELECTED"
 * (sent to this package) with the extras below answers the page once as
 * {address, number, latitude, longitude}; then the receiver goes.
 */
public class UIPluginBroadcastReceiver extends BroadcastReceiver {
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";

    public final BaseApplication application;
    public final CallbackContext callbackContext;

    public UIPluginBroadcastReceiver(BaseApplication application, CallbackContext callbackContext) {
        this.application = application;
        this.callbackContext = callbackContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        application.unregisterReceiver(this);
        try {
            callbackContext.success(new JSONObject()
                    .put("address", intent.getStringExtra(EXTRA_ADDRESS))
                    .put("number", intent.getStringExtra(EXTRA_NUMBER))
                    .put("latitude", intent.getDoubleExtra(EXTRA_LATITUDE, 0))
                    .put("longitude", intent.getDoubleExtra(EXTRA_LONGITUDE, 0)));
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }
}
