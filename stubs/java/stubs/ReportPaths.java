package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The paths things are reported to: the analytics collector (Measurement Protocol v1: /collect
 * takes one hit, /batch up to 20, one URL-encoded hit a line), the API server's log upload
 * (/logs.upload, multipart files stored in the data folder under logs/<pid>/) and its push
 * subscription (/frontier-api/pushes/firebase/subscribe, a JSON object with userId and provider).
 * Unlike the real collector, a hit that cannot be read is refused with 400, so it shows.
 */
class ReportPaths {
    static final String COLLECT = "/collect";
    static final String BATCH = "/batch";
    static final String LOGS_UPLOAD = "/logs.upload";
    static final String PUSH_SUBSCRIBE = "/frontier-api/pushes/firebase/subscribe";
    /**
     * A hit needs cid here, while the real collector takes uid in its place, so a hit with only
     * uid passes there and is refused here.
     */
    private static final String[] HIT_FIELDS = {"v", "tid", "t", "cid"};

    static void register(final StandInServer server) {
        server.handle(COLLECT, hits(server, COLLECT, 1));
        server.handle(BATCH, hits(server, BATCH, 20));

        server.handle(LOGS_UPLOAD, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = StandInServer.query(exchange);
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                String pid = new File(query.getOrDefault("pid", "")).getName();
                if (pid.isEmpty() || type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
                    StandInServer.answer(exchange, 400, "text/plain", "a pid and multipart/form-data files are required");
                    return;
                }
                File dir = new File(server.dataDir, "logs/" + pid);
                dir.mkdirs();
                // Everything after "boundary=" is taken, so a quoted boundary, which multipart
                // allows, or a later parameter stays in it and no part is found.
                String files = storeParts(StandInServer.body(exchange), type.substring(type.indexOf("boundary=") + 9), dir);
                Map<String, String> record = new LinkedHashMap<>(query);
                record.put("files", files);
                server.record(LOGS_UPLOAD, record);
                StandInServer.answer(exchange, 200, "text/plain", "stored " + files);
            }
        });

        server.handle(PUSH_SUBSCRIBE, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> record = new LinkedHashMap<>();
                try {
                    JSONObject body = new JSONObject(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
                    for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        record.put(key, body.getString(key));
                    }
                } catch (JSONException e) {
                    StandInServer.answer(exchange, 400, "application/json", "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
                    return;
                }
                if (record.getOrDefault("userId", "").isEmpty() || record.getOrDefault("provider", "").isEmpty()) {
                    StandInServer.answer(exchange, 400, "application/json", "{\"error\":\"userId and provider are required\"}");
                    return;
                }
                server.record(PUSH_SUBSCRIBE, record);
                StandInServer.answer(exchange, 200, "application/json", new JSONObject(record).toString());
            }
        });
    }

    /** Records every hit, or none when one of them cannot be read or there are too many. */
    private static HttpHandler hits(final StandInServer server, final String path, final int max) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the body is read; the real /collect also takes a GET with the hit in the
                // query string, which this stub refuses as empty.
                String[] lines = new String(StandInServer.body(exchange), StandardCharsets.UTF_8).split("\n");
                // Only the hit count is checked, not the real collector's limits of 8 KB a hit and
                // 16 KB a batch.
                if (lines.length > max || lines[0].isEmpty()) {
                    StandInServer.answer(exchange, 400, "text/plain", "1 to " + max + " hits are taken, not " + lines.length);
                    return;
                }
                List<Map<String, String>> hits = new ArrayList<>();
                for (int i = 0; i < lines.length; i++) {
                    try {
                        hits.add(StandInServer.decodeForm(lines[i]));
                    } catch (IllegalArgumentException e) {
                        StandInServer.answer(exchange, 400, "text/plain", "hit " + (i + 1) + ": " + e.getMessage());
                        return;
                    }
                    for (String field : HIT_FIELDS) {
                        if (hits.get(i).getOrDefault(field, "").isEmpty()) {
                            StandInServer.answer(exchange, 400, "text/plain", "hit " + (i + 1) + " has no " + field);
                            return;
                        }
                    }
                }
                for (Map<String, String> hit : hits)
                    server.record(path, hit);
                // The real collector answers with an image, not this text.
                StandInServer.answer(exchange, 200, "text/plain", "recorded " + hits.size() + " hits");
            }
        };
    }

    /** Writes each part that names a file into dir; gives the names, comma-separated. */
    private static String storeParts(byte[] body, String boundary, File dir) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
        StringBuilder names = new StringBuilder();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0)
                break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            int at = headers.indexOf("filename=\"");
            if (at >= 0) {
                String name = new File(headers.substring(at + 10, headers.indexOf('"', at + 10))).getName();
                try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                    out.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
                }
                names.append(names.length() == 0 ? "" : ",").append(name);
            }
            start = next;
        }
        return names.toString();
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length))
                return i;
        }
        return -1;
    }
}
