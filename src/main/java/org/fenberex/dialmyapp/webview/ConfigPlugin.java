/*
 * Answers the web page's "load" action by passing the hosting WebViewActivity's config data to the
 * JavaScript success callback, which requires the Cordova interface to be that activity.
 */
package org.fenberex.dialmyapp.webview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;

public class ConfigPlugin extends PlatformPlugin {

    @Override
    public ExecuteResult executeAction(String action, CordovaArgs args, final CallbackContext callbackContext, boolean deferred) {
        if ("load".equals(action)) {
            WebViewActivity activity = (WebViewActivity) cordova;
            callbackContext.success(activity.config.data);
            return ExecuteResult.WRONG;
        }
        return ExecuteResult.WRONG;
    }
}
