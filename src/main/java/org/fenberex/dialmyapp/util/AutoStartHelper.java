/*
 * Finds a vendor screen for managing app auto-start on this device and opens it, once until the
 * stored flag is cleared. Candidate intents are built fresh on each call and kept only if the
 * package manager resolves them. The result-based request methods open the first match, through an
 * Activity or a Cordova plugin, while simpleRequestAutoStart opens every match. A lazily created
 * static SharedPreferences instance holds the once-requested flag and a counter. hasEverRequested
 * uses that counter to cap its optional analytics reports at two.
 */
package org.fenberex.dialmyapp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.resources.StringIds;

import org.apache.cordova.CordovaPlugin;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.InjectingRef;

public class AutoStartHelper {
    /**
     * Key of the boolean once-requested flag in the MANUFACTURER file; saveEverRequestedFlag sets
     * it and clearHasEverRequested removes it.
     */
    private final static String PROTECTED = "PROTECTED";
    /**
     * Used as the preferences file name, not as a key.
     */
    private final static String MANUFACTURER = "MANUFACTURER";
    private final static String TAG = "AutoStartHelper";
    /**
     * Key of the analytics counter in the same file; clearHasEverRequested does not reset it.
     */
    private final static String CHECKING_ENABLED_COUNT = "CHECKING_ENABLED_COUNT";
    /**
     * Read from the application's own preferences, not the MANUFACTURER file, to switch on the
     * analytics block in hasEverRequested.
     */
    private static final String CHECK_AUTOSTART_ENABLED = "DMA_CHECK_AUTOSTART_ENABLED";
    /**
     * Created from whichever Context arrives first and then shared by every method; each public
     * entry point that reads it fills it in when null, since any of them may be called first.
     */
    private static SharedPreferences sharedPreferences;

    public static boolean requestAutoStartWithOnResult(Activity context, int requestCode) {
        return requestAutoStartWithOnResult(context, requestCode, true);
    }

    /**
     * Opens only the first resolvable screen with startActivityForResult, so the activity's
     * onActivityResult later receives requestCode. Returns true only when a screen was started and
     * the flag saved. Returns false when nothing resolves, when a request was already made, or
     * when any step throws; a failed launch leaves the flag unset.
     */
    public static boolean requestAutoStartWithOnResult(Activity context, int requestCode, boolean showToasts) {
        try {
            // The candidate list is resolved again on the next line; hasEverRequested, with its
            // analytics side effect, runs only when something resolves.
            if (getAvailableIntents(context).size() > 0 && !hasEverRequested(context)) {
                Intent intent = getAvailableIntents(context).get(0);
                if (intent != null) {
                    if (showToasts) {
                        checkForToasts(context, intent);
                    }
                    context.startActivityForResult(intent, requestCode);
                    // Saved only after the launch call returns, so a throwing launch lets a later
                    // call try again.
                    saveEverRequestedFlag(context);
                    return true;
                }
            }
        } catch (Exception e) {
            BaseApplication.logInfo("simpleRequestAutoStart: " + e.getLocalizedMessage());
        }
        return false;
    }

    public static boolean requestAutoStartWithOnResult(CordovaPlugin plugin, int requestCode) {
        return requestAutoStartWithOnResult(plugin, requestCode, true);
    }

    /**
     * Same flow as the Activity variant, but the launch goes through the Cordova interface with
     * this plugin, so the result reaches the plugin's onActivityResult instead of the activity.
     */
    public static boolean requestAutoStartWithOnResult(CordovaPlugin plugin, int requestCode, boolean showToasts) {
        try {
            if (getAvailableIntents(plugin.cordova.getActivity()).size() > 0 && !hasEverRequested(plugin.cordova.getActivity())) {
                Intent intent = getAvailableIntents(plugin.cordova.getActivity()).get(0);
                if (intent != null) {
                    if (showToasts) {
                        checkForToasts(plugin.cordova.getActivity(), intent);
                    }
                    plugin.cordova.startActivityForResult(plugin, intent, requestCode);
                    saveEverRequestedFlag(plugin.cordova.getActivity());
                    return true;
                }
            }
        } catch (Exception e) {
            BaseApplication.logInfo("simpleRequestAutoStart: " + e.getLocalizedMessage());
        }
        return false;
    }

