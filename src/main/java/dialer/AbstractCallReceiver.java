package dialer;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.company.CallInfo;

import app.resources.FeatureFlags;
import app.resources.StringIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.app.AppAware;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ContextWrapperEx;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.Receiver;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.StartActivityWorker;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.util.AppUtils;
import org.fenberex.dialmyapp.util.EmergencyNumbersUtils;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.NetworkManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.RhinoHelper;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.ZipCacheManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Base for call broadcasts. Subclasses supply the number, the receiver state and the intercept
 * handling. onReceive filters and normalizes the number, then either hands a found profile to
 * onPhoneFound on the UI thread or starts LoadProfileActivity.
 */
public abstract class AbstractCallReceiver extends AppAware implements Receiver{
    public final PhoneManager phoneManager;

    public AbstractCallReceiver(final PhoneManager phoneManager, final String name) {
        super(phoneManager.application, name);
        this.phoneManager = phoneManager;
    }

    /**
     * The public managers are not set by the constructor. onReceive uses telephonyManager,
     * phoneUtils, companyProfileManager and networkManager, and isZipProfileCached uses
     * zipCacheManager, so they must be assigned before the first broadcast: BaseApplication.inject
     * fills them (PhoneManager does so when it registers its receivers).
     */
    public CompanyProfileManager companyProfileManager;

    public NetworkManager networkManager;

    public TelephonyManager telephonyManager;

    public ZipCacheManager zipCacheManager;

    public PhoneUtils phoneUtils;

    public KeyguardManager keyguardManager;

    /**
     * Plays the interception sound; one player, so each sound releases the one before it.
     */
    public AsyncPlayer soundPlayer;

