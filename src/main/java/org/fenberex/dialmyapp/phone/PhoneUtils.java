package org.fenberex.dialmyapp.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.session.MediaController;
import android.content.pm.ResolveInfo;
import android.media.session.MediaSessionManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkRequest;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.AppAware;
import org.fenberex.dialmyapp.app.ProcessPushDataWorker;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.services.NotificationReceiverService;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Telephony helpers: the country of the SIM, push commands for the library, properties handed
 * over with a profile, and rejecting a call without the telecom permission.
 */
public class PhoneUtils extends AppAware {
    /**
     * The country set for debugging, taken instead of the SIM's and the network's.
     */
    public static final String DEBUG_ISO_COUNTRY = "DMA_DEBUG_ISO_COUNTRY";

    /**
     * The packages of the apps that dial numbers (ACTION_DIAL).
     */
    public final Set<String> dialerPackageNames = new TreeSet<String>();

    public PhoneUtils(Context context) {
        super(context, "PhoneUtils");
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0)) {
            dialerPackageNames.add(info.activityInfo.packageName);
        }
    }

    /**
     * ISO 3166 code of the SIM's country (with fromNetwork, of the network's first), upper case as
     * libphonenumber wants it; "" when neither is known. A country set for debugging wins.
     */
    public String getCountryCode(boolean fromNetwork) {
        final String debugIso = application.getPreferences().getString(DEBUG_ISO_COUNTRY, "");
        if (!TextUtils.isEmpty(debugIso)) {
            return debugIso.toUpperCase(Locale.US);
        }
        final TelephonyManager telephonyManager = application.getTelephonyManager();
        final String sim = telephonyManager.getSimCountryIso();
        final String network = telephonyManager.getNetworkCountryIso();
        final String iso = fromNetwork
                ? (TextUtils.isEmpty(network) ? sim : network)
                : (TextUtils.isEmpty(sim) ? network : sim);
        return iso == null ? "" : iso.toUpperCase(Locale.US);
    }

    /**
     * Sets the country for debugging; "" goes back to the SIM's.
     */
    public void setIsoCountry(String iso) {
        application.getPreferences().putString(DEBUG_ISO_COUNTRY, iso);
    }

    public String getIsoCountry() {
        return getCountryCode(false);
    }

    /**
     * The library part of a push ("dma_library_data"): {"action": <ProcessPushDataWorker action>,
     * extras...}, e.g. {"action": "forceUpdateProfiles", "profiles": ["a", "b"], "full": true}.
     * Booleans become boolean extras, anything else its text. ProcessPushDataWorker runs it.
     * A company message {"message": {"from", "type", "text", ...}} goes to MessageManager, a
     * profile command {"cmd": "update" | "force_update", "profiles": [...]} to
     * CompanyProfileManager.
     */
    public void handleLibraryPayload(JSONObject payload) {
        final JSONObject message = payload.optJSONObject("message");
        if (message != null) {
            application.get(MessageManager.class).onMessage(message);
        }
        if (payload.has("cmd")) {
            application.get(CompanyProfileManager.class).onMessage(payload);
        }
        if (!payload.has("action")) {
            return;
        }
        final Intent intent = new Intent(payload.optString("action"));
        for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            final Object value = payload.opt(key);
            if ("action".equals(key)) {
                continue;
            }
            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, String.valueOf(value));
            }
        }

        final WorkRequest workRequest = new OneTimeWorkRequest.Builder(ProcessPushDataWorker.class)
                .setInputData(new Data.Builder().putString("intentString", intent.toUri(Intent.URI_INTENT_SCHEME)).build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();
        WakeUpServiceJob.getWorkManager(application).enqueue(workRequest);
        i("push action " + intent.getAction() + " enqueued");
    }

    /**
     * {"set_props": [{"key": k, "value": v}, ...]}: each value goes into the application
     * preferences under its key, stored as the type it has in JSON.
     */
    public void applySetProps(JSONObject props) {
        final JSONArray list = props.optJSONArray("set_props");
        if (list == null) {
            return;
        }
        final PreferencesHolder prefs = application.getPreferences();
        for (int i = 0; i != list.length(); i++) {
            final JSONObject prop = list.optJSONObject(i);
            final String key = prop != null ? prop.optString("key") : null;
            final Object value = prop != null ? prop.opt("value") : null;
            if (TextUtils.isEmpty(key) || value == null) {
                continue;
            }
            if (value instanceof Boolean) {
                prefs.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                prefs.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                prefs.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                prefs.setFloat(key, ((Number) value).floatValue());
            } else {
                prefs.putString(key, value.toString());
            }
            i("set prop " + key + "=" + value);
        }
    }

    /**
     * Ends the call through the telecom media session, which the app may drive while it is an
     * enabled notification listener (NotificationReceiverService): a long press of the headset
     * button rejects a ringing call, a short press hangs up any other call. Reading the call state
     * needs READ_PHONE_STATE. Without notification access and with askAccess, the user is sent to
     * the notification access settings, through a dialog when a title is given.
     */
    public static void rejectCall(final PhoneManager phoneManager, final Activity activity, boolean askAccess,
                                  String positiveSettings, String negativeSettings, String title) {
        if (!NotificationManagerCompat.getEnabledListenerPackages(activity).contains(activity.getPackageName())) {
            phoneManager.i("rejectCall: no notification access");
            if (askAccess) {
                openNotificationAccessSettings(activity, positiveSettings, negativeSettings, title);
            }
            return;
        }

        try {
            final boolean ringing = phoneManager.application.getTelephonyManager().getCallState() == TelephonyManager.CALL_STATE_RINGING;
            final MediaSessionManager sessions = (MediaSessionManager) activity.getSystemService(Context.MEDIA_SESSION_SERVICE);
            for (MediaController controller : sessions.getActiveSessions(new ComponentName(activity, NotificationReceiverService.class))) {
                if ("com.android.server.telecom".equals(controller.getPackageName())) {
                    final long now = SystemClock.uptimeMillis();
                    final KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0);
                    controller.dispatchMediaButtonEvent(down);
                    if (ringing) {
                        controller.dispatchMediaButtonEvent(KeyEvent.changeTimeRepeat(down, now, 1, KeyEvent.FLAG_LONG_PRESS));
                    }
                    controller.dispatchMediaButtonEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
                    phoneManager.i("rejectCall: " + (ringing ? "rejected" : "hung up"));
                    return;
                }
            }
            phoneManager.i("rejectCall: no telecom media session");
        } catch (SecurityException e) {
            phoneManager.logError(e);
        }
    }

    /**
     * The page's answer whether calls may be ended through the notification access
     * (can_use_notification_listener, read by WebViewActivity's end call button). When allowed
     * and the access is not given yet, the user is sent to its settings as rejectCall does.
     */
    public static void askNotificationPermission(PhoneManager phoneManager, Activity activity, boolean allow,
                                                 String positiveSettings, String negativeSettings, String title) {
        phoneManager.application.getPreferences().putBoolean("can_use_notification_listener", allow);
        if (allow && !NotificationManagerCompat.getEnabledListenerPackages(activity).contains(activity.getPackageName())) {
            openNotificationAccessSettings(activity, positiveSettings, negativeSettings, title);
        }
    }

    /**
     * The notification access settings, through a dialog when a title is given.
     */
    private static void openNotificationAccessSettings(final Activity activity, String positiveSettings, String negativeSettings, String title) {
        final Intent settings = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        if (title == null) {
            activity.startActivity(settings);
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setPositiveButton(positiveSettings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(settings);
                        }
                    })
                    .setNegativeButton(negativeSettings, null)
                    .show();
        }
    }
}