    public static boolean simpleRequestAutoStart(Context context) {
        return simpleRequestAutoStart(context, true, false);
    }

    /**
     * Starts every resolvable screen in list order instead of only the first, and expects no
     * result. If one launch throws, the earlier ones have already started, the flag stays unset
     * and false is returned.
     */
    public static boolean simpleRequestAutoStart(Context context, boolean showToasts, boolean addNewTaskFlag) {
        try {
            if (getAvailableIntents(context).size() > 0) {
                if (sharedPreferences == null) {
                    sharedPreferences = context.getSharedPreferences(MANUFACTURER, Context.MODE_PRIVATE);
                }
                if (!hasEverRequested(context)) {
                    for (Intent intent : getAvailableIntents(context)) {
                        if (showToasts) {
                            checkForToasts(context, intent);
                        }
                        // Needed when context is not an Activity, since starting an activity from
                        // another context requires a new task. setFlags replaces the intent's
                        // flags, which does not leak because getPowerManagerIntents builds new
                        // intents each call.
                        if (addNewTaskFlag) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                    saveEverRequestedFlag(context);
                    return true;
                }
            }
        } catch (Exception e) {
            BaseApplication.logInfo("simpleRequestAutoStart: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Matches the intent's text, which includes its component name, case-insensitively against one
     * startup-list activity name, then falls back to a manufacturer test; other devices get no
     * toast. Failures are only logged, so the launch that follows still runs.
     */
    private static void checkForToasts(Context context, Intent intent) {
        try {
            if (intent.toString().toLowerCase().contains("StartupNormalAppListActivity".toLowerCase())) {
                Toast.makeText(context, StringIds.huawei_switch_off_manage_auto, Toast.LENGTH_LONG).show();
            } else if ("oppo".equalsIgnoreCase(Build.MANUFACTURER)) {
                Toast.makeText(context, StringIds.oppo_switch_on_autolaunch_manually, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            BaseApplication.logInfo(TAG + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * Calls the checkOpNoThrow overload that takes an int op through reflection, passing this
     * app's uid and package. The callback runs synchronously on the calling thread, and any
     * reflective or invocation failure goes to onError.
     */
    private static void isAutoStartEnabled(Context context, AutoStartCallback autoStartCallback) {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method method =
                    AppOpsManager.class.
                            getDeclaredMethod(
                                    "checkOpNoThrow", int.class, int.class, String.class
                            );
            method.setAccessible(true);
            // 10008 is the MIUI auto-start app op
            int mode = (int) method.invoke(
                    appOpsManager, 10008, android.os.Process.myUid(), context.getPackageName()
            );
            // Every other mode, for example MODE_IGNORED, counts as not enabled.
            boolean value = mode == AppOpsManager.MODE_ALLOWED;
            autoStartCallback.onSuccess(value);
        } catch (Exception e) {
            BaseApplication.logInfo("isAutoStartEnabled: " + e.getLocalizedMessage());
            autoStartCallback.onError(e);
        }
    }

    /**
     * Removing the flag lets the request methods open a screen again. The analytics counter stays
     * as is, and failures are ignored silently.
     */
    public static void clearHasEverRequested(Context context) {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences(MANUFACTURER, Context.MODE_PRIVATE);
            }
            sharedPreferences.edit().remove(PROTECTED).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the stored flag, or false when it is absent or reading fails. The analytics block
     * below never changes that result, and it returns early when no application instance is found.
     */
    public static boolean hasEverRequested(Context context) {
        boolean protectedFlagValue = false;
        try {
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences(MANUFACTURER, Context.MODE_PRIVATE);
            }
            protectedFlagValue = sharedPreferences.getBoolean(PROTECTED, false);
        } catch (Exception e) {
            protectedFlagValue = false;
        }
        //this block for analytics
        try {
            BaseApplication app = InjectingRef.getApplicationInstance(context);
            if (app == null) {
                BaseApplication.logInfo("hasEverRequested: application == null");
                return protectedFlagValue;
            }
            if (app.getPreferences().getBoolean(CHECK_AUTOSTART_ENABLED,false)) {
                int numberOfAttempts = sharedPreferences.getInt(CHECKING_ENABLED_COUNT, 0);
                // Reports at most twice. A counter of 0, as on the first check, reports and moves
                // to 1. A counter of 1 reports again only once the flag is true, then moves to 2
                // and never matches again.
                if (numberOfAttempts == 0 || (numberOfAttempts == 1 && protectedFlagValue)) {
                    // The counter advances only when a candidate resolves and the isOnMiui
                    // property check passes, so other devices stay at 0 and repeat this test on
                    // every call.
                    if (isAutoStartDetected(context) && isOnMiui()) {
                        String miuiData;
                        try {
                            Class<?> c = Class.forName("android.os.SystemProperties");
                            Method get = c.getMethod("get", String.class);
                            miuiData = (String) get.invoke(c, "ro.miui.ui.version.code");
                        } catch (Exception e) {
                            // On failure the exception's class name is reported in place of the
                            // property value.
                            miuiData = e.getClass().getName();
                        }
                        // Copied into effectively final locals so the anonymous callback can
                        // capture them.
                        boolean finalProtectedFlagValue = protectedFlagValue;
                        String finalMiuiData = miuiData;
                        // isAutoStartEnabled calls back before returning, so all three events are
                        // sent before the counter is written.
                        isAutoStartEnabled(context, new AutoStartCallback() {
                            @Override
                            public void onSuccess(boolean result) {
                                sendAnalytics(context, "success", "isAutoStartEnabled", "result%3A" + result);
                                sendAnalytics(context, "success", "isOnMiui", "result%3A" + finalMiuiData);
                                sendAnalytics(context, "result", "hasEverRequested", "result%3A" + finalProtectedFlagValue);
                            }

                            @Override
                            public void onError(Exception e) {
                                sendAnalytics(context, "error", "isAutoStartEnabled", "result%3A" + e.getClass().getName());
                                sendAnalytics(context, "error", "isOnMiui", "result%3A" + "isOnMiui=" + finalMiuiData);
                                sendAnalytics(context, "result", "hasEverRequested", "result%3A" + finalProtectedFlagValue);
                            }
                        });
                        // Pre-increment stores the new count, for example 0 becomes 1.
                        sharedPreferences.edit().putInt(CHECKING_ENABLED_COUNT, ++numberOfAttempts).apply();
                    }
                }
            }
        } catch (Exception e) {
            BaseApplication.logInfo("hasEverRequested: " + e.getLocalizedMessage());
        }
        //end analytics block
        return protectedFlagValue;
    }

    /**
     * Looks up the application instance from the context again for each event.
     */
    private static void sendAnalytics(Context context, String category, String action, String result) {
        GAManager.reportEventWithDefaultId(
                InjectingRef.getApplicationInstance(context),
                TAG,
                category,
                action,
                null,
                "&cd101=" + result + "&");
    }

    /**
     * Strictly greater than N, so API level N itself gives false; this is the same test that adds
     * the startup-list entry in getPowerManagerIntents.
     */
    public static boolean isHuaweiAboveN() {
        return "Huawei".equalsIgnoreCase(Build.MANUFACTURER) &&
                Build.VERSION.SDK_INT > Build.VERSION_CODES.N;
    }

    /**
     * Reads ro.miui.ui.version.code through reflection on SystemProperties; a null or empty value
     * gives false. Passing the Class object as receiver works because get is static and the
     * receiver is ignored. Only the four reflective exceptions are caught, so others reach the
     * caller.
     */
    @SuppressLint("PrivateApi")
    private static boolean isOnMiui() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String miuiVersion = (String) get.invoke(c, "ro.miui.ui.version.code");
            return !TextUtils.isEmpty(miuiVersion);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                InvocationTargetException e) {
            BaseApplication.logInfo("isOnMiui: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * apply writes to disk asynchronously, but hasEverRequested sees the new in-memory value at
     * once.
     */
    public static void saveEverRequestedFlag(Context context) {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences(MANUFACTURER, Context.MODE_PRIVATE);
            }
            sharedPreferences.edit().putBoolean(PROTECTED, true).apply();
        } catch (Exception e) {
            BaseApplication.logInfo("saveEverRequestedFlag: " + e.getLocalizedMessage());
        }
    }

    /**
     * Resolves every candidate again on each call; nothing is cached.
     */
    public static boolean isAutoStartDetected(Context context) {
        return getAvailableIntents(context).size() > 0;
    }

    /**
     * Keeps the order of getPowerManagerIntents, so index 0, used by the result-based request
     * methods, is the first candidate that resolves. Components that do not resolve to an activity
     * on this device are dropped.
     */
    private static ArrayList<Intent> getAvailableIntents(Context context) {
        ArrayList<Intent> intentList = new ArrayList<>();
        for (Intent intent : getPowerManagerIntents(context)) {
            if (context.getPackageManager().resolveActivity(
                    intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                intentList.add(intent);
                BaseApplication.logInfo(TAG + ": found resolved intent -> " + intent.toString());
            }
        }
        return intentList;
    }

    /**
     * List order sets the priority of the result-based request methods. Five screens are always
     * listed first, then entries chosen by Build.MANUFACTURER.
     */
    private static List<Intent> getPowerManagerIntents(Context context) {
        List<Intent> intentList = new ArrayList<>();

        intentList.add(new Intent().setComponent(new ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
        )));

        intentList.add(new Intent().setComponent(new ComponentName(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
        )));

        intentList.add(new Intent().setComponent(new ComponentName(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
        )));


        intentList.add(new Intent().setComponent(new ComponentName(
                "com.samsung.android.lool",
                "com.samsung.android.sm.ui.battery.BatteryActivity"
        )));

        intentList.add(new Intent().setComponent(new ComponentName(
                "com.htc.pitroad",
                "com.htc.pitroad.landingpage.activity.LandingPageActivity"
        )));


        String manufacturer = android.os.Build.MANUFACTURER;
        if ("Honor".equalsIgnoreCase(manufacturer)) {
            intentList.add(new Intent().setComponent(new ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
            )));
        } else if ("Huawei".equalsIgnoreCase(manufacturer)) {
            // Because the tests are < N and > N, API level N itself adds neither entry for this
            // manufacturer.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intentList.add(new Intent().setComponent(new ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity"
                )));
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                intentList.add(new Intent().setComponent(new ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                )));
            }
        } else if ("Letv".equalsIgnoreCase(manufacturer)) {
            intentList.add(new Intent().setComponent(new ComponentName(
                    "com.letv.android.letvsafe",
                    "com.letv.android.letvsafe.AutobootManageActivity"
            )));
        } else if ("oppo".equalsIgnoreCase(manufacturer)) {
            intentList.add(new Intent().setComponent(new ComponentName(
                    "com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity"
            )));
            intentList.add(new Intent().setComponent(new ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            )));
            intentList.add(new Intent().setComponent(new ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"
            )));
            intentList.add(new Intent().setComponent(new ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.privacypermissionsentry.PermissionTopActivity"
            )));
        } else if ("vivo".equalsIgnoreCase(manufacturer)) {
            intentList.add(new Intent().setComponent(new ComponentName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            )));
        } else if ("asus".equalsIgnoreCase(manufacturer)) {
            intentList.add(new Intent().setComponent(new ComponentName(
                    "com.asus.mobilemanager",
                    "com.asus.mobilemanager.MainActivity"
            )));
            // Unlike the others, this entry also carries a data URI for the target screen.
            intentList.add(new Intent()
                    .setComponent(new ComponentName(
                            "com.asus.mobilemanager",
                            "com.asus.mobilemanager.entry.FunctionActivity"
                    ))
                    .setData(Uri.parse("mobilemanager://function/entry/AutoStart")));
        }
        return intentList;
    }
}