    /**
     * Each byte becomes one or two hex digits (0x0a gives "a", 0xab gives "ab"), so the length
     * varies. Stored daily-counter keys depend on exactly this form. If SHA-256 is unavailable,
     * the input itself is returned. getBytes uses the platform default charset.
     */
    public static String sha256Hex(final String input) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException ignored) {
            return input;
        }
        digest.update(input.getBytes());
        final byte[] messageDigest = digest.digest();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messageDigest.length; i++) {
            sb.append(Integer.toHexString(0xFF & messageDigest[i]));
        }
        return sb.toString();
    }

    /**
     * Keeps the part before the first comma: "123,456" gives "123". Null passes through.
     */
    public final String stripAfterComma(String numberNormalized) {
        if (numberNormalized != null) {
            final int pos = numberNormalized.indexOf(',');
            if (pos != -1) {
                numberNormalized = numberNormalized.substring(0, pos);
            }
        }
        return numberNormalized;
    }

    /**
     * Gate order matters: state hook, script rule, time window, post-call handling, duration
     * tracking, open delay, then the daily limit before interception. Each gate returns without
     * intercepting.
     */
    public final void onPhoneFound(final ContextWrapperEx context,
                              final boolean dialMyAppEnabled, final String number,
                              final CallInfo callInfo, final Intent intent,
                              final String originalPhoneNumber) {
        logInfo("phone found=" + callInfo.getPhoneJson());

        boolean isStateProcessable = isStateProcessableHook(callInfo);
        if (!isStateProcessable) {
            logInfo("do not process this state");
            return;
        }

        if (!RhinoHelper.shouldDoInterception(application, number, callInfo)) {
            return;
        }

        boolean dateTimeOk = Utils.isDayTimeEligibleForInterception(callInfo, callInfo.profile.getTimeZone());
        if (!dateTimeOk) {
            BaseApplication.logInfo("date time is not eligible for interception");
            return;
        }

        // In state 2 a show-after-finish profile either schedules the profile after its delay or,
        // without a delay, continues only for calls no longer than the maximum.
        if (callInfo.isShowAfterFinish() && getReceiverState() == 2) {
            if (callInfo.getOpenDelaySeconds() > 0) {
                BaseApplication.logInfo("Show after finish and open after delay after call stopped.");
                final String workingUrl = buildWorkingUrl(callInfo);
                final Bundle bundle = new Bundle();
                bundle.putString("phoneNumber", number);
                bundle.putString("contact_point", number);
                bundle.putBoolean("hangup_call", callInfo.shouldHangUp());
                bundle.putString("url", workingUrl);
                bundle.putString("profile", callInfo.profile.getProfileJson());
                bundle.putString("profile json", callInfo.profile.getProfileJson());
                bundle.putString("originalPhoneNumber", originalPhoneNumber);
                bundle.putBoolean("ignorePhoneState", true);

                WakeUpServiceJob.enqueueOneTimeWorkOnMainThread(
                        "StartProfileIfCallInProgress_" + System.currentTimeMillis(),
                        callInfo.getOpenDelaySeconds()*1000,
                        10_000L,
                        bundle,
                        application);

                startIntercommunication(number);
                return;
            } else {
                long maxDuration = callInfo.getMaxShowAfterFinishTime();
                if (maxDuration <= 0) {
                    // Falls back to 15_000 when the profile gives no positive maximum. A missing
                    // duration extra reads as 0, which always passes.
                    maxDuration = application.getPreferences().getLong("DMA_MAX_TIME_SHOW_PROFILE_AFTER_FINISH", 15_000L);
                }

                long duration = intent.getLongExtra("duration", 0L);
                if (duration > maxDuration) {
                    // too long call
                    return;
                }
            }
        }

        if (callInfo.isDurationTracking() && getReceiverState() == 2) {
            long durationMs = intent.getLongExtra("duration", 0L);
            final long chargeSec = callInfo.getChargeInterval();
            if (chargeSec != 0) {
                //round up to whole charge intervals, in ms;
                durationMs = (durationMs + chargeSec * 1000 - 1) / (chargeSec * 1000) * chargeSec * 1000;
            }
            final String profileName = callInfo.profile.getProfileJson();
            GAManager.reportEventWithDefaultId(application, profileName,
                    "called "+number, durationMs+"",
                    "", "");
            return;
        }

        // Duration-tracking profiles are only reported in state 2 and never intercept in other
        // states.
        if (callInfo.isDurationTracking()) {
            return;
        }

        if (callInfo.getOpenDelaySeconds() > 0) {
            final String workingUrl = buildWorkingUrl(callInfo);

            final Bundle bundle = new Bundle();
            bundle.putString("phoneNumber", number);
            bundle.putString("contact_point", number);
            bundle.putBoolean("hangup_call", callInfo.shouldHangUp());
            bundle.putString("url", workingUrl);
            bundle.putString("profile", callInfo.profile.getProfileJson());
            bundle.putString("profile json", callInfo.profile.getProfileJson());
            bundle.putString("originalPhoneNumber", originalPhoneNumber);
            WakeUpServiceJob.enqueueOneTimeWorkOnMainThread(
                    "StartProfileIfCallInProgress_" + System.currentTimeMillis(),
                    callInfo.getOpenDelaySeconds()*1000,
                    10_000L,
                    bundle,
                    application);

            startIntercommunication(number);
            return;
        }

        // In state 2 only show-after-finish profiles reach interception.
        if (!callInfo.isShowAfterFinish() && getReceiverState() == 2) {
            return;
        }

        JSONObject outGoingIntent = getOutgoingIntent(callInfo);

        // do not intercept after X calls within a day
        if (application.getPreferences().
                getBoolean("dma_do_not_intercept_after_x_calls_within_day",
                        FeatureFlags.DO_NOT_INTERCEPT_AFTER_X_CALLS_WITHIN_DAY)) {
            logInfo("onPhoneFound checking for ignore intercept after X calls");
            // exceedsDailyCallLimit runs before the "**" test, so service codes are counted as
            // well, even though they are never refused by it.
            if (exceedsDailyCallLimit(number, application) && !number.startsWith("**")) {
                logInfo("Ignore intercept because of the rules to not intercep more than X calls a day");
                return;
            }
        }

        // An empty JSON object counts as no intent, and the working URL is used instead.
        if (outGoingIntent != null && !"{}".equals(outGoingIntent.toString())) {
            logInfo("Intent: " + outGoingIntent);
            final Bundle bundle = new Bundle();
            bundle.putBoolean("hangup_call", callInfo.shouldHangUp());
            bundle.putString("intent", outGoingIntent.toString());
            bundle.putString("originalPhoneNumber", originalPhoneNumber);
            doIntercept(application, bundle, callInfo);

            startIntercommunication(number);
        } else {
            final String workingUrl = buildWorkingUrl(callInfo);
            if (!TextUtils.isEmpty(workingUrl)) {
                logInfo("WorkingUrl: " + workingUrl);

                // A zip-hosted profile view is opened only when its archive is already cached or
                // is a well-known zip. Otherwise the call is left alone.
                if (workingUrl.startsWith("zip://")
                        && workingUrl.indexOf(".zip/") != -1
                        && !WellknownManager.isZipWellknownUrl(workingUrl)
                        && !isZipProfileCached(workingUrl)) {
                    logInfo("Skipping call interception as the zip with the profile view is not available on the device yet - " + workingUrl);
                } else {
                    final Bundle bundle = new Bundle();
                    bundle.putString("contact_point", number);
                    bundle.putBoolean("hangup_call", callInfo.shouldHangUp());
                    bundle.putString("url", workingUrl);
                    bundle.putString("profile json", callInfo.profile.getProfileJson());
                    bundle.putString("originalPhoneNumber", originalPhoneNumber);
                    doIntercept(application, bundle, callInfo);

                    startIntercommunication(number);
                }
            }
        }
    }

    public void onPhoneNumber(String number) {
    }

    /**
     * Scheduled only when intercommunication is enabled. The timestamped name keeps each request
     * distinct.
     */
    public final void startIntercommunication(final String phoneNumber) {
        if (IntercommunicationHelper.isEnabled(application, application.getPreferences())) {
            WakeUpServiceJob.enqueueOneTimeWorkOnMainThread(
                    "IntercommunicationWorkHelper_" + System.currentTimeMillis(),
                    1_000L,
                    10_000L,
                    IntercommunicationHelper.getWorkExtras(phoneNumber),
                    application
            );
        }
    }

    public abstract boolean isStateProcessableHook(final CallInfo callInfo);

    /**
     * A "*" entry blocks every number. A missing list, missing "phones" array or malformed JSON
     * means not blocked.
     */
    public final boolean isBlockedNumber(final String phoneNumber) {
        if (phoneNumber == null) {
            return false;
        }
        final String blockedPhoneNumberList = new PreferencesHolder(application
                .getSharedPreferences("UserDataManager", Context.MODE_PRIVATE))
                .getString("blockedPhoneNumber", null);
        if (blockedPhoneNumberList == null) {
            return false;
        }
        try {
            final JSONObject blockedNumbers = new JSONObject(blockedPhoneNumberList);
            final JSONArray objectsArray = blockedNumbers.optJSONArray("phones");
            if (objectsArray == null) {
                return false;
            } else {
                for (int i = 0; i < objectsArray.length(); i++) {
                    final String item = objectsArray.optString(i);
                    if ("*".equals(item) || phoneNumber.equals(item)) {
                        return true;
                    }
                }
            }
        } catch (final JSONException e) {
            BaseApplication.logInfo(e);
        }

        return false;
    }

    public final void doIntercept(final ContextWrapperEx context, final Bundle bundle,
        final CallInfo callInfo) {
        // The no-argument Handler binds to the calling thread's Looper, so doIntercept must run on
        // a thread that has one. The paths shown reach it through runOnUiThread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                AbstractCallReceiver.this.handleIntercept(msg, this);
            }
        };

        BaseApplication.logInfo("in doIntercept 1");
        prepareIntercept(callInfo, application);

        BaseApplication.logInfo("in doIntercept 2");
        Message message = handler.obtainMessage(0, 0, 0, application);
        if (this instanceof OutgoingCallReceiver) {
            message = handler.obtainMessage(0, 0, 0, application);
        }
        message.setData(bundle);
        BaseApplication.logInfo("in doIntercept 3");

        // In test mode the message is also handled at once with what = 1. The delayed what = 0
        // message below is still sent.
        if (BaseApplication.IS_TEST) {
            message = handler.obtainMessage(1, 0, 0, application);
            message.setData(bundle);
            handler.handleMessage(message);
        }

        // Delay before the intercept message is delivered; 0 by default, meaning as soon as the
        // queue allows.
        int timeout = application.
                getPreferences().
                getInt("DMA_DELAY_BEFORE_SEND_MESSAGE_HANDLER_ACR", 0);

        BaseApplication.logInfo("in doIntercept 4");
        handler.sendMessageDelayed(message, timeout);
        BaseApplication.logInfo("in doIntercept 5");

        if (application.getConfiguration().shouldPlayFirstSoundDuringInterception()) {
            if (soundPlayer == null) {
                soundPlayer = new AsyncPlayer(application.getString(StringIds.dialmyapp_name));
            }
            soundPlayer.play(application, Settings.System.DEFAULT_NOTIFICATION_URI,
                    false, AudioManager.STREAM_NOTIFICATION);
        }
    }

    /**
     * A phone-level "outgoing-intent" overrides the profile-level one. Returns null when neither
     * exists.
     */
    public final JSONObject getOutgoingIntent(final CallInfo callInfo) {
        JSONObject outGoingIntent = callInfo.getPhoneJson().optJSONObject("outgoing-intent");
        if (outGoingIntent == null) {
            outGoingIntent = callInfo.profile.getJson().optJSONObject("outgoing-intent");
        }
        return outGoingIntent;
    }

    public abstract void handleIntercept(final Message msg, final Handler handler);

    public abstract void prepareIntercept(final CallInfo callInfo, final Context context);

    @Override
    public void onReceive(ReceivingManager receivingManager, AppReceiver appReceiver, Intent intent) {
        // When the flag is on, interception requires CALL_PHONE, because without it the call
        // cannot be hung up.
        final boolean denyInterceptionIfNoCallLog = application.getPreferences()
                .getBoolean("dma_deny_interception_when_no_call_log", FeatureFlags.DENY_INTERCEPTION_WHEN_NO_CALL_LOG);
        if (denyInterceptionIfNoCallLog
                && !PermissionUtils.checkPermissionGranted(application, android.Manifest.permission.CALL_PHONE) ) {
            BaseApplication.logInfo("CallPhone permission is not granted. It will be not possible to hang up the call, exiting...");
            return;
        }

        final String simulatedPhoneNumber = application.getPreferences().getString("DMA_SIMULATE_INCOMING_OUTGOING_PHONE_NUMBER", null);
        // A non-empty simulated number replaces the number taken from the intent for every check
        // below.
        final String phoneNumber = TextUtils.isEmpty(simulatedPhoneNumber) ? extractPhoneNumber(intent) : simulatedPhoneNumber;

        logInfo("OnReceive: " + intent.getAction() + " phone: " + phoneNumber + " state: " + telephonyManager.getCallState());

        if (TextUtils.isEmpty(phoneNumber)) {
            logInfo("OnReceive: " + 0 + "  Phone is null, quit from processing");
            return;
        }

        logInfo("OnReceive: " + (0.1));
        boolean doApplyIgnoreInterceptionAfterIntercommPeriod = false;
        if (IntercommunicationHelper.isEnabled(application, application.getPreferences())) {
            doApplyIgnoreInterceptionAfterIntercommPeriod = IntercommunicationHelper.isInIgnoreInterceptionPeriodAfterCcEvent(application);
            if (doApplyIgnoreInterceptionAfterIntercommPeriod) {
                logInfo("Skip interception because of ignore Intercept period after last Continue Call event");
                return;
            }
        }

        // With more than one active subscription, roaming is reported only for a subscription
        // whose carrier name equals the given name, ignoring case. Errors count as not roaming.
        if (FeatureFlags.SKIP_ROAMING_CHECK && isRoaming(application, "")) {
            return;
        }

        logInfo("OnReceive: " + 1);
        final boolean check_Internet = application.getPreferences().getBoolean("dma_do_not_intercet_with_no_internet",
                FeatureFlags.DO_NOT_INTERCEPT_WITH_NO_INTERNET);
        logInfo("OnReceive: " + 2);
        if (check_Internet) {
            if (!NetworkManager.isNetworkAvailable(application)) {
                return;
            }
        }

        logInfo("OnReceive: " + 3);
        // The repeated-call check and its counters apply only in state 0.
        if (getReceiverState() == 0) {
            logInfo("OnReceive: " + 4);
            // ignore repeated calls to the same number within a short period
            logInfo("OnReceive: " + 5);
            if (isSameCallRepeated(phoneNumber)) return;
            logInfo("OnReceive: " + 6);
        }

        logInfo("OnReceive: " + 7);
        // getAndSet(null) consumes the pending number, so only this broadcast compares against it.
        // A later broadcast sees null.
        final String pendingNumber = phoneManager.pendingNumber.getAndSet(null);
        logInfo("OnReceive: " + 8);

        final String pendingNumberNormalized = stripAfterComma(pendingNumber);

        logInfo("OnReceive: " + 9);
        if (application.getConfiguration().shouldFilterUserPhoneNumber()) {
            if (phoneNumber != null && !phoneNumber.startsWith("**") && !ConfigurationDataManager.isPhoneInScope(application, phoneNumber)
                    && !ConfigurationDataManager.isScopeIgnored(application)) {
                BaseApplication.logInfo("phone out of scope");
                return;
            }
        }

        logInfo("OnReceive: " + 10);
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Both the raw number and its form cut at the first comma are compared with the
            // pending number, which is also cut at its comma.
            if (phoneNumber.equals(pendingNumberNormalized) ||
                    stripAfterComma(phoneNumber).equals(pendingNumberNormalized)) {
                logInfo("Ignore intercept, as phone number contains in ignore:" + pendingNumberNormalized);
            } else
            if (application.getPreferences().getBoolean("DMA_CONTINUE_CALL_IGNORE_ANY_NUMBER", FeatureFlags.CONTINUE_CALL_IGNORE_ANY_NUMBER)
                    && isWithinIgnorePeriod()) {
                logInfo("Ignore intercept, as \"Ignore flag\" was set less than specified seconds ago");
            }
            else {
                logInfo("OnReceive: " + 10.5);
                if (isEmergencyNumber(phoneNumber)) {
                    logInfo("phone number: " + phoneNumber + " is considered by device as emergency number. Stop intercepting");
                    return;
                }

                logInfo("OnReceive: " + 11);
                final String simCountryIso = phoneUtils.getCountryCode(false);
                logInfo("OnReceive: " + 12);

                String normalizedPhoneNumber = phoneNumber;
                // A single "*" prefix is scoped by SIM country, so "*123" becomes "<iso>:*123".
                // "**" codes stay as dialed. Numbers without "+" are parsed against the SIM
                // country. "+" numbers stay as they are except "+55" on a BR SIM when the DDD flag
                // is on.
                if (phoneNumber.startsWith("*")) {
                    if (!phoneNumber.startsWith("**")) {
                        normalizedPhoneNumber = simCountryIso + ":" + phoneNumber;
                    } else {
                        normalizedPhoneNumber = phoneNumber;
                    }
                } else if (!phoneNumber.startsWith("+")) {
                    normalizedPhoneNumber = PhoneNumberParser.parseNumberWithContext(phoneNumber, simCountryIso,
                            application.getApplicationContext());
                } else {
                    if (FeatureFlags.BRAZIL_DDD_CHECK &&
                        phoneNumber.startsWith("+55") && "BR".equalsIgnoreCase(simCountryIso)) {
                        normalizedPhoneNumber = PhoneNumberParser
                            .parseNumberWithContext(phoneNumber, simCountryIso,
                                application.getApplicationContext());
                    }
                    //do nothing - e.g. number already what we need
                }

                logInfo("Phone: " + normalizedPhoneNumber);

                onPhoneNumber(normalizedPhoneNumber);
                // Taken before any bloom-driven rewriting below. The pending-number comparison
                // near the end uses this value, not the final normalizedPhoneNumber.
                final String phoneNumberNormalized = stripAfterComma(normalizedPhoneNumber);

                logInfo("OnReceive: " + 13);
                final Map<String, Interceptor> interceptors = loadInterceptors(application);
                // Interceptors are keyed by the number taken from the intent, not by the
                // normalized or simulated number.
                final String incomingNumber = extractPhoneNumber(intent);

                if (interceptors.containsKey(incomingNumber)) {
                    logInfo("Custom interceptor found simCountryIsoCode=" + simCountryIso);
                    final Interceptor interceptor = interceptors.get(incomingNumber);

                    // An interceptor with no SIM country matches any SIM. Otherwise the SIM
                    // country must equal it exactly.
                    if ((simCountryIso != null &&
                            simCountryIso.equals(interceptor.getSimCountryIso())) || interceptor.getSimCountryIso() == null) {
                        final Intent activity = interceptor.getIntent();
                        startActivity(activity);
                        // start intercept but do not override intent for LoadProfileActivity
                        if (!LoadProfileActivity.class.getName().equals(activity.getComponent().getClassName())) {
                            final int milisecondsBeforeEndCall = application.
                                    getPreferences().
                                    getInt("DMA_MIlliSECONDS_BEFORE_END_CALL_ACR", 500);

                            application.runOnUiThreadDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    phoneManager.endCall();
                                }
                            }, milisecondsBeforeEndCall, TimeUnit.MILLISECONDS);

                            if (application.getConfiguration().shouldPlayFirstSoundDuringInterception()) {
                                if (soundPlayer == null) {
                                    soundPlayer = new AsyncPlayer(application.getString(StringIds.dialmyapp_name));
                                }
                                soundPlayer.play(application, Settings.System.DEFAULT_NOTIFICATION_URI,
                                        false,
                                        AudioManager.STREAM_NOTIFICATION);
                            }
                        }
                        return;
                    }
                }

                if (application.getPreferences().getBoolean("allowToOpenSharedProfiles", false)) {
                    final Set<String> tempNumbers = application.getPreferences().getStringSet("debug_profile_temporar_phones");
                    if (tempNumbers != null) {
                        if (tempNumbers.size() > 0 && tempNumbers.contains(normalizedPhoneNumber)) {
                            final CallInfo callInfo = companyProfileManager
                                    .resolvePhoneEntry(application.getPreferences().getString("temp_profile"),
                                    normalizedPhoneNumber, null);
                            if (callInfo != null) {
                                final String finalNumber = normalizedPhoneNumber;
                                application.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onPhoneFound(application,
                                                networkManager.ifCallInterceptionIsEnabled(),
                                                finalNumber, callInfo,
                                                intent, phoneNumber);
                                    }
                                });
                                return;
                            }
                        }
                    }
                }

                logInfo("OnReceive: " + 14);
                // wait a limited time for the bloom filter to be loaded
                int count = 0;
                // Blocks the calling thread while the bloom filter loads. count is checked after
                // each sleep, so there are at most 21 sleeps: about 420 ms at the default 20 ms.
                // Afterwards processing continues even if the filter is still null, and the miss
                // branch below is then skipped.
                while (companyProfileManager.bloomerManager.isFilterMissing()) {
                    ++count;
                    try {
                        Thread.sleep(application.getPreferences().getInt("DMA_WAIT_TIME_BLOOM_NOT_LOADED_ACR", 20));
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (count > 20) {
                        break;
                    }
                }

                logInfo("OnReceive: " + 15);
                final Boolean useDraftProfile = application.getPreferences().getBoolean("USE_DRAFT_PROFILES", false);
                logInfo("OnReceive: " + 16);
                final boolean checkSIMBasedPhoneNumber = application.getPreferences().getBoolean("DMA_checkSimBasedPhoneNumber", FeatureFlags.CHECK_SIM_BASED_PHONE_NUMBER);

                boolean matchedWithoutDdd = false;
                // The SIM and DDD fallbacks run only when a loaded filter reports a miss and
                // drafts are off. A null filter or draft mode goes straight on with the number as
                // normalized.
                if (!companyProfileManager.bloomerManager.isFilterMissing()
                        && companyProfileManager.bloomerManager.mightNotContain(normalizedPhoneNumber)
                        && !useDraftProfile) {
                    boolean processBrazil = false;
                    // The DDD retry needs the preference, the feature flag, a "+55" number and a
                    // BR SIM.
                    if (application.getPreferences().getBoolean("dma_check_without_ddd_brazil", true)) {
                        if (FeatureFlags.BRAZIL_DDD_CHECK) {
                            if (normalizedPhoneNumber.startsWith("+55") && "BR".equalsIgnoreCase(simCountryIso)) {
                                logInfo("bloom does not contain this number, try to check phone number without DDD");
                                final String phoneNumberWithoutDDD = PhoneNumberParser.parseBrazilNumber(normalizedPhoneNumber,
                                        simCountryIso, application.getApplicationContext(), false);
                                // The DDD-less form replaces the number only when the filter may
                                // contain it. matchedWithoutDdd then requires the profile to
                                // allow DDD matching further down.
                                if (!companyProfileManager.bloomerManager.mightNotContain(phoneNumberWithoutDDD)) {
                                    processBrazil = true;
                                    matchedWithoutDdd = true;
                                    logInfo("bloom contains number without DDD. Phone Number=" + phoneNumberWithoutDDD);
                                    normalizedPhoneNumber = phoneNumberWithoutDDD;
                                }
                            }
                        }
                    }

                    if (!processBrazil) {
                        logInfo("bloom does not contain this number, checking for phone number with MNC");
                        try {
                            // Without the SIM-based check, a bloom miss that the DDD retry did not
                            // resolve ends processing here.
                            if (!checkSIMBasedPhoneNumber) {
                                logInfo("checkSIMBasedPhoneNumber is not setup, quitting");
                                return;
                            }

                            final List<SubscriptionInfo> subscriptionInfoList = application.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
                            final HashSet<String> sbnames = new HashSet<String>();
                            final HashSet<String> mncValueCodesSet = new HashSet<String>();
                            int processedCardsMask = 0;
                            for (int i = 0; i < subscriptionInfoList.size(); i++) {
                                final SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                                final int mcc = subscriptionInfo.getMcc();
                                final int mnc = subscriptionInfo.getMnc();
                                // Builds the operator code as MCC followed by a two-digit MNC. MCC
                                // 310 with MNC 4 gives "31004", and MNC 260 gives "310260". The
                                // bloom key is this code, ":" and the raw dialed number, not the
                                // normalized one.
                                final String networkOperatorCode = mcc + (mnc < 10 ? ("0"+mnc) : ("" + mnc));
                                logInfo("getNumber " + subscriptionInfo.getNumber());
                                logInfo("network name : " + networkOperatorCode);
                                logInfo("getCountryIso " + subscriptionInfo.getCountryIso());
                                logInfo("checking phone number: " + networkOperatorCode + ":" + phoneNumber);
                                logInfo("carrierName=" + subscriptionInfo.getCarrierName());

                                if (!companyProfileManager.bloomerManager.mightNotContain(networkOperatorCode + ":" + phoneNumber)) {
                                    if (!TextUtils.isEmpty(subscriptionInfo.getCarrierName())) {
                                        sbnames.add(subscriptionInfo.getCarrierName().toString());
                                        mncValueCodesSet.add(networkOperatorCode);
                                    }
                                    normalizedPhoneNumber = networkOperatorCode + ":" + phoneNumber;
                                    // Bit i marks subscription i as matching, so up to 32 slots
                                    // can be tracked in one int. normalizedPhoneNumber keeps the
                                    // key of the last matching slot.
                                    processedCardsMask = processedCardsMask | (1 << i);
                                }
                            }

                            boolean processNumber = true;

                            int processedSubscriptionsCount = Integer.bitCount(processedCardsMask);
                            // more than one SIM card matches: pick the profile for the combined operator codes
                            if (processedSubscriptionsCount > 1) {
                                if (sbnames.size() > 1) {
                                    if (isCarrierApp()) {
                                        processNumber = true;
                                        logInfo("both SIM cards are ok for open profile. Continue interception for carrier app");
                                    } else {
                                        processNumber = true;
                                        // Distinct operator codes are sorted as strings and joined
                                        // with "_", so the combined key does not depend on slot
                                        // order. "310260" and "31004" become "31004_310260".
                                        List<String> sbcodeslist = new ArrayList<>(mncValueCodesSet);
                                        Collections.sort(sbcodeslist);
                                        String sbcodes = "";
                                        for (int i = 0; i < sbcodeslist.size(); i += 1) {
                                            sbcodes = sbcodes + (i > 0 ? ("_" + sbcodeslist.get(i)) : ("" + sbcodeslist.get(i)));
                                        }

                                        if (companyProfileManager.bloomerManager.mightNotContain(sbcodes + ":" + phoneNumber)) {
                                            logInfo("both SIM cards are ok for open profile. For this case we don't do interception");
                                            return;
                                        }

                                        normalizedPhoneNumber = sbcodes + ":" + phoneNumber;
                                        logInfo("both SIM cards has operator, capable of processing profile but we found profile to choose with phone number " + normalizedPhoneNumber + " so process to this profile");
                                    }
                                } else {
                                    logInfo("both SIM cards has same operator, so proceed next");
                                    processNumber = true;
                                }
                            }


                            // No matching SIM means no interception.
                            if (processedSubscriptionsCount < 1) {
                                processNumber = false;
                            }

                            if (processNumber) {
                                logInfo("found a phone for processing for the SIM card:" + normalizedPhoneNumber);
                            } else {
                                logInfo("No SIM card found that supports open profile");
                                return;
                            }

                        } catch (final Throwable ignored) {
                            logInfo("Exception while trying to use network operator code " + ignored);
                            return;
                        }
                    }
                }
                else {
                    logInfo("Skipped step 16: isBloomNull = " + companyProfileManager.bloomerManager.isFilterMissing() + "; useDrafts = " + useDraftProfile+ "; or bloomer doesn`t contain the number");
                }

                logInfo("OnReceive: " + 17);
                if (isBlockedNumber(normalizedPhoneNumber)) {
                    return;
                }

                // Disable intercepting specific phones if another aware application supports this
                logInfo("OnReceive: " + 18);
                if (FeatureFlags.APP_PRIORITY_CHECKS) {
                    try {
                        // An empty list falls back to the default numbers. Any failure here is
                        // logged and interception continues.
                        final Set<String> numbersToIgnoreSet = application.getPreferences().getStringSet("DMA_IGNORE_IF_APP_PH_LIST");
                        String[] numbersToIgnore =
                                numbersToIgnoreSet.toArray(new String[numbersToIgnoreSet.size()]);

                        if (numbersToIgnore.length == 0) {
                            numbersToIgnore = FeatureFlags.DEFAULT_IGNORE_NUMBERS;
                        }

                        final String alternativeAppPackage =
                                application.getPreferences().getString("DMA_IGNORE_IF_APP_INSTALLED_APP_PACKAGE", "");

                        for (final String validNumber : numbersToIgnore) {
                            if (normalizedPhoneNumber.equalsIgnoreCase(validNumber)
                                    && AppUtils.isPackageInstalled(application, alternativeAppPackage)) {
                                BaseApplication.logInfo("ignore interception:" + normalizedPhoneNumber + ", as "
                                        + alternativeAppPackage + " installed and should handle this");
                                return;
                            }
                        }
                    } catch (final Throwable ignored) {
                        BaseApplication.logInfo("Exception in ignore interception specific phones logic");
                    }
                }

                logInfo("OnReceive: " + 19);
                if (FeatureFlags.APP_PRIORITY_CHECKS) {
                    try {
                        // Ruleset shape: phones[i] selects phone_rule_map[i], which is an index
                        // into rules. That rule lists indexes into packages in priority order. If
                        // an installed package listed before this app's own package is found,
                        // interception is left to it. The walk stops at this app's package. When a
                        // phone appears twice, the last index wins. Only JSONException is caught
                        // here.
                        final String customRuleset = application.getPreferences().getString("shared_profiles_per_app_priority");
                        if (!TextUtils.isEmpty(customRuleset)) {
                            final JSONObject ruleset = new JSONObject(customRuleset);
                            final JSONArray phonesArray = ruleset.optJSONArray("phones");
                            int phoneRuleIndex = -1;
                            if (phonesArray != null) {
                                for (int i = 0; i < phonesArray.length(); i++) {
                                    final String phone = phonesArray.getString(i);
                                    if (normalizedPhoneNumber.equalsIgnoreCase(phone)) {
                                        phoneRuleIndex = i;
                                    }
                                }
                            }

                            if (phoneRuleIndex >= 0) {
                                final JSONArray packagesArray = ruleset.optJSONArray("packages");
                                final JSONArray rulesArray = ruleset.optJSONArray("rules");
                                final JSONArray packageIndexes =
                                        rulesArray.getJSONArray(ruleset.optJSONArray("phone_rule_map").getInt(phoneRuleIndex));

                                for (int i = 0; i < packageIndexes.length(); i++) {
                                    final int index = packageIndexes.getInt(i);
                                    final String packageName = packagesArray.getString(index);
                                    if (!packageName.equalsIgnoreCase(application.getPackageName())
                                            && AppUtils.isPackageInstalled(application, packageName)) {
                                        BaseApplication.logInfo("ignore interception, as another package installed that should handle this: "
                                                + packageName);
                                        return;
                                    }
                                    if (packageName.equalsIgnoreCase(application.getPackageName())) {
                                        break;
                                    }
                                }
                                BaseApplication.logInfo("No configuration found that will prevent from normal flow");
                            }
                        }
                    } catch (JSONException jex) {
                        BaseApplication.logInfo("Exception in ignore interception specific phones logic custom "+jex);
                    }
                }

                logInfo("OnReceive: " + (19.5));
                if (application.getPreferences().getBoolean("DMA_USE_IGNORE_INTERCEPT_BASED_USER_PN", FeatureFlags.USE_IGNORE_INTERCEPT_BASED_USER_PN)) {
                    try {
                        final String jsonUserNamespaceState = application.getPreferences().getString("user_namespace_state");
                        if (!TextUtils.isEmpty(jsonUserNamespaceState)) {
                            final JSONObject jsonUserNamespaceStateO = new JSONObject(jsonUserNamespaceState);
                            final String namespaceName = jsonUserNamespaceStateO.optString("namespace_name");
                            final boolean containsUserPN = jsonUserNamespaceStateO.optBoolean("user_phone_in_namespace");
                            if (containsUserPN) {
                                BaseApplication.logInfo("Namespace \"" + namespaceName + "\" contains user`s pn. Continue intercepting...");
                            }
                            else {
                                BaseApplication.logInfo("Attempt to ignore interception due to namespace \""
                                        + namespaceName + "\" doesn`t contain user`s pn. Checking...");
                                String phonesString = jsonUserNamespaceStateO.optString("phones");
                                if (!TextUtils.isEmpty(phonesString)) {
                                    // Namespace phones are one string separated by "@". A match
                                    // means the namespace without the user's number owns this
                                    // call.
                                    final String phones[] = phonesString.split("@");
                                    for (int i = 0; i < phones.length; i += 1) {
                                        if (normalizedPhoneNumber.equalsIgnoreCase(phones[i])) {
                                            BaseApplication.logInfo("Called number belongs to \"" + namespaceName  + "\" namespace. Ignore intercepting...");
                                            return ;
                                        }
                                    }
                                }
                                BaseApplication.logInfo("Attempt to ignore interception not confirmed. Continue flow..");
                            }
                        }
                        else {
                            BaseApplication.logInfo("No namespace configuration found");
                        }
                    }
                    catch (Exception ex) {
                        BaseApplication.logInfo("Exception in ignore interception based on user`s phone number "+ex);
                    }
                }

                // In state 1 a variant with an "i" suffix is preferred when the filter may contain
                // it.
                if (getReceiverState() == 1) {
                    if (!companyProfileManager.bloomerManager.mightNotContain(normalizedPhoneNumber + "i")) {
                        normalizedPhoneNumber = normalizedPhoneNumber + "i";
                    }
                }

                logInfo("OnReceive: " + 20);
                // A pending number equal to this one ends handling without a lookup.
                if (pendingNumberNormalized != null && phoneNumberNormalized.equals(pendingNumberNormalized)) {
                    // same phone, require some NEW
                } else {
                    final CallInfo callInfo = companyProfileManager.findProfile(normalizedPhoneNumber);

                    if (callInfo != null) {
                        final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                        // For an OFFHOOK broadcast, a profile that disables the state-based method
                        // stops processing.
                        if ("OFFHOOK".equalsIgnoreCase(state)) {
                            if (callInfo.profile.isStateBasedDisabled()) {
                                logInfo("not using state based method for this profile, quiting");
                                return;
                            }
                        }

                        if (matchedWithoutDdd && !callInfo.isDddMatchAllowed()) {
                            logInfo("phone number is not eligible for processing with DDD");
                            return;
                        }

                        final String finalNumber = normalizedPhoneNumber;
                        application.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onPhoneFound(application,
                                        networkManager.ifCallInterceptionIsEnabled(),
                                        finalNumber, callInfo,
                                        intent, phoneNumber);
                            }
                        });

                        finishHandling();
                        return;
                    }

                    // In state 2 a number without a found profile is not loaded.
                    if (getReceiverState() == 2) {
                        logInfo("will not start LoadProfileActivity for FinishCallReceiver, as phone should be already present");
                        return;
                    }

                    logInfo("will start LoadProfileActivity");
                    final Intent activityIntent = new Intent(application, LoadProfileActivity.class);
                    activityIntent.putExtra("phoneNumber", normalizedPhoneNumber);
                    activityIntent.putExtra("state", getReceiverState());
                    activityIntent.putExtra("duration", intent.getLongExtra("duration", 0L));
                    activityIntent.putExtra("originalPhoneNumber", phoneNumber);
                    activityIntent.putExtra("matchedWithOperatorCodeDDD", matchedWithoutDdd);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    final int sleepBeforeStart = application.getPreferences().getInt("DMA_SLEEP_BEFORE_START_LOAD_PROFILE_ACTIVITY_ACR", 0);
                    final String numberToCheck = normalizedPhoneNumber;
                    // LoadProfileActivity is started only when the final number may be in the
                    // filter. It goes through WorkManager as expedited work that falls back to
                    // normal work when quota runs out. finishHandling is called only on this path
                    // and when a profile is found.
                    if (!companyProfileManager.bloomerManager.mightNotContain(numberToCheck)) {
                        application.executeDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Data.Builder profileStartActivityIntentBuilder =
                                        new Data.Builder();
                                profileStartActivityIntentBuilder.putString("activityIntentString",
                                        activityIntent.toUri(Intent.URI_INTENT_SCHEME));

                                final WorkRequest workRequest =
                                        new OneTimeWorkRequest.Builder(StartActivityWorker.class)
                                                .setInputData(profileStartActivityIntentBuilder.build())
                                                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                                .build();


                                final WorkManager manager = WorkManager.getInstance(application);
                                manager.enqueue(workRequest);

                                startIntercommunicationFor(AbstractCallReceiver.this,
                                        numberToCheck);
                            }
                        }, sleepBeforeStart, TimeUnit.MILLISECONDS);

                        finishHandling();
                    } else {
                        logInfo("cancel start: bloomer doesn`t contain the number");
                    }
                }
            }
        }
    }

    public abstract boolean finishHandling();

    /**
     * Counts calls to one number inside a window that starts at the first call and is not
     * extended. With the defaults (5 minutes, 3 calls), calls 2, 3 and 4 inside the window raise
     * the counter to 2, 3 and 4. The fourth call returns true. A different number or an expired
     * window restarts the count at 1.
     */
    public final boolean isSameCallRepeated(final String phoneNumber) {
        final int counter = application.getPreferences().getInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", 0);
        final String lastCallPhoneNumber = application.getPreferences().getString("DMA_SAME_CALL_LAST_CALL_PHONE_NUMBER", "");
        final long firstCallTime = application.getPreferences().getLong("DMA_SAME_CALL_FIRST_CALL_TIME", 0L);
        final int minutesSamePn = application.getPreferences().getInt("DMA_MINUTES_SAME_PN", 5);
        final int countSamePn = application.getPreferences().getInt("DMA_COUNT_SAME_PN", 3);

        final boolean doNotInterceptAfterContinueCall = application.getPreferences().
                getBoolean("dma_dont_intercept_after_continue_call", FeatureFlags.DONT_INTERCEPT_AFTER_CONTINUE_CALL);

        // The previous number followed by a comma also counts as the same call, but only when the
        // continue-call flag is set.
        if (phoneNumber.equals(lastCallPhoneNumber) || (
                ((lastCallPhoneNumber + ",").equalsIgnoreCase(phoneNumber)) && doNotInterceptAfterContinueCall)) {
            // The window length is computed in int milliseconds. It stays exact up to 35_791
            // minutes.
            if (System.currentTimeMillis() - minutesSamePn * 60 * 1000 < firstCallTime) {
                final int newCounter = counter + 1;
                application.getPreferences().putInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", newCounter);
                if (newCounter > countSamePn) {
                    final String aux = application.getPreferences().getString("DMA_GA_TRACKING_ID_AUX", null);
                    GAManager.reportFullEvent(application,
                            "AllowCall", "phone", "Call [" + phoneNumber + "]", null, null, aux);
                    // When the counters are cleared, the next call to the same number starts a
                    // fresh window.
                    if (application.getPreferences().getBoolean("dma_clear_counters_if_time_not_pass", FeatureFlags.CLEAR_COUNTERS_IF_TIME_NOT_PASS)) {
                        resetSameCallCounters(application);
                    }
                    return true;
                }
            } else {
                // time window passed, start counting again
                application.getPreferences().putInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", 1);
                application.getPreferences().putLong("DMA_SAME_CALL_FIRST_CALL_TIME", System.currentTimeMillis());
                application.getPreferences().putString("DMA_SAME_CALL_LAST_CALL_PHONE_NUMBER", phoneNumber);
            }
        } else {
            // another number, start counting again
            application.getPreferences().putInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", 1);
            application.getPreferences().putLong("DMA_SAME_CALL_FIRST_CALL_TIME", System.currentTimeMillis());
            application.getPreferences().putString("DMA_SAME_CALL_LAST_CALL_PHONE_NUMBER", phoneNumber);
        }
        return false;
    }

    /**
     * True within the configured seconds, 7 by default, after the stored ignore time. A stored 0
     * means the ignore action was never recorded.
     */
    public final boolean isWithinIgnorePeriod() {
        final long lastTimeIgnoreWasPressed = application.getPreferences().getLong("DMA_IGNORE_ACTION_TIME", 0L);
        final long ignoreInterceptionAfterContinueCallInSecconds =
                application.getPreferences().getLong("DMA_IGNORE_ANY_NUMBER_PERIOD", 7L);
        return System.currentTimeMillis() - lastTimeIgnoreWasPressed <
                1000L * ignoreInterceptionAfterContinueCallInSecconds;
    }

    public final boolean isCarrierApp() {
        boolean result = false;
        try {
            if ("carrier.android.app".equals(application.getPackageName())) {
                result = true;
            }
        }
        catch (Exception ex) {
            logInfo("isCarrierApp() err: " + ex.getLocalizedMessage());
        }
        return result;
    }

    public final boolean isRoaming(final Context context, final String carrierName) {
        boolean bRoaming = false;

        try {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);

            if (subscriptionManager.getActiveSubscriptionInfoCount() > 1) {
                bRoaming = isRoamingOnCarrier(context, carrierName);
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
                bRoaming = telephonyManager.isNetworkRoaming();
            }
        }
        catch (Throwable ignored) {
        }

        return bRoaming;
    }

    public final boolean isRoamingOnCarrier(final Context context, String carrierName) {
        final SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        final List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
        for (SubscriptionInfo si:subscriptionInfos) {
            final String carrier = si.getCarrierName().toString();
            final boolean isNetworkRoaming = subscriptionManager.isNetworkRoaming(si.getSubscriptionId());
            if (carrierName.equalsIgnoreCase(carrier) && isNetworkRoaming) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checked only when the flag is on and the API level is Q or higher. An empty set means not
     * emergency.
     */
    public final boolean isEmergencyNumber(String number) {
        boolean collectEmergencyNumbers = application.getPreferences()
            .getBoolean("DMA_COLLECT_EMERGENCY_NUMBERS",FeatureFlags.COLLECT_EMERGENCY_NUMBERS);
        if (collectEmergencyNumbers && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean noSims = application.getTelephonyManager().getSimState() ==
                        TelephonyManager.SIM_STATE_ABSENT;
                Set<String> emergencyNumbers =  EmergencyNumbersUtils.getEmergencyNumbers(application, noSims);
                if (emergencyNumbers.isEmpty()) {
                    return false;
                } else {
                    return emergencyNumbers.contains(number);
                }
        }
        return false;
    }

    public final boolean isZipProfileCached(String workingUrl) {
        // "zip://" is replaced by "http://"
        String httpUrl = "http://" + workingUrl.substring(6);
        final String urlZip = httpUrl.substring(0, httpUrl.indexOf(".zip/") + 4);
        return zipCacheManager.getIfCached(urlZip) != null;
    }

    public static void onPhoneFoundOnUi(final AbstractCallReceiver receiver,
                                        final ContextWrapperEx context,
                                        final boolean dialMyAppEnabled, final String number,
                                        final CallInfo callInfo, final Intent intent,
                                         final String originalPhoneNumber) {
            receiver.onPhoneFound(context, dialMyAppEnabled, number, callInfo, intent, originalPhoneNumber);
    }

    public static void startIntercommunicationFor(AbstractCallReceiver receiver, String phoneNumber) {
        receiver.startIntercommunication(phoneNumber);
    }

    public static void resetSameCallCounters(BaseApplication application) {
        application.getPreferences().putInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", 0);
        application.getPreferences().putLong("DMA_SAME_CALL_FIRST_CALL_TIME", 0L);
        application.getPreferences().putString("DMA_SAME_CALL_LAST_CALL_PHONE_NUMBER", "");
    }

    public abstract String extractPhoneNumber(final Intent intent);

    public abstract int getReceiverState();

    public abstract String buildWorkingUrl(CallInfo callInfo);


    /**
     * Reads a separate preference file. A JSON error stops loading but keeps the entries already
     * added.
     */
    public static Map<String, Interceptor> loadInterceptors(final Context context) {
        final Map<String, Interceptor> interceptors = new HashMap<String, Interceptor>();
        final PreferencesHolder p = new PreferencesHolder(context.getSharedPreferences("AbstractCallReceiverPreferences", Context.MODE_PRIVATE));
        try {
            final String interceptorsJsonMap = p.getString("INTERCEPTORS_MAP", null);
            if (interceptorsJsonMap == null) {
                return interceptors;
            }
            final JSONObject map = new JSONObject(interceptorsJsonMap);
            final Iterator<String> interceptorsIterator = map.keys();
            while (interceptorsIterator.hasNext()) {
                final String phone = interceptorsIterator.next();
                interceptors.put(phone, Interceptor.fromJson(map.getString(phone)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return interceptors;
    }

    /**
     * Counts calls per SHA-256 of the number for the current local day. The map is written back
     * before the comparison, so every call is counted, including ones that then return true. With
     * the default limit of 10, the 11th call of the day returns true.
     */
    public static boolean exceedsDailyCallLimit(final String number, final BaseApplication application) {
        final String todayString = "DATE_" + new SimpleDateFormat("yyyyMMdd").format(new Date());

        final String hashString = sha256Hex(number);

        final Map<String, String> numberToCounters = application.getPreferences().loadMap("dma_dailyCallCounter");

        // The "DATE_yyyyMMdd" entry marks which day the map belongs to. A missing marker means a
        // new day, and all counters are dropped.
        if (!numberToCounters.containsKey(todayString)) {
            // clean out old data
            numberToCounters.clear();
            numberToCounters.put(todayString, "24h");
        }

        final String counterString = numberToCounters.get(hashString);
        final int counterInt = TextUtils.isEmpty(counterString) ? 0 : Integer.parseInt(counterString);

        final int currentCount = counterInt + 1;

        numberToCounters.put(hashString, currentCount + "");
        application.getPreferences().saveMap("dma_dailyCallCounter", numberToCounters);

        // The comparison is strict, so exactly the limit is still allowed.
        final int countLimit = application.getPreferences().
                getInt("dma_number_of_x_calls_ignore_daily", 10);
        // return true or false AFTER counter was changed.
        return currentCount > countLimit;
    }
}
