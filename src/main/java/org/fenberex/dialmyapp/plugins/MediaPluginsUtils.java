package org.fenberex.dialmyapp.plugins;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;

import org.fenberex.dialmyapp.util.Utils;

/**
 * The directory the capture screens write their media files to, and its cleanup by
 * MediaFilesDeleteReceiver.
 */
public class MediaPluginsUtils {

    public static File getMediaDirFile(Context context) {
        File dir = new File(context.getFilesDir(), "media");
        dir.mkdirs();
        return dir;
    }

    public static File getMediaFile(Context context, String name) {
        return new File(getMediaDirFile(context), name);
    }

    /**
     * The receiver deletes files older than an hour, so it runs two hours after the capture starts;
     * a later capture moves the one pending alarm.
     */
    public static void scheduleMediaFilesDelete(Context context) {
        Intent intent = new Intent(context, MediaFilesDeleteReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | Utils.getPendingIntentFlag());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2 * AlarmManager.INTERVAL_HOUR, pi);
    }
}
