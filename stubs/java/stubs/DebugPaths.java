package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API server's debug path /phone.debug, which DebugPlugin posts {"action": ..., "data": {...}}
 * to. The one action sent, "forgetMe", names the device by its "imei" and, where the device has
 * one, its "serial"; the stand-in keeps nothing about devices, so it records the request and
 * answers which device it forgot. A body it cannot read, another action or a device without an
 * imei is refused with 400.
 */
class DebugPaths {
    static final String PHONE_DEBUG = "/phone.debug";

    static void register(final StandInServer server) {
        server.handle(PHONE_DEBUG, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> record = new LinkedHashMap<>();
                try {
                    JSONObject body = new JSONObject(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
                    record.put("action", body.getString("action"));
                    JSONObject data = body.getJSONObject("data");
                    record.put("imei", data.optString("imei"));
                    record.put("serial", data.optString("serial"));
                } catch (JSONException e) {
                    StandInServer.answer(exchange, 400, "application/json", "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
                    return;
                }
                if (!"forgetMe".equals(record.get("action"))) {
                    StandInServer.answer(exchange, 400, "application/json", "{\"error\":\"unknown action\"}");
                    return;
                }
                if (record.get("imei").isEmpty()) {
                    StandInServer.answer(exchange, 400, "application/json", "{\"error\":\"imei is required\"}");
                    return;
                }
                server.record(PHONE_DEBUG, record);
                JSONObject answer = new JSONObject();
                try {
                    answer.put("forgotten", new JSONObject().put("imei", record.get("imei")).put("serial", record.get("serial")));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                StandInServer.answer(exchange, 200, "application/json", answer.toString());
            }
        });
    }
}
