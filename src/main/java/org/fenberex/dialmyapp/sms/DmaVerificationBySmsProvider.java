/*
 * Runs one SMS verification at a time through a single shared instance. sendCode checks the
 * SEND_SMS permission and drops the receiver of any earlier request. It then stores the
 * application, number and callback, draws a six-digit code, registers an SMS receiver and sends
 * the code. Incoming messages go to onSms, which hands a matching code to the callback.
 * confirmOtpCode compares the code it is given with the pending one and, on a match, stores the
 * number. The methods that read or change this state are synchronized on the instance, so the
 * receiver's thread and the page's calls see the same code.
 */
package org.fenberex.dialmyapp.sms;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.security.SecureRandom;
import java.util.Locale;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;

/**
 * Verifies that a phone number is this device's own: a code goes by SMS to the number; the SMS
 * that comes back with it hands the code over (onCodeReceived), and the code confirmed (typed or
 * received) makes the number verified. The verified number is kept in the library's preferences
 * and becomes the device's own number.
 */
public class DmaVerificationBySmsProvider {
    public static final String VERIFIED_PHONE_NUMBER = "DMA_SMS_VERIFIED_PHONE_NUMBER";
    public static final String SMS_TEXT = "DialMyApp verification code: ";
    public static final int ERROR_SMS_NOT_SENT = 1;
    public static final int ERROR_WRONG_CODE = 2;
    public static final int ERROR_NOT_REQUESTED = 3;

    /**
     * Every caller shares this one instance, so a new verifyPhoneNumber replaces the pending
     * number, code and callback of the previous one.
     */
    private static DmaVerificationBySmsProvider instance = new DmaVerificationBySmsProvider();

    private final SecureRandom random = new SecureRandom();
    private BaseApplication application;
    private String phoneNumber;
    /**
     * Null while no code is pending: before the first send and after a successful confirmation;
     * onSms and confirmOtpCode test it first.
     */
    private String code;
    private OnVerificationCallbackClass callback;
    /**
     * Non-null only between sendCode and stopWaiting, which is the one place that unregisters it.
     */
    private BroadcastReceiver smsReceiver;

    /**
     * What the page is told; each method does nothing unless overridden.
     */
    public static class OnVerificationCallbackClass {
        public void onStartWaitingSms() {
        }

        public void onVerificationCompleted(String otpCode) {
        }

        public void onVerificationFailed(int errorCode, String errorMessage) {
        }

        public void onCodeReceived(String otpCode) {
        }
    }

    public static DmaVerificationBySmsProvider getInstance() {
        return instance;
    }

    /**
     * With doInBg the caller returns at once and the work and its callbacks run on the
     * application's executor; otherwise they run on the calling thread.
     */
    private static void run(BaseApplication application, boolean doInBg, Runnable runnable) {
        if (doInBg) {
            application.execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Sends a new code to phoneNumber (needs SEND_SMS) and waits for the SMS that brings it.
     */
    public void verifyPhoneNumber(final BaseApplication application, final String phoneNumber,
                                  final OnVerificationCallbackClass callback, boolean doInBg) {
        run(application, doInBg, new Runnable() {
            @Override
            public void run() {
                sendCode(application, phoneNumber, callback);
            }
        });
    }

    private synchronized void sendCode(BaseApplication application, String phoneNumber, OnVerificationCallbackClass callback) {
        // The permission is checked before any state changes, so a refused request leaves an
        // earlier pending code and its receiver as they were.
        if (application.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            callback.onVerificationFailed(ERROR_SMS_NOT_SENT, "SEND_SMS is not granted");
            return;
        }
        // The earlier receiver is unregistered before smsReceiver is overwritten; once the field
        // is overwritten, that receiver could no longer be reached to unregister it.
        stopWaiting();
        this.application = application;
        this.phoneNumber = phoneNumber;
        this.callback = callback;
        // nextInt(1000000) gives 0 to 999999, and %06d pads it to six digits, so 4217 becomes
        // "004217"; Locale.US keeps the digits ASCII.
        code = String.format(Locale.US, "%06d", random.nextInt(1000000));

        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                    onSms(message.getMessageBody());
                }
            }
        };
        final IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Android 13 and later take an explicit export flag when a receiver is registered at
        // runtime; older versions have no such parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(smsReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(smsReceiver, filter);
        }
        // The receiver is registered before the SMS is sent, so a reply that arrives at once is
        // not missed.
        application.get(PhoneManager.class).sendSms(phoneNumber, SMS_TEXT + code);
        callback.onStartWaitingSms();
    }

    private synchronized void onSms(String body) {
        // The body only has to contain the code, because the message carries SMS_TEXT before it. A
        // match only hands the code over; the number becomes verified in confirmOtpCode.
        if (code != null && body != null && body.contains(code)) {
            BaseApplication.logInfo("verification code received by SMS");
            callback.onCodeReceived(code);
        }
    }

    private void stopWaiting() {
        if (smsReceiver != null) {
            application.unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    /**
     * The code the user confirms: the one sent makes the number verified.
     */
    public synchronized void confirmOtpCode(String otp) {
        // When no code is pending (never sent, or already confirmed), the failure goes to the last
        // callback, if there was one.
        if (code == null) {
            if (callback != null) {
                callback.onVerificationFailed(ERROR_NOT_REQUESTED, "no code was requested");
            }
            return;
        }
        // A wrong code keeps the pending code and the receiver, so the user can try again.
        if (!code.equals(otp)) {
            callback.onVerificationFailed(ERROR_WRONG_CODE, "wrong code");
            return;
        }
        // The code is cleared before the number is stored, so confirming the same code a second
        // time reports ERROR_NOT_REQUESTED instead of completing twice.
        stopWaiting();
        code = null;
        application.getPreferences().putString(VERIFIED_PHONE_NUMBER, phoneNumber);
        application.get(PhoneNumberDetectionManager.class).setPhoneNumber(phoneNumber);
        callback.onVerificationCompleted(otp);
    }

    /**
     * Forgets the verified number.
     */
    public static void clearSmsVerifiedPhoneNumber(final BaseApplication application, boolean doInBg) {
        run(application, doInBg, new Runnable() {
            @Override
            public void run() {
                // Only the stored preference goes; a verification in progress keeps its code and
                // receiver.
                application.getPreferences().remove(VERIFIED_PHONE_NUMBER);
                BaseApplication.logInfo("sms verified phone number cleared");
            }
        });
    }
}
