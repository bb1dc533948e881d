/*
 * Checks how FcmHandler sends a push token to the subscribe endpoint of the rule's server. The
 * first test shows that only one token is sent within the limit period, with its fields as
 * recorded by the server. The second shows that a token left pending in preferences is sent later
 * by retry work the start enqueues. Listener callbacks are counted in AtomicIntegers and polled
 * with waitFor, and WorkManager's records confirm the retry work finished.
 */
package org.fenberex.dialmyapp.messages.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StandInRule.waitFor;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkQuery;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class PushSubscriptionTest {
    /**
     * Requests to this path are recorded by the rule's server as maps of field names to values.
     */
    private static final String SUBSCRIBE = "/frontier-api/pushes/firebase/subscribe";
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferencesHolder preferences = new PreferencesHolder(context);

    @Test
    public void tokenIsSubscribedOnceWithinTheLimitPeriod() throws Exception {
        // Runs the start's posted work before any token arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        final AtomicInteger successes = new AtomicInteger();
        final AtomicInteger errors = new AtomicInteger();
        FcmHandler.OnSubscribePushesListener listener = new FcmHandler.OnSubscribePushesListener() {
            @Override
            public void onSuccess() {
                successes.incrementAndGet();
            }

            @Override
            public void onError() {
                errors.incrementAndGet();
            }
        };
        // Only appVersion is given, and it is sent on as a field of the same name.
        Bundle extras = new Bundle();
        extras.putString("appVersion", "2.1");

        // an empty token is refused before it uses up the limit period
        FcmHandler.onTokenReceived(context, "", extras, listener);
        // token-1 is sent, and token-2 arrives within the limit period with no extras, so exactly
        // one request is recorded.
        FcmHandler.onTokenReceived(context, "token-1", extras, listener);
        FcmHandler.onTokenReceived(context, "token-2", null, listener);
        waitFor("the subscription", () -> successes.get() == 1);

        List<Map<String, String>> subscriptions = standIn.server.recorded(SUBSCRIBE);
        assertEquals(1, subscriptions.size());
        assertEquals("token-1", subscriptions.get(0).get("userId"));
        assertEquals("gms", subscriptions.get(0).get("provider"));
        assertEquals("2.1", subscriptions.get(0).get("appVersion"));
        assertEquals(0, errors.get());
        // After a successful send, getToken returns null and push_token_last_subscription holds a
        // value.
        assertNull(FcmHandler.getToken(context));
        assertNotNull(preferences.getString("push_token_last_subscription"));
    }

    @Test
    public void aTokenLeftPendingIsSentByTheRetryWorkThatTheStartEnqueues() throws Exception {
        // A token stored under userId is the one getToken reports and the one the retry work
        // sends.
        preferences.putString("userId", "pending-token");
        // the retry work waits one limit period (an hour unless set), timed by WorkManager on the real clock
        preferences.putLong("FcmHandler_subscribeLimitPeriod", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // Once the retried request goes out the stored token is cleared, and exactly one request
        // carries it.
        waitFor("the retried subscription", () -> FcmHandler.getToken(context) == null);
        List<Map<String, String>> subscriptions = standIn.server.recorded(SUBSCRIBE);
        assertEquals(1, subscriptions.size());
        assertEquals("pending-token", subscriptions.get(0).get("userId"));
        waitFor("the retry work's end", () -> retryWorkSucceeded());
    }

    private boolean retryWorkSucceeded() {
        try {
            // Asks WorkManager for succeeded work tagged with this prefix; the future's checked
            // exceptions become AssertionError so the method can be used inside waitFor's lambda.
            return WakeUpServiceJob.getWorkManager(context).getWorkInfos(WorkQuery.Builder.fromStates(
                    Collections.singletonList(WorkInfo.State.SUCCEEDED)).build()).get().stream()
                    .anyMatch(info -> info.getTags().stream().anyMatch(tag -> tag.startsWith("one_time_start_PushSubscribeWorkHelper_")));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
