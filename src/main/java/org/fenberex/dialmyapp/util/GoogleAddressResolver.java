/*
 * Turns a latitude and longitude into a street address using a geocoding web service reached
 * through the app's network layer. The URL is built from a format template plus the locale, and
 * the request runs through runSync. The JSON body then yields one Address with street number,
 * street and locality from the first result.
 */
package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.location.Address;

import parser.JsonResponseHandler;

import net.HttpRequest;
import net.HttpMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.netconnection.NetConnection;

public class GoogleAddressResolver {
    /**
     * %1$f and %2$f take latitude and longitude, %3$s the geocoding host, and the locale text is
     * appended after "language=".
     */
    private static final String GOOGLE_ADDRESS_API_URL = "https://%3$s/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=";
    private static final String RESPONSE_STATUS = "status";
    private static final String RESPONSE_VALUE_OK = "OK";
    private static final String RESPONSE_RESULTS = "results";
    private static final String RESPONSE_ADDRESS_COMPONENTS = "address_components";
    private static final String RESPONSE_TYPES = "types";
    private static final String RESPONSE_VALUE_STREET_NUMBER = "street_number";
    private static final String RESPONSE_VALUE_STREET_ROUTE = "route";
    private static final String RESPONSE_VALUE_STREET_LOCALITY = "locality";
    private static final String RESPONSE_LONG_NAME = "long_name";


    /**
     * Returns null when the status is not OK, an empty list when OK comes with no results, and
     * otherwise a one-element list. A missing JSON key makes getString or getJSONArray throw
     * JSONException, which reaches the caller.
     */
    public static List<Address> getFromLocationHttp(double latitude, double longitude, Locale locale, Context context) throws Exception {
        // For example, latitude 52.1, longitude 4.3 and locale en_US give
        // "latlng=52.100000,4.300000&sensor=true&language=en_US": %f prints six decimals, with a
        // dot whatever the default locale is.
        String url = String.format(Locale.US, GOOGLE_ADDRESS_API_URL + locale, latitude, longitude, RestClientConfiguration.getGeocodeServerHost(context));
        NetConnection netConnection = NetConnection.getInstance(context);
        HttpRequest request = new HttpRequest(HttpMethod.GET, url);
        request.setExternal(true);
        request.setAnonymous(true);
        request.setResponseHandler(new JsonResponseHandler());
        JSONObject jsonObject = (JSONObject) netConnection.runSync(request).getBody();
        List<Address> address = new ArrayList<>();
        if (RESPONSE_VALUE_OK.equalsIgnoreCase(jsonObject.getString(RESPONSE_STATUS))) {
            JSONArray results = jsonObject.getJSONArray(RESPONSE_RESULTS);
            if (results.length() > 0) {
                // Only the first result is used; later ones are ignored.
                JSONObject place = results.getJSONObject(0);
                // Built with the requested locale, the same one appended to the URL.
                Address addressMy = new Address(locale);
                JSONArray addressComponents = place.getJSONArray(RESPONSE_ADDRESS_COMPONENTS);
                // Each type of a component is compared, and a later component of the same type
                // overwrites the earlier value.
                for (int j = 0; j < addressComponents.length(); j++) {
                    JSONObject addressComponent = addressComponents.getJSONObject(j);
                    JSONArray types = addressComponent.getJSONArray(RESPONSE_TYPES);
                    for (int i = 0; i < types.length(); i++) {
                        String type = types.getString(i);
                        if (RESPONSE_VALUE_STREET_NUMBER.equals(type)) {
                            addressMy.setSubThoroughfare(addressComponent.getString(RESPONSE_LONG_NAME));
                        }

                        if (RESPONSE_VALUE_STREET_ROUTE.equals(type)) {
                            addressMy.setThoroughfare(addressComponent.getString(RESPONSE_LONG_NAME));
                        }

                        if (RESPONSE_VALUE_STREET_LOCALITY.equals(type)) {
                            addressMy.setLocality(addressComponent.getString(RESPONSE_LONG_NAME));
                        }
                    }
                }
                address.add(addressMy);
            }
            return address;
        }
        return null;
    }
}
