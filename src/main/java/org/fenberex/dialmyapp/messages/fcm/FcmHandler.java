/*
 * Registers the push-service token with the server and routes incoming push payloads.
 * onTokenReceived checks a persisted rate limit and then stores the token. It builds a JSON body
 * from the optional Bundle plus the token and provider, and posts it through NetConnection.runSync
 * on a background executor. The outcome goes to the listener on the UI thread, and the stored
 * token is cleared only on success. checkPushSubscription treats a token still in preferences as
 * unsent and schedules a one-time wake-up job. onNewMessageReceived validates the payload, drops
 * it during ignore periods, saves the raw text and hands its "dma_library_data" object to
 * PhoneUtils.
 */
package org.fenberex.dialmyapp.messages.fcm;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import net.HttpMethod;
import net.HttpRequest;
import net.HttpResponse;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

import parser.DefaultResponseHandler;

public class FcmHandler {
    /**
     * Relative path sent as the path of the POST request built in onTokenReceived;
     * NetConnection.buildCall turns it into a call on the shared RESTClient.
     */
    private static final String FCM_SUBSCRIBE_PATH = "/frontier-api/pushes/firebase/subscribe";
    public static final String TAG = "FcmHandler";
    public static final String LIB_LOG_TAG = "DMA_LIB:";
    public static final String FCM_LOG_TAG = "FCM:";
    private static final String PUSH_RECEIVED_TIME = "push_received_time";
    /**
     * The same key names the stored token in preferences and the token field of the subscribe
     * body, so a Bundle entry under this key is overwritten by the real token.
     */
    private static final String FCM_TOKEN_KEY = "userId";
    private static final String PUSH_PROVIDER_TAG = "provider";
    /**
     * Holds the wall-clock millis of the last successful subscribe, as a decimal string.
     */
    private static final String PUSH_TOKEN_LAST_SUBSCRIPTION = "push_token_last_subscription";

    /**
     * A non-empty result means the token has not been confirmed by the server, because
     * onTokenReceived clears it only after a successful response.
     */
    public static String getToken(Context context) {
        return new PreferencesHolder(context).getString(FCM_TOKEN_KEY);
    }

    private static void storeToken(Context context, String token) {
        new PreferencesHolder(context).putString(FCM_TOKEN_KEY, token);
    }

    private static void clearToken(Context context) {
        new PreferencesHolder(context).remove(FCM_TOKEN_KEY);
    }

