package org.fenberex.dialmyapp.webview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * A plugin whose "subscribe" action keeps its callback open: every event it sends later reaches
 * that callback.
 */
public abstract class SubscribePlugin extends PlatformPlugin {
    public CallbackContext subscribeCallback;

    public void sendEvent(JSONObject event) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, event);
        result.setKeepCallback(true);
        subscribeCallback.sendPluginResult(result);
    }
}
