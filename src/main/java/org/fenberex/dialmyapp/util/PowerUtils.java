/*
 * A single shared instance asks the application's PowerManager for wake locks whose timeout is
 * counted from an earlier uptime rather than from the moment of the call.
 */
package org.fenberex.dialmyapp.util;

import android.os.PowerManager;
import android.os.SystemClock;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Wake locks that let go by themselves: each is held until DMA_WAKE_LOCK_TIMEOUT_MM ms (5000 by
 * default) after the given uptime.
 */
public class PowerUtils {
    private static final PowerUtils instance = new PowerUtils();

    public static PowerUtils getInstance() {
        return instance;
    }

    public void acquireWakeLock(BaseApplication application, int levelAndFlags, String tag, long sinceUptimeMillis, boolean referenceCounted) {
        try {
            final PowerManager.WakeLock wakeLock = application.getPowerManager().newWakeLock(levelAndFlags, tag);
            wakeLock.setReferenceCounted(referenceCounted);
            // Remaining time, e.g. since 1000, default 5000, now 3500 gives 2500 ms; the
            // preference can replace the 5000.
            final long timeout = sinceUptimeMillis + application.getPreferences().getInt("DMA_WAKE_LOCK_TIMEOUT_MM", 5000) - SystemClock.uptimeMillis();
            // Once the window has passed, no lock is acquired at all.
            if (timeout > 0) {
                wakeLock.acquire(timeout);
            }
        } catch (Throwable e) {
            // Failures, such as a SecurityException, are only logged.
            BaseApplication.logError(e);
        }
    }
}
