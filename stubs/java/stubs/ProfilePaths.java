package stubs;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;
import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The company-profile and web-asset paths of the API server and of the storage (CDN) host. The
 * answers come from the data folder:
 * - profiles/*.json: one company profile each, as the library reads it ("profile" name,
 *   "version", "phones": [{"phone": key, ...}], ...); "active": true marks one that every device
 *   gets unasked. The data version, sent as "version" and "bloomer", is the latest change time
 *   (ms) of that folder and its files.
 * - assets/**: the web-asset bundle ("wellknown"), each file listed by its MD5.
 * Paths: /phone.check?profile=<name or SHA-256 of a phone key> (404 when none matches);
 * POST /phone.address2 (profiles queried with an older sync, and all changed after sync-since);
 * /phone.address3 (the index, active profiles marked "a":1, with an ETag) and
 * /phone.address3/<file>?profile=<name> (one profile); /phone.bloom?bloom (gzip'd Java
 * serialization of a Guava BloomFilter of every phone key, then the data version);
 * /wellknown/update (GET: the MD5 map with an ETag; POST: the listed files, Base64, keyed
 * "path@md5"); /assets/<path>?<md5> (the file as it is now, like a CDN).
 */
class ProfilePaths {
    static final String CHECK = "/phone.check";
    static final String ADDRESS2 = "/phone.address2";
    static final String ADDRESS3 = "/phone.address3";
    static final String BLOOM = "/phone.bloom";
    static final String WELLKNOWN = "/wellknown/update";
    static final String ASSETS = "/assets";

