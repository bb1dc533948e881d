/*
 * Bridges the web layer of the app to native profile, message, preference and permission services
 * through Cordova actions dispatched by name in executeAction. A "subscribe" call stores a
 * callback, and MessageEventListener and ProfilesListener then push JSON events through sendEvent
 * whenever the message manager or profile manager reports a change. Both listeners are registered
 * in initialize and removed in onDestroy, so the injected managers must be set before initialize
 * runs. Actions that open a settings screen or a permission prompt keep their callback in
 * callbackContext and answer it later from onActivityResult or the permission result handlers,
 * matched by request code. Preference actions read and write JSON strings or typed values through
 * PreferencesHolder.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import dialer.AbstractCallReceiver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import visitor.VisitorInfoProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.AutoStartHelper;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.ProfileLauncher;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.fenberex.dialmyapp.util.SimUtil;
import org.fenberex.dialmyapp.util.XiaomiUtils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

import app.resources.FeatureFlags;
import app.company.CallInfo;
import app.company.CompanyProfile;

public class ProfilePlugin extends SubscribePlugin {
    /**
     * The managers are never assigned in this class; initialize already dereferences
     * messageManager and preferenceProfileManager.
     */
    public UserDataManager userDataManager;
    public CompanyProfileManager profileManager;
    public MessageManager messageManager;
    public CompanyProfileManager preferenceProfileManager;
    public MessageEventListener messageListener = new MessageEventListener();
    public CompanyProfileManager.ProfileListener profilesListener = new ProfilesListener();

    /**
     * Set from the first argument of "subscribe"; appendProfiles adds a "loaded" entry only while
     * this is non-empty.
     */
    public String selectedProfile = null;
    /**
     * Shared by every action whose name starts with "ask" or "request", so a later such call
     * replaces the stored callback before an earlier result arrives.
     */
    public CallbackContext callbackContext;

    /**
     * Falls back to "{}" when the key is absent, and returns an empty object when the stored text
     * is not valid JSON, so callers never get null.
     */
    public static JSONObject readPrefsObject(Context context, String key) {
        CompanyProfileManager manager = InjectingRef.getManager(context.getApplicationContext())
                .get(CompanyProfileManager.class);
        JSONObject prefs = new JSONObject();
        try {
            prefs = new JSONObject(manager.getPreferencesHolder().getString(key, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return prefs;
    }

    /**
     * Stores the object as its JSON text under the key; readPrefsObject parses it back.
     */
    public static void writePrefsObject(Context context, String key, JSONObject prefs) {
        InjectingRef.getManager(context.getApplicationContext()).get(CompanyProfileManager.class)
                .getPreferencesHolder().putString(key, prefs.toString());
    }

    /**
     * Each callback builds one event object whose "event" field names the change and sends it only
     * after a subscriber exists; the JSONException catch cannot lose the event, since the object
     * is sent even if a put fails.
     */
    public class MessageEventListener extends MessageManager.MessageListener {
        @Override
        public void onProfileUpdated(String profile) {
            if (subscribeCallback != null) {
                JSONObject event = new JSONObject();
                try {
                    event.put("event", "onreadall");
                    event.put("profile", profile);
                } catch (JSONException ignore) {
                }
                sendEvent(event);
            }
        }

        @Override
        public void onMessageReceived(JSONObject message) {
            if (subscribeCallback != null) {
                JSONObject event = new JSONObject();
                try {
                    event.put("event", "onmessagereceived");
                    event.put("message", message);
                } catch (JSONException ignore) {
                }
                sendEvent(event);
            }
        }

        @Override
        public void onMessageRemoved(String profile, int id) {
            if (subscribeCallback != null) {
                JSONObject event = new JSONObject();
                try {
                    event.put("event", "onmessageremoved");
                    event.put("profile", profile);
                    event.put("id", id);
                } catch (JSONException ignore) {
                }
                sendEvent(event);
            }
        }

        @Override
        public void onUnreadStateChanged(String profile, int id, boolean unread){
            if (subscribeCallback != null) {
                JSONObject event = new JSONObject();
                try {
                    event.put("event", "readunreadchanged");
                    event.put("profile", profile);
                    event.put("id", id);
                    event.put("unread", unread);
                } catch (JSONException ignore) {
                }
                sendEvent(event);
            }
        }

        @Override
        public void onProfileCleared(String profile) {
            if (subscribeCallback != null) {
                JSONObject event = new JSONObject();
                try {
                    event.put("event", "onremoveall");
                    event.put("profile", profile);
                } catch (JSONException ignore) {
                }
                sendEvent(event);
            }
        }
    }

    /**
     * Actions that return ASYNC_POOL when deferred is false do their work only on a later call
     * with deferred true. Actions that call the callback synchronously without returning reach the
     * final return of WRONG after success has already been sent.
     */
    @Override
    public ExecuteResult executeAction(final String action, final CordovaArgs args, final CallbackContext callback, final boolean deferred) throws JSONException {
        if (action.startsWith("ask") || action.startsWith("request"))
            callbackContext = callback;

        if ("subscribe".equals(action)) {
            subscribeCallback = callback;

            // Runs on a new thread so that collecting visitor info and profile JSON does not block
            // the call; a JSONException part way still sends the partly filled event.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    JSONObject event = new JSONObject();
                    try {
                        selectedProfile = args.optString(0);
                        event.put("event", "onsubscribed");
                        event.put("user", new VisitorInfoProvider(cordova.getActivity()).getUserInfo(true));
                        appendProfiles(event);
                    } catch (JSONException ignore) {
                    }
                    sendEvent(event);
                }
            }).start();
            return ExecuteResult.ASYNC;
        } else if ("getByName".equals(action)) {
            String profile = args.optString(0);
            // Returns an empty object rather than an error when no profile has that name.
            final CompanyProfile pe = profileManager.findProfileEntry(profile);
            if (pe != null)
                callback.success(messageManager.attachMessages(copyJsonObject(pe.getJson()), pe.getName()));
            else
                callback.success(new JSONObject());
        } else if ("getByPhone".equals(action)) {
            String phone = args.optString(0);
            CallInfo info = profileManager.fetchProfile(phone);
            if (info != null){
                callback.success(messageManager.attachMessages(copyJsonObject(info.profile.getJson()), info.profile.getName()));
            }
            else
                callback.success(new JSONObject());
        } else if ("removeMessage".equals(action)) {
            if (!deferred) {
                return ExecuteResult.ASYNC_POOL;
            }
            String profile = args.optString(0);
            int id = args.optInt(1);
            messageManager.removeProfileMessage(profile, id);
            callback.success();
        } else if ("removeAllMessages".equals(action)) {
            if (!deferred) {
                return ExecuteResult.ASYNC_POOL;
            }
            String profile = args.optString(0);
            messageManager.clearProfileMessages(profile);
            callback.success();
        } else if ("readUnreadMessage".equals(action)) {
            if (!deferred) {
                return ExecuteResult.ASYNC_POOL;
            }
            String profile = args.optString(0);
            int id = args.optInt(1);
            boolean unread = args.optBoolean(2);
            messageManager.updateProfileUnread(profile, id, unread);
            callback.success();
        } else if ("postChat".equals(action)) {
            if (!deferred) {
                return ExecuteResult.ASYNC_POOL;
            }
            String profile = args.optString(0);
            String message = args.optString(1);
            String href = args.optString(2);
            messageManager.addLocalMessage(profile, message, href);
            callback.success();
        } else if ("readAll".equals(action)) {
            if (!deferred) {
                return ExecuteResult.ASYNC_POOL;
            }
            String profile = args.optString(0);
            messageManager.markProfileMessagesRead(profile);
            callback.success();
        } else if ("getPrefs".equals(action)) {
            if (!deferred) {
                return ExecuteResult.ASYNC_POOL;
            }
            String key = args.optString(0);
            JSONObject result = new JSONObject(readPrefs(key));
            callback.success(result);
        } else if ("setPrefs".equals(action)) {
            if (!deferred) {
                return ExecuteResult.ASYNC_POOL;
            }
            String key = args.optString(0);
            // "DMA Start" is merged rather than replaced: with stored {"a":1,"lang":"en"} and
            // update {"lang":"fr"}, the result is {"a":1,"lang":"fr"}, and setLanguage("fr") then
            // runs after the callback has already succeeded.
            if ("DMA Start".equalsIgnoreCase(key)) {
                JSONObject update = args.optJSONObject(1);
                JSONObject preferences = new JSONObject(readPrefs("DMA Start"));
                Iterator<String> it = update.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    // putOpt skips keys whose value is Java null, so such a key keeps its stored
                    // value.
                    preferences.putOpt(k, update.get(k));
                }

                preferenceProfileManager.getPreferencesHolder().putString(key, preferences.toString());
                callback.success();

                if(!TextUtils.isEmpty(update.optString("lang"))) {
                    setLanguage(update.optString("lang"));
                }
            } else {
                // Any other key is overwritten as a whole, and the user data manager's saved data
                // is cleared after each write.
                JSONObject value = args.optJSONObject(1);
                preferenceProfileManager.getPreferencesHolder().putString(key, value.toString());
                userDataManager.clearSavedData();
                callback.success();
            }
        } else if ("getPrefsInFile".equals(action)) {
            if (!deferred) {
                return ExecuteResult.ASYNC_POOL;
            }
            String result = readPrefsInFile(args.optString(0), args.optString(1), args.optString(2));
            callback.success(result);
        }else if ("setPrefsInFile".equals(action)) {
            if (!deferred) {
                return ExecuteResult.ASYNC_POOL;
            }
            writePrefsInFile(args.optString(0), args.optString(1), args.opt(2), args.optString(3));
            callback.success();
        } else if ("hasAndroidPermissionInterception".equals(action)) {
            List<String> hasPermissions = PermissionUtils.permissionsFromManifest(application);
            // Answers "true" only when the manifest declares all three call-interception
            // permissions.
            if (!hasPermissions.contains(Manifest.permission.PROCESS_OUTGOING_CALLS) || !hasPermissions.contains(Manifest.permission.ANSWER_PHONE_CALLS) || !hasPermissions.contains(Manifest.permission.READ_CALL_LOG)) {
                callback.success("false");
            } else {
                callback.success("true");
            }
            return ExecuteResult.SYNC;
        } else if ("setDMASendPrivateInfo".equals(action)) {
            RequestSendPrivateInfoHelper.setSendPrivateInfoValue(application, true);
            return ExecuteResult.SYNC;
        } else if ("requestInterceptionPermissions".equals(action)) {
            // Request code 123 is matched in both permission result handlers; "ok" is sent
            // immediately only when checkAllPermissions returns true.
            if (PermissionUtils.checkAllPermissions(this, 123))
                callback.success("ok");
            return ExecuteResult.ASYNC;
        } else if ("needToAskOverlayPermission".equals(action)) {
            // The prompt is needed only on Android 10 and later when overlays are not yet allowed;
            // below Android 10 the answer is always "false".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(cordova.getActivity())) {
                callback.success("true");
            } else {
                callback.success("false");
            }
            return ExecuteResult.SYNC;
        } else if ("checkIfOverlayPermissionGranted".equals(action)) {
            if (!Settings.canDrawOverlays(cordova.getActivity())) {
                callback.success("false");
            } else {
                callback.success("true");
            }
            return ExecuteResult.SYNC;
        } else if ("askOverlayPermission".equals(action)) {
            Intent overlayIntent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + cordova.getActivity().getPackageName())
            );
            // Request code 456 is answered in onActivityResult with "ok" whatever the user chose,
            // so the grant must be re-checked with checkIfOverlayPermissionGranted.
            cordova.startActivityForResult(this, overlayIntent, 456);
            return ExecuteResult.ASYNC;
        } else if ("needToRequestAutoStart".equals(action)) {
            // "true" only when auto-start handling is detected and has never been requested
            // before.
            if (AutoStartHelper.isAutoStartDetected(application) && !AutoStartHelper.hasEverRequested(application)) {
                callback.success("true");
            } else {
                callback.success("false");
            }
            return ExecuteResult.SYNC;
        } else if ("requestAutoStart".equals(action)) {
            AutoStartHelper.requestAutoStartWithOnResult(this, 789, false);
            return ExecuteResult.ASYNC;
        } else if ("needToRequestXiaomiPermission".equals(action)) {
            XiaomiUtils utils = XiaomiUtils.newInstance(application);
            if (utils != null && !XiaomiUtils.hasEverRequestedManually(application)) {
                callback.success("true");
            } else {
                callback.success("false");
            }
            return ExecuteResult.SYNC;
        } else if ("requestXiaomiPermission".equals(action)) {
            XiaomiUtils utils = XiaomiUtils.newInstance(application);
            if (utils != null) {
                utils.queryXiaomiOtherPermissions(application, true);
            }
            return ExecuteResult.SYNC;
        } else if ("checkCanUseFsi".equals(action)) {
            NotificationManager nManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            // Full-screen intents need no grant before Android 14, so older versions always answer
            // "true".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nManager.canUseFullScreenIntent()){
                callback.success("true");
            } else {
                callback.success("false");
            }
            return ExecuteResult.SYNC;
        } else if ("askUseFsi".equals(action)) {
            // Below Android 14 nothing needs asking and the callback succeeds at once; otherwise
            // request code 41 is answered from onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                Intent overlayIntent = new Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + cordova.getActivity().getPackageName())
                );
                cordova.startActivityForResult(this, overlayIntent, 41);
            } else {
                callback.success("ok");
            }
            return ExecuteResult.ASYNC;
        } else if ("getMiTelcelId".equals(action)){
            if (!deferred) {
                return ExecuteResult.ASYNC_POOL;
            }
            callback.success("");
        } else if ("clearOutgoingCallCounters".equals(action)){
            AbstractCallReceiver.resetSameCallCounters(application);
            return ExecuteResult.SYNC;
        } else if ("startSmsRetriever".equals(action)) {
            try {
                try {
                    // The receiver class is loaded by name at run time, and invoke with a null
                    // target calls its static startSMSRetriever. The result arrives later through
                    // retrieverCallback, which is why ASYNC is returned.
                    Class<?> smsRetrieverClass = Class.forName("org.fenberex.dialmyapp.sms.DMASMSBroadcastReceiver");
                    Method method = smsRetrieverClass.getDeclaredMethod("startSMSRetriever", Context.class, ITypedCallback.class);
                    ITypedCallback<String> retrieverCallback = new ITypedCallback<String>() {

                        @Override
                        public void onSucceed(String message) {
                            try {
                                BaseApplication.logInfo("Retrieve sms message:" + message);
                                // Errors from answering the callback are swallowed, so a failed
                                // delivery cannot throw back into the retriever.
                                callback.success(message);
                            } catch (Throwable ignore) {
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            BaseApplication.logInfo("Error in SMSRetriever:" + message);
                            callback.error(code);
                        }
                    };
                    method.invoke(null, application, retrieverCallback);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    callback.error(e.toString());
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    callback.error(e.toString());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    callback.error(e.toString());
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    callback.error(e.toString());
                }
            } catch (Throwable e) {
                e.printStackTrace();
                callback.error(e.toString());
            }
            return ExecuteResult.ASYNC;  // is async!
        } else if("onSkipClick".equals(action)){
            if (!deferred) {
                return ExecuteResult.ASYNC_POOL;
            }

            String profile = args.optString(0);
            ProfileLauncher.saveSkipEventTime(application, profile);
            callback.success();
        } else if ("getIccId".equals(action)) {
            if (!deferred) {
                return ExecuteResult.ASYNC_POOL;
            }
            callback.success(SimUtil.getIccId(application));
        }

        return ExecuteResult.WRONG;
    }

    /**
     * Makes a shallow copy: top-level keys are new entries, but nested objects and arrays are the
     * same instances as in src. A null src gives an empty object.
     */
    public final JSONObject copyJsonObject(JSONObject src) throws JSONException {
        JSONObject d = new JSONObject();
        if (src != null) {
            Iterator<String> keys = src.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                d.put(key, src.opt(key));
            }
        }
        return d;
    }

    /**
     * Rebuilds the full profile list on every change; the visibleProfiles set passed in is not
     * used.
     */
    public class ProfilesListener implements CompanyProfileManager.ProfileListener {
        @Override
        public void onProfilesChanged(HashSet visibleProfiles) {
            if (subscribeCallback != null) {
                JSONObject event = new JSONObject();
                try {
                    event.put("event", "profilesupdated");
                    appendProfiles(event);
                } catch (JSONException ignore) {
                }
                sendEvent(event);
            }
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        messageManager.addListener(messageListener);
        preferenceProfileManager.addListener(profilesListener);
    }

    public final String readPrefsInFile(String preferencesName, String key, String type){

        // With the feature flag on, every named file is redirected to the library preferences
        // file.
        if(FeatureFlags.USE_LIBRARY_PREFS) {
            preferencesName = PreferencesHolder.LIBRARY_PREFS_NAME;
        }
        PreferencesHolder pref = new PreferencesHolder(application.getSharedPreferences(preferencesName, Context.MODE_PRIVATE));
        // Numeric and Boolean reads fall back to 0 or false when the key is missing; an unknown
        // type name, including the empty string sent for a missing argument, reads a String.
        switch(type) {
            case "String": return pref.getString(key);
            case "Int": return Integer.toString(pref.getInt(key, 0));
            case "Long": return Long.toString(pref.getLong(key, 0L));
            case "Float": return Float.toString(pref.getFloat(key, 0F));
            case "Boolean": return Boolean.toString(pref.getBoolean(key, false));
            default: return pref.getString(key);
        }
    }

    public final String readPrefs(String key) {
        return preferenceProfileManager.getPreferencesHolder().getString(key, "{}");
    }

    /**
     * Throws JSONException if the stored prefs of the selected profile are not valid JSON, which
     * leaves the event without "loaded" and "profiles".
     */
    public final void appendProfiles(JSONObject event) throws JSONException {
        if(!TextUtils.isEmpty(selectedProfile)) {
            final CompanyProfile pe = profileManager.findProfileEntry(selectedProfile);
            if(pe != null) {
                JSONObject d = pe.getJson();
                JSONObject loaded = messageManager.attachMessages(copyJsonObject(d), pe.getName());
                loaded.put("logo", pe.getLogo());
                loaded.put("prefs", new JSONObject(readPrefs(pe.getName())));
                event.put("loaded", loaded);
            }
        }

        JSONArray profiles = new JSONArray();
        // Each entry carries only name, logo, search title and unread count; full profile JSON is
        // sent only for the selected profile under "loaded".
        for (CompanyProfile profile : profileManager.getProfiles()) {
            JSONObject p = new JSONObject();
            p.put("profile", profile.getName());
            p.put("logo", profile.getLogo());
            p.put("search-title", profile.getSearchTitle());
            p = messageManager.attachUnreadCount(p, profile.getName());
            profiles.put(p);
        }
        event.put("profiles", profiles);
    }

    public void setLanguage(String lang){
        // Does nothing when the language already matches the default locale; otherwise it updates
        // the activity resources and saves the code under "dma_language".
        Locale locale = new Locale(lang);
        if (!Locale.getDefault().equals(locale)){
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            cordova.getActivity().getBaseContext().getResources().updateConfiguration(config,
                    cordova.getActivity().getBaseContext().getResources().getDisplayMetrics());
            application.getPreferences().putString("dma_language", lang);
        }
    }

    public final void writePrefsInFile(String preferencesName, String key, Object value, String type) {

        if(FeatureFlags.USE_LIBRARY_PREFS) {
            preferencesName = PreferencesHolder.LIBRARY_PREFS_NAME;
        }
        PreferencesHolder pref = new PreferencesHolder(application.getSharedPreferences(preferencesName, Context.MODE_PRIVATE));

        // The value comes straight from the JSON arguments: "Int" and "Boolean" casts need an
        // Integer or Boolean, while "Long" and "Float" accept any Number, so 3 is stored as 3L or
        // 3.0f.
        switch(type) {
            case "String":
                pref.putString(key, (String)value);
                break;
            case "Int":
                pref.putInt(key, (int)value);
                break;
            case "Long":
                pref.putLong(key, ((Number) value).longValue());
                break;
            case "Float":
                pref.setFloat(key, ((Number) value).floatValue());
                break;
            case "Boolean":
                pref.putBoolean(key, (boolean)value);
                break;
            default:
                pref.putString(key, (String)value);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is ignored; these request codes only signal that the user came back from
        // the settings screen.
        if (requestCode == 41 || requestCode == 456 || requestCode == 789) {
            callbackContext.success("ok");
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        // Removing both listeners stops events from reaching the subscriber once the plugin is
        // gone.
        preferenceProfileManager.removeListener(profilesListener);
        messageManager.removeListener(messageListener);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Both this method and onRequestPermissionsResult answer code 123 with "ok" without
        // looking at grantResults.
        super.onRequestPermissionResult(requestCode, permissions, grantResults);

        if (requestCode == 123) {
            callbackContext.success("ok");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException{
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123){
            callbackContext.success("ok");
        }
    }
}
