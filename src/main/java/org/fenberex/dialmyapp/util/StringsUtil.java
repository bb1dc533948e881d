package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class StringsUtil {
    /**
     * The string resource in the given locale ("es", "pt_BR" or "pt-BR"), whatever the device's
     * locale is; a locale the app has no text for falls back to the default text.
     */
    public static String getStringByLocale(Context context, int resId, String locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(locale.replace('_', '-')));
        return context.createConfigurationContext(configuration).getResources().getString(resId);
    }
}
