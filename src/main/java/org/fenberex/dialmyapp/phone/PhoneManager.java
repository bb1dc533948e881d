package org.fenberex.dialmyapp.phone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import dialer.AbstractCallReceiver;
import dialer.FinishCallReceiver;
import dialer.OutgoingCallReceiver;

import org.fenberex.dialmyapp.app.ReceivingSubsystem;

/**
 * The calls on the device: ends the current call, keeps the number the library itself is dialing
 * (pendingNumber, so that call is not intercepted) and takes the device's own number when a link
 * of the service hands it over. Its receivers follow the calls placed here: OutgoingCallReceiver
 * intercepts them, FinishCallReceiver handles their end.
 */
public class PhoneManager extends ReceivingSubsystem {
    public final AtomicReference<String> pendingNumber = new AtomicReference<String>();
    public PhoneNumberDetectionManager phoneNumberDetectionManager;

    public PhoneManager(Context context) {
        super(context, "PhoneManager");
    }

    @Override
    public void configureReceivers() {
        final List<String> actions = Arrays.asList(Intent.ACTION_NEW_OUTGOING_CALL, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        for (AbstractCallReceiver receiver : new AbstractCallReceiver[]{new OutgoingCallReceiver(this), new FinishCallReceiver(this)}) {
            application.inject(receiver);
            registerReceiver(actions, receiver);
        }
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
