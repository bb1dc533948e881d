package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.telephony.SmsManager;

import java.util.ArrayList;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Sends a text message in as many parts as it needs. The locale is the language the page wrote the
 * body in; the platform chooses the encoding from the text itself, so it is only logged.
 */
public class SmsUtils {

    public static void sendSMS(Context context, String to, String body, String locale) {
        SmsManager manager = SmsManager.getDefault();
        ArrayList<String> parts = manager.divideMessage(body);
        manager.sendMultipartTextMessage(to, null, parts, null, null);
        BaseApplication.logInfo("SMS to " + to + " in " + parts.size() + " part(s), locale " + locale);
    }
}
