/*
 * Gives typed access to Android system services: each getter calls getSystemService with one
 * service constant and casts the result to its manager class. The static forms take any Context,
 * while the instance forms ask this wrapper, which forwards to its base context.
 */
package org.fenberex.dialmyapp.app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ContextWrapperEx extends ContextWrapper {
    /**
     * The given context becomes the base that every instance getter below reads services from.
     */
    public ContextWrapperEx(Context context) {
        super(context);
    }

    /**
     * Bare constants such as WIFI_SERVICE are inherited from Context, so static code needs no
     * qualifier. getSystemService returns null for a service the device does not offer, and the
     * cast passes that null through to the caller.
     */
    public static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getSystemService(WIFI_SERVICE);
    }

    public static ActivityManager getActivityManager(Context context) {
        return (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
    }

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(ALARM_SERVICE);
    }

    public static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
    }

    public static PowerManager getPowerManager(Context context) {
        return (PowerManager) context.getSystemService(POWER_SERVICE);
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    }

    public static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(AUDIO_SERVICE);
    }

    public static Vibrator getVibrator(Context context) {
        // Context.VIBRATOR_SERVICE is the same inherited constant the other getters use
        // unqualified.
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
    }

    /**
     * Returns the LocalBroadcastManager singleton. getInstance builds it from the application
     * context, so any wrapper gets the same instance.
     */
    public LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }

    /**
     * The instance getters mirror the static ones but call this wrapper's getSystemService, which
     * ContextWrapper forwards to the context passed to the constructor.
     */
    public WifiManager getWifiManager() {
        return (WifiManager) getSystemService(WIFI_SERVICE);
    }

    public ActivityManager getActivityManager() {
        return (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    }

    public AlarmManager getAlarmManager() {
        return (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    }

    public PowerManager getPowerManager() {
        return (PowerManager) getSystemService(POWER_SERVICE);
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    public AudioManager getAudioManager() {
        return (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    public Vibrator getVibrator() {
        return (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    public ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

}
