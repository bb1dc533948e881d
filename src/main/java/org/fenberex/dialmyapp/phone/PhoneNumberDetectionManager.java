/*
 * Works out the device owner's phone number from an in-memory value, a number persisted in the
 * "PhoneManager" preferences, or a referrer preference, each gated by the user's private-info
 * consent. The constructor seeds the in-memory number from the persisted one and schedules a
 * delayed task that writes the in-memory number back when nothing valid was stored. validateMsisdn
 * keeps a candidate only if its raw length is strictly inside a configurable range and it contains
 * digits, then strips everything but digits. Readers then format numbers lacking a leading "+"
 * with PhoneNumberParser and the country code from phoneUtils.
 */
package org.fenberex.dialmyapp.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import dialer.PhoneNumberParser;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.resources.FeatureFlags;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ReportingSubsystem;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class PhoneNumberDetectionManager extends ReportingSubsystem {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    public static final Long DAY_IN_MILLIS = 24L * 60L * 60L * 1000L;
    public PhoneUtils phoneUtils;
    public volatile long lastDetectionTime = 0L;
    public volatile String phoneNumber;

    public PhoneNumberDetectionManager(Context context) {
        super(context, "PhoneNumberDetectionManager", "");
        // Validated once here and captured by the delayed task, so the task sees the stored number
        // as it was at construction.
        final String detectedNumber = PhoneNumberDetectionManager.validateMsisdn(application,
                getSimCardPhoneNumber());
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = detectedNumber;
        }

        // Delay in seconds before the write-back task runs; 20 when the preference is absent.
        int delay = application.getPreferences().getInt("DMA_LINE_NUMBER_DETECTION_DELAY_PNDM", 20);

        application.executeDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
                if (!prefs.getBoolean(RequestSendPrivateInfoHelper.DMA_SEND_PRIVATE_INFO, FeatureFlags.DEFAULT_SEND_PRIVATE_INFO)) {
                    BaseApplication.i("Do not send phone number as user is not accepted privacy policy");
                    return;
                }

                // Only persists when the stored number failed validation, so a valid stored number
                // is never overwritten here.
                if (TextUtils.isEmpty(detectedNumber)) {
                    if (!TextUtils.isEmpty(phoneNumber))
                        saveSimCardPhoneNumber(phoneNumber);
                }
            }
        }, delay, TimeUnit.SECONDS);
    }

    public static String validateMsisdn(BaseApplication application, String phoneNumber) {
        BaseApplication.i("validateMSISDN : " + phoneNumber);

        try {
            if (!TextUtils.isEmpty(phoneNumber)) {
                int minMsisdnLength = application.getPreferences().getInt("DMA_MIN_MSISDN_LENGTH_PNDM", 5);
                int maxMsisdnLength = application.getPreferences().getInt("DMA_MAX_MSISDN_LENGTH_PNDM", 15);
                // Both bounds are exclusive and apply to the raw string before stripping: with
                // defaults 5 and 15, lengths 6 to 14 pass. For example "+52 1234 5678" has length
                // 13 and yields "5212345678".
                if (phoneNumber.length() > minMsisdnLength && phoneNumber.length() < maxMsisdnLength) {
                    BaseApplication.i("validateMSISDN length OK " + phoneNumber);
                    String testString = phoneNumber.replaceAll("[^0-9]", "");
                    BaseApplication.i("validateMSISDN only numbers " + phoneNumber);
                    if (!TextUtils.isEmpty(testString)) {
                        BaseApplication.i("validatedMSISDN " + testString);
                        return testString;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached for null, empty, out-of-range or digit-free input, or when an exception was
        // caught.
        return null;
    }

    public synchronized String getFormattedUserPhone() {
        String phone = preferences.getString("USER_PHONE");
        // Empty input returns null; a number already starting with "+" is returned unchanged
        // without parsing.
        if (TextUtils.isEmpty(phone) || phone.startsWith("+"))
            return TextUtils.isEmpty(phone) ? null : phone;

        String formatted = PhoneNumberParser.parseNumber(phone, phoneUtils.getCountryCode(false));
        i("miTelcelPhoneNumber=" + phone + " formatted phone=" + formatted);
        return formatted;
    }

    public synchronized String getOwnPhoneNumber() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        if(!prefs.getBoolean(RequestSendPrivateInfoHelper.DMA_SEND_PRIVATE_INFO, FeatureFlags.DEFAULT_SEND_PRIVATE_INFO)) {
            BaseApplication.i("Do not send phone number as user is not accepted privacy policy");
            // Returns an empty string rather than null when consent is withheld, unlike the other
            // failure paths.
            return "";
        }

        String phone = "";
        if (!TextUtils.isEmpty(phoneNumber)) {
            phone = validateMsisdn(application, phoneNumber);
        }

        if (TextUtils.isEmpty(phone)) {
            // Falls back to the persisted number, which is validated again on every read.
            phone = validateMsisdn(application, getSimCardPhoneNumber());
        }

        if(TextUtils.isEmpty(phone)) {
            // The referrer number is last and is not run through validateMsisdn, so it may keep a
            // leading "+".
            phone = application.getPreferences().getString("dma_referrer_phonenumber", "");
        }

        // Output of validateMsisdn holds only digits, so the first two sources are parsed whenever
        // found; only the referrer value can skip parsing.
        if (!TextUtils.isEmpty(phone) && !phone.startsWith("+")) {
            String formatted = PhoneNumberParser.parseNumber(phone, phoneUtils.getCountryCode(false));
            i("ownPhoneNumber=" + phone + " formatted phone=" + formatted);
            return formatted;
        } else {
            i("ownPhoneNumber=" + phone);
            return phone;
        }
    }

    public final String getSimCardPhoneNumber() {
        PreferencesHolder preferences = new PreferencesHolder(application.getSharedPreferences("PhoneManager", Context.MODE_PRIVATE));
        Map<String, String> phoneNumberMap = preferences.loadMap("DMA_SIM_CARD_PHONE_NUMBER_MAP_KEY");

        // Returns null when the key is missing; a present key may still map to null or an empty
        // string.
        if (phoneNumberMap.containsKey("NOT_DETECTED_SIM_CARD")) {
            return phoneNumberMap.get("NOT_DETECTED_SIM_CARD");
        }

        return null;
    }

    /**
     * Saves the mobile number under the not-detected SIM card key.
     *
     * @param mobilePhoneNumber - the mobile number
     */
    public final void saveSimCardPhoneNumber(String mobilePhoneNumber) {
        PreferencesHolder preferences = new PreferencesHolder(application.getSharedPreferences("PhoneManager", Context.MODE_PRIVATE));
        // Loads the whole map and writes it back, so entries under other keys are kept.
        Map<String, String> phoneNumberMap = preferences.loadMap("DMA_SIM_CARD_PHONE_NUMBER_MAP_KEY");
        phoneNumberMap.put("NOT_DETECTED_SIM_CARD", mobilePhoneNumber);
        preferences.saveMap("DMA_SIM_CARD_PHONE_NUMBER_MAP_KEY", phoneNumberMap);
    }

    public void setPhoneNumber(String phoneNumber) {
        i("setting custom phoneNumber=" + phoneNumber);
        this.phoneNumber = phoneNumber;
        // Stores the value unvalidated; validateMsisdn filters it later when getOwnPhoneNumber
        // reads it.
        saveSimCardPhoneNumber(phoneNumber);
    }

    @Override
    public boolean doSend(Object need2Send) {
        // This subsystem reports nothing: doSend always returns false and wantToSend always
        // returns null.
        return false;
    }

    @Override
    public Object wantToSend() {
        return null;
    }
}
