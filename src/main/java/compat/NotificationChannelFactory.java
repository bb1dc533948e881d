/*
 * Wraps the platform NotificationChannel constructor in one static call, passing id, name and
 * importance unchanged.
 */
package compat;

import android.app.NotificationChannel;

/**
 * Creates notification channels (API 26+).
 */
public class NotificationChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
