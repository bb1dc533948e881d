package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the web view screens fetch: shared profiles (/profile, a profile JSON from the data
 * folder's shared/<shareId>.json, or shared/<profile>.json without a shareId, answered as
 * {"profile": {...}}), the zip archive of a profile page's files (/pages.zip, the data folder's
 * pages/ directory zipped on each request) and the files a profile prefetches (/media/<path>,
 * the data folder's media/<path>). Every request is recorded under its path.
 */
class WebViewPaths {
    static final String PROFILE = "/profile";
    static final String PAGES_ZIP = "/pages.zip";
    static final String MEDIA = "/media";

    static void register(final StandInServer server) {
        server.handle(PROFILE, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = StandInServer.query(exchange);
                server.record(PROFILE, query);
                String key = query.containsKey("shareId") ? query.get("shareId") : query.getOrDefault("profile", "");
                File file = new File(server.dataDir, "shared/" + new File(key).getName() + ".json");
                if (key.isEmpty() || !file.isFile()) {
                    StandInServer.answer(exchange, 404, "application/json", "{\"error\":\"no such profile\"}");
                    return;
                }
                try {
                    JSONObject profile = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                    StandInServer.answer(exchange, 200, "application/json", new JSONObject().put("profile", profile).toString());
                } catch (JSONException e) {
                    StandInServer.answer(exchange, 500, "application/json", "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
                }
            }
        });

        server.handle(PAGES_ZIP, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.record(PAGES_ZIP, new LinkedHashMap<String, String>());
                File dir = new File(server.dataDir, "pages");
                if (!dir.isDirectory()) {
                    StandInServer.answer(exchange, 404, "text/plain", "no pages");
                    return;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    addFiles(zip, dir, "");
                }
                StandInServer.answer(exchange, 200, "application/zip", bytes.toByteArray());
            }
        });

        server.handle(MEDIA, true, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                server.record(MEDIA, new LinkedHashMap<String, String>());
                File file = new File(server.dataDir, path.substring(1));
                if (path.contains("/../") || !file.isFile())
                    StandInServer.answer(exchange, 404, "text/plain", "no such file");
                else
                    StandInServer.answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
        });
    }

    private static void addFiles(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }
}
