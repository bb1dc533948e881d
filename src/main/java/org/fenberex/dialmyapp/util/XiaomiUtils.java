package org.fenberex.dialmyapp.util;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import app.resources.DrawableIds;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * MIUI keeps an app from opening its screens from the background unless the user allows "display
 * pop-up windows while running in the background" (MIUI's app op 10021). Off Xiaomi phones there
 * is nothing to check: newInstance gives null.
 */
public class XiaomiUtils {
    public static final int OP_BACKGROUND_START_ACTIVITY = 10021;
    public static final int NOTIFICATION_ID = 10021;
    private static final String REQUESTED_MANUALLY = "dma_xiaomi_requested_manually";

    public interface OnCheckPreLaunchFlagListener {
        void onResult(boolean restricted);
    }

    public static XiaomiUtils newInstance(Context context) {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ? new XiaomiUtils() : null;
    }

    /**
     * The user may turn the restriction notification off with "dma_xiaomi_restriction_notification".
     */
    public boolean isAllowedDisplayRestrictionDetectedNotification(Context context) {
        return new PreferencesHolder(context).getBoolean("dma_xiaomi_restriction_notification", true);
    }

    /**
     * Tells the listener whether the app op forbids starting screens from the background; an op
     * that cannot be read counts as allowed.
     */
    public void startCheckingLong(Context context, OnCheckPreLaunchFlagListener listener) {
        boolean restricted = false;
        try {
            final AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            final Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(ops, OP_BACKGROUND_START_ACTIVITY, Process.myUid(), context.getPackageName());
            restricted = mode instanceof Integer && (Integer) mode != AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            BaseApplication.logInfo("XiaomiUtils: cannot read the background start op " + e);
        }
        listener.onResult(restricted);
    }

    /**
     * Asks the user, on the ringer channel, to allow the pop-up windows; the notification opens
     * MIUI's permission editor of the app. autoCancel removes it once tapped.
     */
    public void showNotificationXiaomiRestriction(Context context, boolean autoCancel) {
        final Intent editor = permissionEditor(context);
        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, InjectingRef.RINGER_ALARM_CHANNEL_ID)
                : new Notification.Builder(context);
        final Notification notification = builder
                .setContentTitle("Allow pop-up windows")
                .setContentText("Allow \"Display pop-up windows while running in the background\" to see who you call.")
                .setSmallIcon(DrawableIds.dma_transparent_icon)
                .setContentIntent(PendingIntent.getActivity(context, 0, editor, Utils.getPendingIntentFlag()))
                .setAutoCancel(autoCancel)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    /** MIUI's permission editor of the app, where "Other permissions" holds the pop-up windows. */
    private static Intent permissionEditor(Context context) {
        return new Intent("miui.intent.action.APP_PERM_EDITOR")
                .putExtra("extra_pkgname", context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static boolean hasEverRequestedManually(Context context) {
        return new PreferencesHolder(context).getBoolean(REQUESTED_MANUALLY, false);
    }

    /**
     * Opens the permission editor; manually: the user asked for it, which hasEverRequestedManually
     * remembers.
     */
    public void queryXiaomiOtherPermissions(Context context, boolean manually) {
        if (manually)
            new PreferencesHolder(context).putBoolean(REQUESTED_MANUALLY, true);
        context.startActivity(permissionEditor(context));
    }
}
