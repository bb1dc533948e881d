package org.fenberex.dialmyapp.phone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import dialer.PrivateInfoCollector;

import org.fenberex.dialmyapp.app.ReceivingSubsystem;
import org.fenberex.dialmyapp.util.SmsUtils;

/**
 * The calls on the device: ends the current call, keeps the number the library itself is dialing
 * (pendingNumber, so that call is not intercepted) and takes the device's own number when a link
 * of the service hands it over. Its receivers follow the calls placed here: OutgoingCallReceiver
 * intercepts them, FinishCallReceiver handles their end.
 */
public class PhoneManager extends ReceivingSubsystem {
    public final AtomicReference<String> pendingNumber = new AtomicReference<String>();
    public PhoneNumberDetectionManager phoneNumberDetectionManager;
    private PrivateInfoCollector dialerTask;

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

    /**
     * Answers the ringing call, as endCall ends one (API 26+, ANSWER_PHONE_CALLS).
     */
    public void answerCall() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || application.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            i("answerCall: not allowed on this device");
            return;
        }
        try {
            ((TelecomManager) application.getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Calls the number for a page, as its tel: links do: the call is the library's own, so it is
     * not intercepted (pendingNumber). withCall places it at once when CALL_PHONE is granted,
     * else the dialer opens with the number. outgoing, incoming and from tell what the page was
     * opened for; they are only logged.
     */
    public void dialNumberInternal(String phoneNumber, boolean outgoing, boolean incoming, boolean withCall, int from) {
        i("dial " + phoneNumber + " outgoing=" + outgoing + " incoming=" + incoming + " withCall=" + withCall + " from=" + from);
        pendingNumber.set(phoneNumber);
        final String action = withCall && application.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
        startActivity(new Intent(action, Uri.parse("tel:" + Uri.encode(phoneNumber))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * What the device tells about its user; collected again when refresh is set.
     */
    public synchronized PrivateInfoCollector getDialerTask(boolean refresh) {
        if (dialerTask == null || refresh) {
            dialerTask = new PrivateInfoCollector(application);
        }
        return dialerTask;
    }

    /**
     * The device's own number ("" without the user's consent or when it is not known).
     */
    public String getPhoneNumber() {
        return phoneNumberDetectionManager.getOwnPhoneNumber();
    }

    /**
     * Sends the text, in several parts when it is too long for one SMS. Needs SEND_SMS.
     */
    public void sendSms(String phoneNumber, String text) {
        SmsUtils.sendSMS(application, phoneNumber, text, null);
    }
}