    static void register(final StandInServer server) {
        server.handle(CHECK, new JsonHandler() {
            @Override
            void serve(HttpExchange exchange) throws IOException, JSONException {
                String key = record(server, CHECK, exchange).getOrDefault("profile", "");
                for (JSONObject profile : profiles(server.dataDir).values()) {
                    if (key.equals(profile.optString("profile")) || phoneHashes(profile).contains(key)) {
                        answerJson(exchange, 200, update(server.dataDir, new JSONArray().put(profile)));
                        return;
                    }
                }
                answerJson(exchange, 404, new JSONObject().put("error", "no profile for " + key));
            }
        });

        server.handle(ADDRESS2, new JsonHandler() {
            @Override
            void serve(HttpExchange exchange) throws IOException, JSONException {
                Map<String, String> record = record(server, ADDRESS2, exchange);
                JSONObject query;
                try {
                    query = new JSONObject(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    answerJson(exchange, 400, new JSONObject().put("error", e.getMessage()));
                    return;
                }
                record.put("body", query.toString());
                Map<String, Long> synced = new LinkedHashMap<>();
                JSONArray names = query.optJSONArray("query");
                for (int i = 0; names != null && i < names.length(); i++)
                    synced.put(names.getJSONObject(i).getString("name"), names.getJSONObject(i).optLong("sync"));
                long since = query.optLong("sync-since");
                JSONArray changed = new JSONArray();
                for (Map.Entry<File, JSONObject> entry : profiles(server.dataDir).entrySet()) {
                    Long sync = synced.get(entry.getValue().optString("profile"));
                    if (sync != null ? sync < entry.getValue().optLong("version") : entry.getKey().lastModified() > since)
                        changed.put(entry.getValue());
                }
                answerJson(exchange, 200, update(server.dataDir, changed));
            }
        });

        server.handle(ADDRESS3, true, new JsonHandler() {
            @Override
            void serve(HttpExchange exchange) throws IOException, JSONException {
                Map<String, String> record = record(server, ADDRESS3, exchange);
                String path = exchange.getRequestURI().getPath();
                if (!path.equals(ADDRESS3)) {
                    File file = new File(new File(server.dataDir, "profiles"), new File(path).getName());
                    JSONObject profile = profiles(server.dataDir).get(file);
                    if (profile == null)
                        answerJson(exchange, 404, new JSONObject().put("error", "no profile " + file.getName()));
                    else
                        answerJson(exchange, 200, new JSONObject().put("profile", profile));
                    return;
                }
                String base = (exchange instanceof HttpsExchange ? "https://" : "http://")
                        + exchange.getRequestHeaders().getFirst("Host") + ADDRESS3 + "/";
                JSONArray index = new JSONArray();
                for (Map.Entry<File, JSONObject> entry : profiles(server.dataDir).entrySet()) {
                    String name = entry.getValue().optString("profile");
                    index.put(new JSONObject().put("n", name).put("v", entry.getValue().optLong("version"))
                            .put("u", base + entry.getKey().getName() + "?profile=" + URLEncoder.encode(name, StandardCharsets.UTF_8))
                            .put("a", entry.getValue().optBoolean("active") ? 1 : 0));
                }
                String body = update(server.dataDir, index).toString();
                String etag = '"' + md5Hex(body.getBytes(StandardCharsets.UTF_8)) + '"';
                exchange.getResponseHeaders().set("ETag", etag);
                if (etag.equals(record.get("If-None-Match")) && !"true".equals(record.get("full")))
                    StandInServer.answer(exchange, 304, "application/json", new byte[0]);
                else
                    StandInServer.answer(exchange, 200, "application/json", body);
            }
        });

        server.handle(BLOOM, new JsonHandler() {
            @Override
            void serve(HttpExchange exchange) throws IOException, JSONException {
                Map<String, String> query = record(server, BLOOM, exchange);
                if (!query.containsKey("bloom") || query.containsKey("format")) {
                    StandInServer.answer(exchange, 400, "text/plain", "only ?bloom, the binary form, is served");
                    return;
                }
                List<String> keys = new ArrayList<>();
                for (JSONObject profile : profiles(server.dataDir).values())
                    keys.addAll(phones(profile));
                BloomFilter<CharSequence> filter = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), keys.size(), 0.001);
                for (String key : keys)
                    filter.put(key);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
                    out.writeObject(filter);
                    out.writeLong(version(server.dataDir));
                }
                StandInServer.answer(exchange, 200, "application/octet-stream", bytes.toByteArray());
            }
        });

        server.handle(WELLKNOWN, new JsonHandler() {
            @Override
            void serve(HttpExchange exchange) throws IOException, JSONException {
                File assets = new File(server.dataDir, "assets");
                Map<String, String> map = new TreeMap<>();
                listAssets(assets, "", map);
                Map<String, String> record = record(server, WELLKNOWN, exchange);
                if ("POST".equals(exchange.getRequestMethod())) {
                    String body = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
                    record.put("body", body);
                    JSONObject files = new JSONObject();
                    for (Iterator<String> paths = new JSONObject(body).keys(); paths.hasNext(); ) {
                        String path = paths.next();
                        if (map.containsKey(path))
                            files.put(path + "@" + map.get(path), Base64.getEncoder().encodeToString(Files.readAllBytes(new File(assets, path).toPath())));
                    }
                    answerJson(exchange, 200, files);
                    return;
                }
                String body = new JSONObject(map).toString();
                String etag = '"' + md5Hex(map.toString().getBytes(StandardCharsets.UTF_8)) + '"';
                exchange.getResponseHeaders().set("ETag", etag);
                if (etag.equals(record.get("If-None-Match")))
                    StandInServer.answer(exchange, 304, "application/json", new byte[0]);
                else
                    StandInServer.answer(exchange, 200, "application/json", body);
            }
        });

        server.handle(ASSETS, true, new JsonHandler() {
            @Override
            void serve(HttpExchange exchange) throws IOException, JSONException {
                Map<String, String> record = record(server, ASSETS, exchange);
                File assets = new File(server.dataDir, "assets");
                File file = new File(assets, record.get("path").substring(ASSETS.length()));
                if (!file.getCanonicalPath().startsWith(assets.getCanonicalPath() + File.separator) || !file.isFile())
                    StandInServer.answer(exchange, 404, "text/plain", "no such asset: " + record.get("path"));
                else
                    StandInServer.answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
        });
    }

    /** A handler whose JSON errors answer 500, like its other exceptions. */
    abstract static class JsonHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                serve(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        abstract void serve(HttpExchange exchange) throws IOException, JSONException;
    }

    /** Records the request's path, query and If-None-Match under the handler's path. */
    private static Map<String, String> record(StandInServer server, String path, HttpExchange exchange) {
        Map<String, String> record = new LinkedHashMap<>(StandInServer.query(exchange));
        record.put("path", exchange.getRequestURI().getPath());
        String etag = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (etag != null)
            record.put("If-None-Match", etag);
        server.record(path, record);
        return record;
    }

    /** The profiles of the data folder by file, in file name order; unreadable files are left out. */
    static Map<File, JSONObject> profiles(File dataDir) throws IOException {
        Map<File, JSONObject> profiles = new TreeMap<>();
        File[] files = new File(dataDir, "profiles").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                profiles.put(files[i], new JSONObject(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                System.err.println("stand-in: skipping " + files[i] + ": " + e.getMessage());
            }
        }
        return profiles;
    }

    static long version(File dataDir) {
        File dir = new File(dataDir, "profiles");
        long version = dir.lastModified();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            version = Math.max(version, files[i].lastModified());
        return version;
    }

    private static JSONObject update(File dataDir, JSONArray profiles) throws JSONException {
        long version = version(dataDir);
        return new JSONObject().put("profiles", profiles).put("version", version).put("bloomer", version);
    }

    private static List<String> phones(JSONObject profile) {
        List<String> phones = new ArrayList<>();
        JSONArray list = profile.optJSONArray("phones");
        for (int i = 0; list != null && i < list.length(); i++) {
            String phone = list.optJSONObject(i) == null ? null : list.optJSONObject(i).optString("phone", null);
            if (phone != null)
                phones.add(phone);
        }
        return phones;
    }

    /** SHA-256 of each phone key as lower-case hex, two digits a byte. */
    private static List<String> phoneHashes(JSONObject profile) {
        List<String> hashes = new ArrayList<>();
        for (String phone : phones(profile)) {
            StringBuilder hex = new StringBuilder();
            for (byte b : Hashing.sha256().hashString(phone, StandardCharsets.UTF_8).asBytes())
                hex.append(String.format("%02x", b));
            hashes.add(hex.toString());
        }
        return hashes;
    }

    private static void listAssets(File dir, String prefix, Map<String, String> map) throws IOException {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory())
                listAssets(files[i], prefix + files[i].getName() + "/", map);
            else
                map.put(prefix + files[i].getName(), md5Hex(Files.readAllBytes(files[i].toPath())));
        }
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answerJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        StandInServer.answer(exchange, code, "application/json", json.toString());
    }
}
