/*
 * Replaces two of Cordova's chrome-client behaviours for the page's JavaScript. Alert and confirm
 * calls become native dialogs titled with appName, built on the stored context. Each dialog
 * answers the JsResult that WebView handed in. Console messages go to BaseApplication's info log
 * together with their source and line. Other callbacks are left to SystemWebChromeClient.
 */
package app.resources;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Cordova's chrome client with the page's JavaScript alerts and confirms titled with the app name,
 * and the page's console written to the log as "WebConsole:" lines.
 */
public class AppWebChromeClient extends SystemWebChromeClient {
    public final Context context;
    public final String appName;

    /**
     * Only the engine reaches the superclass; context and appName are kept for the dialogs.
     */
    public AppWebChromeClient(Context context, String appName, CordovaPreferences preferences, SystemWebViewEngine engine) {
        super(engine);
        this.context = context;
        this.appName = appName;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The dialog cannot be cancelled, so it closes only through its button, and that button
        // always confirms the JsResult. The page's script waits on that answer.
        new AlertDialog.Builder(context)
                .setTitle(appName)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .show();
        // Returning true tells WebView that this client shows the dialog and will answer the
        // result, so WebView shows no dialog of its own.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // OK confirms and Cancel cancels. The page's confirm() gets true or false from these, and
        // a non-cancelable dialog leaves no third way out.
        new AlertDialog.Builder(context)
                .setTitle(appName)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .show();
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        BaseApplication.logInfo("WebConsole: " + consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
        // Returning true marks the message as handled here, so it is logged only through this
        // line.
        return true;
    }
}
