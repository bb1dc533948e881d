package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.os.Bundle;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Coordination between the apps that embed the library. For a while after an intercepted call, or
 * after a "continue call" (CC) event, pushes are ignored. The event times (epoch ms) are kept in
 * the library preferences under the keys below; the periods are in seconds. It is on with the
 * preference ENABLED.
 */
public class IntercommunicationHelper {
    public static final String LAST_INTERCEPT_EVENT_TIME = "dma_intercomm_last_intercept_event_time";
    public static final String LAST_CC_EVENT_TIME = "dma_intercomm_last_cc_event_time";
    public static final String ENABLED = "dma_intercomm_enabled";

    public static boolean isEnabled(Context context, PreferencesHolder preferences) {
        return preferences.getBoolean(ENABLED, false);
    }

    /**
     * No call is intercepted for a while after a "continue call" event.
     */
    public static boolean isInIgnoreInterceptionPeriodAfterCcEvent(Context context) {
        return isWithinPeriod(context, LAST_CC_EVENT_TIME, "DMA_IGNORE_INTERCEPTION_PERIOD_AFTER_CC", 60L);
    }

    /**
     * The data of the IntercommunicationWorkHelper work that tells the others of an intercepted
     * call: the number and the time of the event.
     */
    public static Bundle getWorkExtras(String phoneNumber) {
        final Bundle extras = new Bundle();
        extras.putString("phoneNumber", phoneNumber);
        extras.putLong(LAST_INTERCEPT_EVENT_TIME, System.currentTimeMillis());
        return extras;
    }

    public static boolean isInIgnorePushPeriodAfterInterceptEvent(Context context) {
        return isWithinPeriod(context, LAST_INTERCEPT_EVENT_TIME, "DMA_IGNORE_PUSH_PERIOD_AFTER_INTERCEPT", 60L);
    }

    public static boolean isInIgnorePushPeriodAfterCcEvent(Context context) {
        return isWithinPeriod(context, LAST_CC_EVENT_TIME, "DMA_IGNORE_PUSH_PERIOD_AFTER_CC", 60L);
    }

    // an event never recorded (time 0) opens no period
    private static boolean isWithinPeriod(Context context, String eventTimeKey, String periodKey, long defaultSeconds) {
        final PreferencesHolder prefs = new PreferencesHolder(context);
        final long eventTime = prefs.getLong(eventTimeKey, 0L);
        final long period = prefs.getLong(periodKey, defaultSeconds);
        return eventTime != 0L && System.currentTimeMillis() - eventTime < 1000L * period;
    }
}
