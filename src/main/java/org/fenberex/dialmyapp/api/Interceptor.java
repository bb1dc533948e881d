package org.fenberex.dialmyapp.api;

import android.content.Intent;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A number the embedding app handles itself: instead of the call, the activity of the intent is
 * started, on SIMs of the country simCountryIso (upper case ISO 3166) or, when it is null, on any
 * SIM. Stored as {"intent": <intent URI>, "simCountryIso": <iso>}.
 */
public class Interceptor {
    public final Intent intent;
    public final String simCountryIso;

    public Interceptor(Intent intent, String simCountryIso) {
        this.intent = intent;
        this.simCountryIso = simCountryIso;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getSimCountryIso() {
        return simCountryIso;
    }

    public String toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("intent", intent.toUri(Intent.URI_INTENT_SCHEME));
        json.putOpt("simCountryIso", simCountryIso);
        return json.toString();
    }

    public static Interceptor fromJson(String text) throws JSONException {
        final JSONObject json = new JSONObject(text);
        try {
            return new Interceptor(Intent.parseUri(json.getString("intent"), Intent.URI_INTENT_SCHEME),
                    json.optString("simCountryIso", null));
        } catch (URISyntaxException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * An intent URI ("intent:#Intent;component=...;end") handed over by a page, for any SIM.
     */
    public static Interceptor fromString(String intentUri) throws JSONException {
        try {
            return new Interceptor(Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME), null);
        } catch (URISyntaxException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
