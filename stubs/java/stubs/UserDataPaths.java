package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API server's paths for the device's user data and the app's configuration.
 * /phone.userdata takes the user data (a JSON object with at least deviceId), keeps it as
 * userdata/<deviceId>.json in the data folder and answers the owner-number patterns that
 * owners.json lists for the SIM country sent ({"<country>": ["<regex>", ...]}) and the
 * UserDataManager interval of the app's configuration. /phone.config answers the configuration of
 * the app named by the "android" parameter, config/<package>.json ({"enabled", "scopeIgnored",
 * "updateIntervals": {"<subsystem>": ms}}), or {} when it has none.
 */
class UserDataPaths {
    static final String USER_DATA = "/phone.userdata";
    static final String CONFIG = "/phone.config";

    static void register(final StandInServer server) {
        server.handle(USER_DATA, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String text = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
                JSONObject data;
                try {
                    data = new JSONObject(text);
                } catch (JSONException e) {
                    StandInServer.answer(exchange, 400, "application/json", "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
                    return;
                }
                String deviceId = new File(data.optString("deviceId")).getName();
                if (deviceId.isEmpty()) {
                    StandInServer.answer(exchange, 400, "application/json", "{\"error\":\"deviceId is required\"}");
                    return;
                }
                File dir = new File(server.dataDir, "userdata");
                dir.mkdirs();
                Files.write(new File(dir, deviceId + ".json").toPath(), text.getBytes(StandardCharsets.UTF_8));
                Map<String, String> record = new LinkedHashMap<>(StandInServer.query(exchange));
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    record.put(key, String.valueOf(data.opt(key)));
                }
                server.record(USER_DATA, record);

                JSONObject answer = new JSONObject();
                try {
                    Object owners = read(new File(server.dataDir, "owners.json")).opt(data.optString("simCountry"));
                    if (owners != null)
                        answer.put("ownerWildcard", owners);
                    JSONObject intervals = config(server, record.get("android")).optJSONObject("updateIntervals");
                    if (intervals != null && intervals.has("UserDataManager"))
                        answer.put("updateInterval", intervals.get("UserDataManager"));
                } catch (JSONException e) {
                    StandInServer.answer(exchange, 500, "application/json", "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
                    return;
                }
                StandInServer.answer(exchange, 200, "application/json", answer.toString());
            }
        });

        server.handle(CONFIG, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = StandInServer.query(exchange);
                if (query.getOrDefault("android", "").isEmpty()) {
                    StandInServer.answer(exchange, 400, "application/json", "{\"error\":\"the android parameter names the app\"}");
                    return;
                }
                server.record(CONFIG, query);
                try {
                    StandInServer.answer(exchange, 200, "application/json", config(server, query.get("android")).toString());
                } catch (JSONException e) {
                    StandInServer.answer(exchange, 500, "application/json", "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
                }
            }
        });
    }

    private static JSONObject config(StandInServer server, String appPackage) throws IOException, JSONException {
        return read(new File(server.dataDir, "config/" + new File(String.valueOf(appPackage)).getName() + ".json"));
    }

    private static JSONObject read(File file) throws IOException, JSONException {
        return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }
}
