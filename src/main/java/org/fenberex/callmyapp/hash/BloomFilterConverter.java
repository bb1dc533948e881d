package org.fenberex.callmyapp.hash;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON form of the phone filter: {"numHashFunctions": k, "bits": "<Base64 of the bit
 * array>"} (beside "version", which the caller reads).
 */
public class BloomFilterConverter {

    public static BloomFilter fromJson(JSONObject json) throws JSONException {
        final byte[] bits;
        try {
            bits = Base64.decode(json.getString("bits"), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new JSONException("bits: " + e.getMessage());
        }
        if (bits.length == 0) {
            throw new JSONException("bits: empty");
        }
        return new BloomFilter(bits, json.getInt("numHashFunctions"));
    }
}
