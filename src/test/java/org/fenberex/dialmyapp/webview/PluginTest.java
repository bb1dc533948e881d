/*
 * Base for the plugin tests. startWebView points the app's hosts at an unreachable port unless
 * they are already set, lets the delayed library start run, builds a WebViewActivity and picks one
 * plugin by service name. call and run pass an action and its arguments to that plugin's execute
 * as a JSON array, and Answers collects the results the plugin sends back so a test can wait for
 * each in turn. answerPermissions plays the user's side of a runtime permission request.
 * Subclasses may replace plugin to test another plugin in the same web view.
 */
package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * A plugin as a page's cordova.exec reaches it: the library starts (10 s after the application),
 * then a WebViewActivity builds its web view and plugins. Answers records what the page would get.
 */
abstract class PluginTest {
    final Application context = RuntimeEnvironment.getApplication();
    WebViewActivity web;
    /**
     * The plugin under test; call and run act on whatever is stored here.
     */
    CordovaPlugin plugin;

    void startWebView(String service) {
        // no host the code names is reached: without the stand-in, the discard port of this machine
        PreferencesHolder preferences = new PreferencesHolder(context);
        // Only hosts that are still unset get filled in, so values already in the preferences
        // stay.
        for (String host : new String[]{RestClientConfiguration.API_SERVER_HOST, RestClientConfiguration.GA_SERVER_HOST,
                RestClientConfiguration.STORAGE_SERVER_HOST})
            if (preferences.getString(host, null) == null)
                preferences.putString(host, "localhost:9");
        // Advancing the main looper by 10 s runs the delayed library start before the activity is
        // built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // setup takes the activity through create, start and resume, which builds the Cordova web
        // view and its plugins.
        web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        plugin = web.webView.getPluginManager().getPlugin(service);
    }

    /**
     * Takes the place of the page's callback: results are queued instead of being sent to
     * JavaScript, so a test can take them one at a time.
     */
    static class Answers extends CallbackContext {
        /**
         * A blocking queue lets plugins answer from other threads while the test thread polls.
         */
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        volatile boolean finished;

        Answers() {
            // The overridden sendPluginResult never passes results on, so no web view is given.
            super("Plugin1", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Once the callback is finished, further results are dropped.
            if (!finished)
                results.add(result);
            // Any result without keepCallback finishes the callback, and |= keeps it finished even
            // if a later result asks to stay open; for example, RINGING with keepCallback true
            // leaves it open, while a plain OK closes it.
            finished |= !result.getKeepCallback();
        }

        @Override
        public boolean isFinished() {
            return finished;
        }

        PluginResult next(PluginResult.Status status) throws InterruptedException {
            // Waits up to 5 s; if no answer arrives by then, the test fails with "no answer".
            PluginResult result = results.poll(5, TimeUnit.SECONDS);
            assertNotNull("no answer", result);
            // getStatus is the status's ordinal, so the ordinal is compared, with the message
            // shown on a mismatch.
            assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
            return result;
        }

        /** A success's text. */
        String ok() throws InterruptedException {
            // getStrMessage gives a string result as it is, without JSON quoting.
            return next(PluginResult.Status.OK).getStrMessage();
        }

        JSONObject json() throws Exception {
            // getMessage gives the result's JSON text, which is parsed here as an object.
            return new JSONObject(next(PluginResult.Status.OK).getMessage());
        }

        String error() throws InterruptedException {
            return next(PluginResult.Status.ERROR).getMessage();
        }
    }

    /** Runs the action; false when Cordova would answer INVALID_ACTION. */
    boolean run(Answers answers, String action, Object... args) throws Exception {
        // The arguments become one JSON array, in order, passed as raw text to Cordova's execute,
        // which parses it before the plugin sees it.
        return plugin.execute(action, new JSONArray(args).toString(), answers);
    }

    Answers call(String action, Object... args) throws Exception {
        Answers answers = new Answers();
        // The action name is the failure message if the plugin does not accept the action.
        assertTrue(action, run(answers, action, args));
        return answers;
    }

    /** The user answers the permission dialog the plugin asked for. */
    void answerPermissions(int requestCode, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(web).getLastRequestedPermission();
        // The request code ties the dialog to the plugin that asked for it.
        assertEquals(requestCode, request.requestCode);
        if (grant)
            shadowOf(context).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The permission request appears as an activity started for result, and answering it with
        // the permission names and grant codes delivers the result to the web view activity.
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
}
