package org.fenberex.dialmyapp.util;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimeZone;

import app.BuildConfig;
import app.company.CallInfo;

import org.fenberex.dialmyapp.app.BaseApplication;

public class Utils {

    /**
     * Android 12 requires the mutability of every PendingIntent to be given; FLAG_UPDATE_CURRENT
     * hands a PendingIntent the system already holds the new intent's extras.
     */
    public static int getPendingIntentFlag() {
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /**
     * A phone's "hours" ("HH:mm-HH:mm", in the profile's time zone or the device's) limit its
     * interception to that part of the day; a range past midnight ("22:00-06:00") wraps. Without
     * hours, or with hours it cannot read, every time is eligible.
     */
    public static boolean isDayTimeEligibleForInterception(CallInfo callInfo, String timeZone) {
        final String hours = callInfo.getPhoneJson().optString("hours", null);
        if (TextUtils.isEmpty(hours) || !hours.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}")) {
            return true;
        }
        final String[] range = hours.split("[-:]");
        final int from = Integer.parseInt(range[0]) * 60 + Integer.parseInt(range[1]);
        final int to = Integer.parseInt(range[2]) * 60 + Integer.parseInt(range[3]);
        final Calendar now = Calendar.getInstance(timeZone != null ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault());
        final int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return from <= to ? from <= minute && minute < to : minute >= from || minute < to;
    }

    /**
     * A field of the app's BuildConfig (<package>.BuildConfig), or of the library's own when the
     * app has none; null when there is no such field.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            Class<?> buildConfig;
            try {
                buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
            } catch (ClassNotFoundException e) {
                buildConfig = BuildConfig.class;
            }
            return buildConfig.getField(fieldName).get(null);
        } catch (ReflectiveOperationException e) {
            BaseApplication.logError("no BuildConfig field " + fieldName);
            return null;
        }
    }
}
