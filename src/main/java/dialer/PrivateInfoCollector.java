/*
 * Gathers the SIM line numbers once, in the constructor, and serves them to the JSON payload built
 * by toJson. The constructor reads the legacy line number first, then each active subscription's
 * number, skipping empty values. The set stays empty when the user has not consented or the phone
 * permissions are missing.
 */
package dialer;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.resources.FeatureFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;

/**
 * What the device tells about its user: the line numbers of its SIMs, read with the phone
 * permissions and only once the user consented to share private info (as for the own number).
 */
public class PrivateInfoCollector {
    /**
     * A LinkedHashSet keeps first-seen order and drops repeats, so a number reported by both
     * getLine1Number and a subscription is listed once.
     */
    private final Set<String> phoneNumbers = new LinkedHashSet<String>();

    public PrivateInfoCollector(BaseApplication application) {
        // Without consent the constructor returns before any telephony call, so getPhoneNumbers
        // and toJson report no numbers.
        if (!PreferenceManager.getDefaultSharedPreferences(application)
                .getBoolean(RequestSendPrivateInfoHelper.DMA_SEND_PRIVATE_INFO, FeatureFlags.DEFAULT_SEND_PRIVATE_INFO)) {
            return;
        }
        try {
            addNumber(application.getTelephonyManager().getLine1Number());
            // getActiveSubscriptionInfoList can return null, which the check below treats as no
            // subscriptions.
            final List<SubscriptionInfo> subscriptions = ((SubscriptionManager) application.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                    .getActiveSubscriptionInfoList();
            if (subscriptions != null) {
                for (SubscriptionInfo subscription : subscriptions) {
                    addNumber(subscription.getNumber());
                }
            }
        } catch (SecurityException e) {
            // Numbers added before the exception was thrown stay in the set.
            BaseApplication.logInfo("SIM numbers not readable without the phone permissions");
        }
    }

    private void addNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            phoneNumbers.add(number);
        }
    }

    public Set<String> getPhoneNumbers() {
        // Returns the collector's own set, not a copy.
        return phoneNumbers;
    }

    /**
     * {"deviceId": the library's device id, "phoneNumbers": [...] when withPhoneNumbers}.
     */
    public JSONObject toJson(boolean withPhoneNumbers, BaseApplication application) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("deviceId", application.getDmaDeviceId());
        if (withPhoneNumbers) {
            // When withPhoneNumbers is true and no numbers were read, the key is still written, as
            // an empty array.
            json.put("phoneNumbers", new JSONArray(phoneNumbers));
        }
        return json;
    }
}
