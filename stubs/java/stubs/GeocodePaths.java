package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Google Geocoding service's reverse lookup (/maps/api/geocode/json?latlng=
 * <lat>,<lng>&language=..), answered from the table in the data folder's geocode.json:
 * {"<lat>,<lng>": {"route": "Main Street", "street_number": "12", "locality": "Delft"}, ...}.
 * A position in the table (compared as numbers) gets status OK with one result whose
 * address_components carry each entry as {"long_name": value, "types": [key]}; another position
 * gets ZERO_RESULTS, and a latlng that is not two numbers INVALID_REQUEST, each with no results.
 * Every request is recorded under the path.
 */
class GeocodePaths {
    static final String GEOCODE = "/maps/api/geocode/json";

    static void register(final StandInServer server) {
        server.handle(GEOCODE, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = StandInServer.query(exchange);
                server.record(GEOCODE, query);
                try {
                    JSONObject answer = new JSONObject().put("results", new JSONArray());
                    String[] position = query.getOrDefault("latlng", "").split(",");
                    if (position.length != 2) {
                        answer.put("status", "INVALID_REQUEST");
                    } else {
                        JSONObject place = find(server.dataDir, Double.parseDouble(position[0]), Double.parseDouble(position[1]));
                        answer.put("status", place == null ? "ZERO_RESULTS" : "OK");
                        if (place != null)
                            answer.getJSONArray("results").put(place);
                    }
                    StandInServer.answer(exchange, 200, "application/json", answer.toString());
                } catch (NumberFormatException e) {
                    StandInServer.answer(exchange, 200, "application/json", "{\"status\":\"INVALID_REQUEST\",\"results\":[]}");
                } catch (JSONException e) {
                    StandInServer.answer(exchange, 500, "application/json", "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
                }
            }
        });
    }

    /** The table's result for the position, or null. */
    static JSONObject find(File dataDir, double latitude, double longitude) throws IOException, JSONException {
        File file = new File(dataDir, "geocode.json");
        if (!file.isFile())
            return null;
        JSONObject table = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        for (Iterator<String> keys = table.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String[] position = key.split(",");
            if (Double.parseDouble(position[0]) != latitude || Double.parseDouble(position[1]) != longitude)
                continue;
            JSONObject entry = table.getJSONObject(key);
            JSONArray components = new JSONArray();
            for (Iterator<String> types = entry.keys(); types.hasNext(); ) {
                String type = types.next();
                components.put(new JSONObject().put("long_name", entry.getString(type)).put("types", new JSONArray().put(type)));
            }
            return new JSONObject().put("address_components", components);
        }
        return null;
    }
}
