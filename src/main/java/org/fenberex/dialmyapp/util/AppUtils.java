/*
 * Static helpers for launching activities and checking installed packages. startActivity builds an
 * Intent from JSON fields, starts it as a new task and reports the result to an optional Cordova
 * callback. isPackageInstalled asks the PackageManager for the package's application info.
 */
package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

public class AppUtils {

    /**
     * Starts the activity that launchParams describes: "action", "class", "package", "data",
     * "type" and the string "extras". The callback, when given, hears whether it started.
     */
    public static void startActivity(Context context, JSONObject launchParams, CallbackContext callbackContext) {
        // Any failure, from a non-string JSON value to no matching activity, ends in the catch, is
        // logged and reaches the callback as an error.
        try {
            Intent intent = new Intent();
            if (launchParams.has("action"))
                intent.setAction(launchParams.getString("action"));
            if (launchParams.has("class"))
                intent.setClassName(context, launchParams.getString("class"));
            if (launchParams.has("package"))
                intent.setPackage(launchParams.getString("package"));
            // Data and type are set together because setData and setType each clear the other.
            // {"type":"text/plain"} alone gives a null data URI with that type.
            if (launchParams.has("data") || launchParams.has("type"))
                intent.setDataAndType(launchParams.has("data") ? Uri.parse(launchParams.getString("data")) : null,
                        launchParams.optString("type", null));
            JSONObject extras = launchParams.optJSONObject("extras");
            if (extras != null) {
                Iterator<String> keys = extras.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each extra is put as a String value.
                    intent.putExtra(key, extras.getString(key));
                }
            }
            // NEW_TASK lets the start work from a context that is not an Activity, such as the
            // application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (callbackContext != null)
                callbackContext.success();
        } catch (Exception e) {
            BaseApplication.logError("startActivity " + launchParams + ": " + e);
            if (callbackContext != null)
                callbackContext.error(e.getMessage());
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            // Flags 0 ask for no extra info; NameNotFoundException is the answer for a package
            // that is not found.
            manager.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
