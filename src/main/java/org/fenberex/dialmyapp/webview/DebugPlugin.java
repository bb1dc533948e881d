/*
 * Handles debug and maintenance actions sent from the web view, such as clearing profiles and
 * caches, switching between draft and published profiles, collecting and streaming logs, and
 * reading or writing a few preferences. Each action name is matched in executeAction, which
 * delegates to helpers that share the application, its preferences and managers looked up through
 * InjectingRef. Log streaming keeps the caller's callback id in a field, so later log lines reach
 * the same JavaScript callback until unsubscribed. Several resets end by restarting the
 * application, so those steps run before the restart.
 */
package org.fenberex.dialmyapp.webview;

import android.content.Intent;
import android.net.Uri;

import net.HttpRequest;
import net.HttpMethod;

import device.DeviceIdProvider;
import parser.JsonResponseHandler;

import app.company.CompanyProfile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.FileUtils;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.dialmyapp.util.UrlCacheManager;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.ZipCacheManager;

public class DebugPlugin extends PlatformPlugin {
    public CompanyProfileManager companyProfileManager;
    public UserDataManager userDataManager;
    public PhoneUtils phoneUtils;
    public PhoneManager phoneManager;

    /**
     * Obtained once in the constructor from the inherited application and used by sendForgetMe for
     * its synchronous POST.
     */
    public NetConnection netConnection;
    /**
     * Callback id of the last subscribeToLogs call; a new subscription overwrites it, so only the
     * latest subscriber receives log lines.
     */
    public String callbackId;

    public DebugPlugin() {
        netConnection = NetConnection.getInstance(application);
    }

    public interface DebugState {
    }

    public DebugState getDebugState() {

        return null;
    }