    /**
     * Returns true at most once per period and records that attempt. For example, with the default
     * one-hour period and a last attempt 30 minutes ago, 30 < 60 gives false and the stamp is
     * kept. At 65 minutes it passes and now becomes the new stamp. The first call passes because
     * the stored attempt defaults to 0. The stamp is written before any request is sent, so a
     * failed request still uses up the window. Any exception yields false.
     */
    private static boolean isRateLimitPassed(Context context) {
        boolean result = false;
        try {
            PreferencesHolder prefs = new PreferencesHolder(context);

            long now = System.currentTimeMillis();
            long lastAttempt = prefs.getLong("FcmHandler_subscribeAttempt", 0);
            // The period comes from preferences, falling back to one hour when no value is stored.
            long limitation = prefs.getLong("FcmHandler_subscribeLimitPeriod", TimeUnit.HOURS.toMillis(1));

            if (now - lastAttempt < limitation) {
                log_fcm("isRateLimitPassed: false");
            } else {
                prefs.putLong("FcmHandler_subscribeAttempt", now);
                result = true;
                log_fcm("isRateLimitPassed: true");
            }
        } catch (Throwable e) {
            log_fcm("isRateLimitPassed err: " + e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Only a non-empty stored token triggers the job; after a successful subscribe the token is
     * cleared, so nothing is scheduled.
     */
    public static void checkPushSubscription(Context context) {
        // if push service token exists and not sent to the server then schedule a job:
        String token = FcmHandler.getToken(context);
        if (!TextUtils.isEmpty(token)) {
            BaseApplication.logInfo("checkPushSubscription: unsent push service token is detected - schedule job to subscribe on pushes...");
            scheduleRepeatSubscribeWork(context);
        }
    }

    /**
     * The job's first argument after the name is the same rate-limit period that isRateLimitPassed
     * uses, so the retry is tied to that window. The name carries the current time, so names
     * differ from call to call.
     */
    private static void scheduleRepeatSubscribeWork(Context context) {
        PreferencesHolder prefs = new PreferencesHolder(context);
        long limitation = prefs.getLong("FcmHandler_subscribeLimitPeriod", TimeUnit.HOURS.toMillis(1));
        long delta = 10 * 1000L; // 10 seconds
        WakeUpServiceJob.enqueueOneTimeWorkOnMainThread(
                "PushSubscribeWorkHelper_" + System.currentTimeMillis(),
                limitation,
                delta,
                null,
                context
        );
    }

    private static void log_fcm(String message) {
        log_fcm(message, false);
    }

    private static void log_fcm(String message, boolean debugVerbose) {
        BaseApplication.logInfo(FCM_LOG_TAG + " " + LIB_LOG_TAG + " " + message);
    }

    /**
     * True if either ignore period is active; the intercept check runs first and short-circuits.
     * If a check throws, the result is false and the push is processed.
     */
    private static boolean shouldIgnorePush(Context context) {
        boolean shouldIgnorePush = false;
        try {
            boolean isInIgnorePushPeriodAfterInterceptEvent = IntercommunicationHelper.isInIgnorePushPeriodAfterInterceptEvent(context);
            if (isInIgnorePushPeriodAfterInterceptEvent) {
                return true;
            }

            boolean isInIgnorePushPeriodAfterCcEvent = IntercommunicationHelper.isInIgnorePushPeriodAfterCcEvent(context);
            if (isInIgnorePushPeriodAfterCcEvent) {
                return true;
            }
        } catch (Exception e) {
            log_fcm("shouldIgnorePush: " + e.getLocalizedMessage());
            shouldIgnorePush = false;
        }

        return shouldIgnorePush;
    }

    /**
     * Checks run in order: null context, empty payload, ignore periods, JSON parse, empty object.
     * Each failure only logs and returns, and outer exceptions are caught as well.
     */
    public static void onNewMessageReceived(Context context, String payload) {
        try {
            log_fcm("onNewMessageReceived", true);

            if (context == null) {
                log_fcm("Context is required");
                return;
            }

            if (payload == null || payload.isEmpty()) {
                log_fcm("Push payload is empty");
                return;
            }

            if (shouldIgnorePush(context)) {
                log_fcm("Ignore push due to CC or Intercept events is confirmed; skip processing");
                return;
            }

            try {
                JSONObject json = new JSONObject(payload);
                // A payload of "{}" parses without error but is rejected here, before anything is
                // saved.
                if (json.length() == 0) {
                    log_fcm("Error onNewMessageReceived: json from payload is empty");
                    return;
                }

                // The raw payload is saved to default shared preferences before library
                // processing, so it is kept even if that processing fails.
                PreferencesHolder prefs = new PreferencesHolder(PreferenceManager.getDefaultSharedPreferences(context));
                prefs.putString("dma_latest_push_payload", payload);

                processingPayloadForLibrary(context, json);
            } catch (JSONException e) {
                log_fcm("Error onNewMessageReceived: " + e.getLocalizedMessage());
            }
        } catch (Exception e) {
            log_fcm("onNewMessageReceived: " + e.getLocalizedMessage(), true);
        }
    }

    /**
     * A null Bundle gives an empty object. A value that JSONObject.put rejects, such as a NaN
     * double, is skipped without logging, and the other keys are still copied.
     */
    private static JSONObject convertBundleToJson(Bundle bundle) {
        JSONObject obj = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    obj.put(key, bundle.get(key));
                } catch (JSONException e) {
                }
            }
        }
        return obj;
    }

