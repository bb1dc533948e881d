package org.fenberex.dialmyapp.webview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;

public abstract class PlatformPlugin extends CordovaPlugin {
    public BaseApplication application;

    public enum ExecuteResult {
        ASYNC,
        SYNC,
        ASYNC_POOL_SYNC, //SYNC actually, will be executed in the pool
        ASYNC_POOL,
        UI_SYNC, //SYNC actually, will be executed in the ui thread
        UI,
        WRONG
    };

    public abstract ExecuteResult executeAction(String action, CordovaArgs args, CallbackContext callbackContext, boolean deferred) throws JSONException;

    public final void finishIfNotFinished(CallbackContext callbackContext) {
        if (!callbackContext.isFinished()) {
            callbackContext.success();
        }
    }

    public final ExecuteResult dispatch(String action, CordovaArgs args, CallbackContext callbackContext, boolean deferred) {
        try {
            return executeAction(action, args, callbackContext, deferred);
        } catch (Throwable err) {
            application.logError(err);
            callbackContext.error(err.getMessage());
            return ExecuteResult.SYNC;
        }
    }

    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) {
        ExecuteResult er = dispatch(action, args, callbackContext, false);

        switch(er) {
            case SYNC:
                finishIfNotFinished(callbackContext);
                break;
            case ASYNC_POOL_SYNC:
                finishIfNotFinished(callbackContext);
                // falls through
            case ASYNC_POOL:
                application.execute(new Runnable() {
                    @Override
                    public void run() {
                        runAction(PlatformPlugin.this, action, args, callbackContext, true);
                        finishCallback(PlatformPlugin.this, callbackContext);
                    }
                });
                return true;
            case UI_SYNC:
                finishIfNotFinished(callbackContext);
                // falls through
            case UI:
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runAction(PlatformPlugin.this, action, args, callbackContext, true);
                        finishCallback(PlatformPlugin.this, callbackContext);
                    }
                });
                return true;
            case ASYNC: break;
            default:
                return callbackContext.isFinished();
        }

        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        application = InjectingRef.getApplicationInstance(webView.getContext());
        application.inject(this);
    }

    public static void finishCallback(PlatformPlugin pl,  CallbackContext callbackContext) {
        pl.finishIfNotFinished(callbackContext);
    }

    public static ExecuteResult runAction(PlatformPlugin pl, String action, CordovaArgs args, CallbackContext callbackContext, boolean deferred) { return pl.dispatch(action, args, callbackContext, deferred); };
}