    @Override
    public ExecuteResult executeAction(String action, CordovaArgs args, final CallbackContext callbackContext, boolean deferred) throws JSONException {
        // Order matters: the forget-me request and cache reset finish before success is reported,
        // and the application restart comes last, after runAndReport has called removeContacts.
        if ("clearProfiles".equals(action)) {
            sendForgetMe();
            reinitCaches(false);
            callbackContext.success();
            companyProfileManager.setFirstLaunch(false);
            runAndReport(callbackContext);
            AppAwareActivity.restartApplication(application);
        } else if ("updateProfiles".equals(action)) {
            // Only the profiles array, which holds the name of each currently loaded profile,
            // reaches updateProfilesWithFlags.
            JSONObject json = new JSONObject();
            json.put("cmd", "update");
            JSONArray profiles = new JSONArray();
            for (CompanyProfile profile : companyProfileManager.getProfiles()) {
                profiles.put(profile.getName());
            }
            json.put("profiles", profiles);

            companyProfileManager.updateProfilesWithFlags(profiles, true, true, false);

            callbackContext.success();
        } else if ("removeProfile".equals(action)) {
            String id = args.optString(0);
            companyProfileManager.removeProfile(id);
        } else if ("clearApplicationData".equals(action)) {
            clearApplicationData();
            callbackContext.success();
        } else if ("startCollectingLogs".equals(action)) {
            BaseApplication.enableFileLogging(application, 1000000L);
        } else if ("endCollectingLogs".equals(action)) {

            finishLogCollection();
        } else if ("subscribeToLogs".equals(action)) {
            callbackId = callbackContext.getCallbackId();

            // Each log line that BaseApplication delivers to onSucceed is forwarded as an OK
            // result with keepCallback set, so the JavaScript side can receive many results on one
            // callback id.
            BaseApplication.setLogsCallback(new ITypedCallback() {
                public void sendLogLine(String line) {
                    // Lines that start with "WebConsole:" are dropped; a null line is still sent.
                    if (line != null && line.startsWith("WebConsole:")) {
                        // console messages are not forwarded
                    } else {
                        PluginResult result = new PluginResult(PluginResult.Status.OK, line);
                        result.setKeepCallback(true);
                        webView.sendPluginResult(result, callbackId);
                    }
                }

                @Override
                public void onSucceed(Object o) {
                    sendLogLine((String) o);
                }
            });
            // ASYNC is returned here, whereas other branches fall through to WRONG, because
            // results keep arriving after this call returns.
            return ExecuteResult.ASYNC;
        } else if ("unsubscribeFromLogs".equals(action)) {
            BaseApplication.removeLogsCallback();
            return ExecuteResult.SYNC;
        } else if ("setISOCountryDebug".equals(action)) {
            String country = args.optString(0);
            phoneUtils.setIsoCountry(country);
            callbackContext.success();
        } else if ("getISOCountryDebug".equals(action)) {
            callbackContext.success(phoneUtils.getIsoCountry());
        } else if ("uninstall".equals(action)) {
            // Runs on the UI thread; in test builds getDebugState is called instead of launching
            // the uninstall screen.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Uri packageURI = Uri.parse("package:lucy.me");
                    Intent uninstallIntent =
                            new Intent(Intent.ACTION_DELETE, packageURI);
                    uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (BaseApplication.IS_TEST) {
                        getDebugState();
                    } else {
                        application.startActivity(uninstallIntent);
                    }
                }
            });
            callbackContext.success();
        } else if ("forgetMe".equals(action)) {
            sendForgetMe();
            callbackContext.success();
        } else if ("removeDialMyAppContacts".equals(action)) {
            runAndReport(callbackContext);
        } else if ("sendPhoneUpdate".equals(action)) {
            userDataManager.reportIfForced(true);
            callbackContext.success();
        } else if ("sendWellknownUpdate".equals(action)) {
            InjectingRef.getManager(application).get(WellknownManager.class).reportIfForced(true);
            callbackContext.success();
        } else if ("sendConfigDataManagerUpdate".equals(action)) {
            InjectingRef.getManager(application).get(ConfigurationDataManager.class).reportIfForced(true);
            callbackContext.success();
        } else if ("useDraftProfiles".equals(action)) {
            // The argument is inverted to get reset, so passing true keeps caches and preferences,
            // while false or a missing argument (optBoolean gives false) clears them first.
            switchProfiles(true, !args.optBoolean(0));
            callbackContext.success();
        } else if ("usePublishedProfiles".equals(action)) {
            switchProfiles(false, !args.optBoolean(0));
            callbackContext.success();
        } else if ("getProfileVersionToUsePref".equals(action)) {
            // Replies with the text "true" or "false", defaulting to "false" when the preference
            // was never set.
            callbackContext.success(Boolean.valueOf(application.getPreferences().getBoolean("USE_DRAFT_PROFILES", false)).toString());
        } else if ("getCurrentDialerPackageNames".equals(action)) {
            callbackContext.success(phoneUtils.dialerPackageNames.toString());
        } else if ("getShowDialerPackagePref".equals(action)) {
            callbackContext.success(Boolean.valueOf(application.getPreferences().getBoolean("SHOW_DIALER_PACKAGE", false)).toString());
        } else if ("setShowDialerPackagePrefShow".equals(action)) {
            application.getPreferences().putBoolean("SHOW_DIALER_PACKAGE", true);
            callbackContext.success();
        } else if ("setShowDialerPackagePrefHide".equals(action)) {
            application.getPreferences().putBoolean("SHOW_DIALER_PACKAGE", false);
            callbackContext.success();
        } else if ("closeApplication".equals(action)) {
            boolean closeTop = args.optBoolean(0);
            AppAwareActivity.closeApplication(application, closeTop);
        } else if ("setUserPhoneNumber".equals(action)) {
            String customPhoneNumberToSet = args.optString(0);
            BaseApplication.i("customPhoneNumber set=" + customPhoneNumberToSet);
            phoneManager.phoneNumberDetectionManager.setPhoneNumber(customPhoneNumberToSet);
            callbackContext.success();
        } else if ("onBackPressedTop".equals(action)) {
            AppAwareActivity.onBackPressedTop(application);
        } else if ("clearCaches".equals(action)) {
            refreshCompanyProfile();
        } else if ("getPushServicesProvider".equals(action)) {
            callbackContext.success("gms");
        } else if ("getBuildConfig".equals(action)) {
            String key = args.optString(0);
            // The build config value for the given key is returned to JavaScript as its toString
            // text.
            Object v = Utils.getBuildConfigValue(application, key);
            callbackContext.success(v.toString());
        }

        return ExecuteResult.WRONG;
    }

    /**
     * The draft flag is written after any clear of the preferences, so the reset does not wipe the
     * choice just made.
     */
    public final void switchProfiles(boolean draft, boolean reset) {
        companyProfileManager.clearCaches();
        if (reset) {
            reinitCaches(false);
            application.getPreferences().clear();
        }
        application.getPreferences().putBoolean("USE_DRAFT_PROFILES", draft);
    }

    public void clearApplicationData() {
        reinitCaches(true);
    }

    /**
     * Clears the application's files, then reinitialises the prefetch cache under "prefetched",
     * the zip cache under "zips" and the well-known data; the application restarts only when
     * unpackAssets is true.
     */
    public void reinitCaches(boolean unpackAssets) {
        FileUtils.clearApplicationData(application);
        UrlCacheManager zm = InjectingRef.getManager(application).get(ZipCacheManager.class);
        InjectingRef.getManager(application).get(PrefetchManager.class).reInit(application, "prefetched");
        zm.reInit(application, "zips");
        InjectingRef.getManager(application).get(WellknownManager.class).reinitialize();
        if (unpackAssets) {
            AppAwareActivity.restartApplication(application);
        }
    }

    public final void refreshCompanyProfile() {
        companyProfileManager.clearCaches();
    }

    /**
     * Builds {"action":"forgetMe","data":{"imei":…,"serial":…}} and posts it to "/phone.debug"
     * with the immediate flag, blocking the calling thread until executeSync returns; a
     * JSONException while building is ignored, and the request is sent with whatever was put so
     * far.
     */
    public void sendForgetMe() {
        String imei = DeviceIdProvider.getImei(application);
        String serial = DeviceIdProvider.getSerial(application);
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.put("imei", imei);
            data.put("serial", serial);

            request.put("action", "forgetMe");
            request.put("data", data);
        } catch (JSONException e) {
            //ignore
        }
        HttpRequest httpRequest = new HttpRequest(HttpMethod.POST, "/phone.debug");
        httpRequest.setBody(request.toString());
        httpRequest.setResponseHandler(new JsonResponseHandler());
        httpRequest.setImmediate(true);

        netConnection.executeSync(httpRequest);
    }

    /**
     * Any Throwable from removeContacts becomes an error result carrying its message, or its class
     * name when the message is null, so the JavaScript callback always gets an answer.
     */
    public final void runAndReport(CallbackContext callbackContext) {
        try {
            removeContacts();
            callbackContext.success();
        } catch (Throwable e) {
            callbackContext.error(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        }
    }

    public void removeContacts() {

    }

    /**
     * The collected logs are sent over HTTP first, and only after that is file logging switched
     * off.
     */
    public final void finishLogCollection() {
        BaseApplication.sendLogsThroughHttp(application);
        BaseApplication.disableFileLogging(application);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Request code 11 ends log collection the same way endCollectingLogs does; the base class
        // still handles every result afterwards.
        if (requestCode == 11) {
            finishLogCollection();
        }
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
