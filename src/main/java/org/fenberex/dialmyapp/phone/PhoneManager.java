package org.fenberex.dialmyapp.phone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.fenberex.dialmyapp.app.Subsystem;

/**
 * The calls on the device: ends the current call, keeps the number the library itself is dialing
 * (pendingNumber, so that call is not intercepted) and takes the device's own number when a link
 * of the service hands it over.
 */
public class PhoneManager extends Subsystem {
    public final AtomicReference<String> pendingNumber = new AtomicReference<String>();
    public PhoneNumberDetectionManager phoneNumberDetectionManager;

    public PhoneManager(Context context) {
        super(context, "PhoneManager");
    }

    /**
     * Through TelecomManager, which allows it from API 28 with ANSWER_PHONE_CALLS. False when the
     * call could not be ended this way.
     */
    public boolean endCall() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || application.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            i("endCall: not allowed on this device");
            return false;
        }
        try {
            final TelecomManager telecomManager = (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
            return telecomManager.endCall();
        } catch (Throwable e) {
            logError(e);
            return false;
        }
    }

    /**
     * A link of the service ("to", or base64 "pn" on a profile page, with its fingerprint "ph")
     * carries the user's own number as the service knows it; it becomes the device's number.
     */
    public void setVerifiedUrlNumber(String number, String fingerprint) {
        i("verified url number=" + number + " fingerprint=" + fingerprint);
        if (!TextUtils.isEmpty(number)) {
            phoneNumberDetectionManager.setPhoneNumber(number);
        }
    }
}
