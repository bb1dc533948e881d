package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * When the user last skipped a profile's page, per profile ("skip_event_time_<profile>", epoch
 * milliseconds, in the library's preferences).
 */
public class ProfileLauncher {

    public static void saveSkipEventTime(Context context, String profile) {
        new PreferencesHolder(context).putLong("skip_event_time_" + profile, System.currentTimeMillis());
    }
}