    public static void onTokenReceived(final Context context,
                                       final String token,
                                       final Bundle additionalData,
                                       final OnSubscribePushesListener listener) {
        try {
            log_fcm("onTokenReceived", true);

            if (token == null || token.isEmpty()) {
                log_fcm("Error subscribe on Pushes: token is empty");
                return;
            }

            // A rate-limited call returns before storeToken, so the token is stored only once an
            // attempt is actually made.
            if (!isRateLimitPassed(context)) {
                log_fcm("onTokenReceived err: send registration token - request rate limit is not passed yet", true);
                return;
            }

            final JSONObject data = convertBundleToJson(additionalData);

            try {
                data.put(FCM_TOKEN_KEY, token);
                // optString returns "" for a missing key, so "gms" is set when the provider is
                // absent or empty; a provider given in the Bundle is kept.
                if (data.optString(PUSH_PROVIDER_TAG).isEmpty()) {
                    data.put(PUSH_PROVIDER_TAG, "gms");
                }
            } catch (JSONException e) {
                log_fcm("Error subscribe on Pushes: " + e.getLocalizedMessage());
            }

            // The token is stored before the request so that checkPushSubscription can find it and
            // reschedule if the request fails.
            storeToken(context, token);

            final BaseApplication application = InjectingRef.getApplicationInstance(context);
            if (application != null) {
                final NetConnection netConnection = NetConnection.getInstance(context);

                HttpRequest request =
                        new HttpRequest(HttpMethod.POST, FCM_SUBSCRIBE_PATH);
                request.setBody(data.toString());
                // buildCall turns this flag into RestRequest.BACKOFF_STEPS retries unless the
                // request is immediate, and runSync sends through executeWithRetry.
                request.setRetryEnabled(true);
                request.setResponseHandler(new DefaultResponseHandler());

                // The blocking runSync call runs on the application's executor, because runSync
                // must stay off the main thread.
                application.execute(new Runnable() {
                    @Override
                    public void run() {
                        HttpResponse response = netConnection.runSync(request);

                        // runSync returns null when the request failed with an exception
                        final String responseBody = response != null ? (String) response.getBody() : null;

                        // A null body covers both a null response from runSync and a response
                        // without a body; both count as failure below.
                        if (responseBody == null) {
                            application.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    log_fcm("request_error " + request.getFileName());
                                }
                            });
                        }

                        application.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (responseBody == null) {
                                    log_fcm("Error register FCM");

                                    if (listener != null) {
                                        listener.onError();
                                    }
                                } else {
                                    log_fcm("Success register FCM");

                                    // On success the timestamp is recorded, then the listener is
                                    // notified, then the token is cleared so checkPushSubscription
                                    // stops scheduling retries.
                                    saveSuccessTimestampInPrefs(context);

                                    if (listener != null) {
                                        listener.onSuccess();
                                    }

                                    clearToken(context);
                                }
                            }
                        });
                    }
                });
            } else {
                log_fcm("application instance is null");
            }
        } catch (Exception e) {
            log_fcm("onTokenReceived: " + e.getLocalizedMessage(), true);
        }
    }

    /**
     * Only a nested JSON object under "dma_library_data" with at least one key is handled.
     * optJSONObject returns null for a missing key or a non-object value, which takes the "not
     * found" branch.
     */
    private static void processingPayloadForLibrary(Context context, JSONObject mainJson) {
        log_fcm("Start parse push payload");

        try {
            JSONObject dmaLibPayloadObj = mainJson.optJSONObject("dma_library_data");
            if (dmaLibPayloadObj != null && dmaLibPayloadObj.length() > 0) {
                log_fcm("Payload for DMA library has FOUND");

                saveTimeInPrefs(context);

                PhoneUtils phoneUtils = new PhoneUtils(context);
                phoneUtils.handleLibraryPayload(dmaLibPayloadObj);
            } else {
                log_fcm("Payload for DMA library HAS NOT found or empty");
            }
        } catch (Exception e) {
            log_fcm("error parse push data:" + e.getLocalizedMessage());
        }

        log_fcm("End parse push payload");
    }

    /**
     * Written to the application's preferences, not to the default shared preferences that hold
     * the raw payload.
     */
    private static void saveTimeInPrefs(Context context) {
        try {
            BaseApplication application = InjectingRef.getApplicationInstance(context);
            if (application != null) {
                application.getPreferences().putString(PUSH_RECEIVED_TIME, String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            log_fcm("saveTimeInPrefs: " + e.getLocalizedMessage());
        }
    }

    private static void saveSuccessTimestampInPrefs(Context context) {
        try {
            BaseApplication app = InjectingRef.getApplicationInstance(context);
            if (app != null) {
                app.getPreferences().putString(
                        PUSH_TOKEN_LAST_SUBSCRIPTION,
                        String.valueOf(System.currentTimeMillis())
                );
            }
        } catch (Exception e) {
            log_fcm("saveSuccessTimestampInPrefs" + e.getLocalizedMessage());
        }
    }

    /**
     * Called on the UI thread, once per request actually sent; early returns in onTokenReceived
     * call neither method.
     */
    public interface OnSubscribePushesListener {
        void onSuccess();

        void onError();
    }
}
