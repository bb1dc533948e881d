package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the servers the library talks to: its own API server, its storage (CDN) host and
 * the Google Analytics collector. One set of path handlers is served over http on one port and
 * over https on another, with the self-signed certificate for "localhost" in stubs/localhost.p12.
 * Answers are worked out from what was sent and from the data folder; what arrived is also kept
 * in memory for whoever started the server in-process.
 *
 * By hand: java stubs.StandInServer <http port> <data folder> [<https port>, default http port + 1]
 */
public class StandInServer {
    /** The key store holding the key and certificate for "localhost"; its password is "standin". */
    public static final String KEY_STORE = "stubs/localhost.p12";
    public static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

    public final File dataDir;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();

    public StandInServer(InetAddress address, int httpPort, int httpsPort, File dataDir, File keyStore)
            throws IOException, GeneralSecurityException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext(keyStore)));
        http.setExecutor(executor);
        https.setExecutor(executor);

        // each group of paths, registered from its own file
        ReportPaths.register(this);
        ProfilePaths.register(this);
        UserDataPaths.register(this);
        MessagePaths.register(this);
        WebViewPaths.register(this);
        ChatPaths.register(this);
        DebugPaths.register(this);
        GeocodePaths.register(this);

        http.start();
        https.start();
    }

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.parseInt(args[0]);
        int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : httpPort + 1;
        File dataDir = new File(args[1]);
        dataDir.mkdirs();
        new StandInServer(null, httpPort, httpsPort, dataDir, new File(KEY_STORE));
        System.out.println("stand-in serving " + dataDir + " on http port " + httpPort + " and https port " + httpsPort);
    }

    public static KeyStore loadKeyStore(File file) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        return keyStore;
    }

    private static SSLContext serverContext(File keyStore) throws IOException, GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(loadKeyStore(keyStore), KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getHttpsPort() {
        return https.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    /**
     * Serves the path (exactly, with any query) on both ports. A handler that throws answers 500.
     */
    public void handle(final String path, final HttpHandler handler) {
        handle(path, false, handler);
    }

    /**
     * Like handle(path, handler); with subpaths also every path below it ("/assets/a/b.png").
     */
    public void handle(final String path, final boolean subpaths, final HttpHandler handler) {
        HttpHandler exact = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String requested = exchange.getRequestURI().getPath();
                    if (!path.equals(requested) && !(subpaths && requested.startsWith(path + "/")))
                        answer(exchange, 404, "text/plain", "no such path: " + exchange.getRequestURI().getPath());
                    else
                        handler.handle(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (exchange.getResponseCode() == -1)
                        answer(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        };
        http.createContext(path, exact);
        https.createContext(path, exact);
    }

    /** Keeps what a handler received under its path, for whoever started the server in-process. */
    public synchronized void record(String path, Map<String, String> entry) {
        List<Map<String, String>> list = records.get(path);
        if (list == null)
            records.put(path, list = new ArrayList<>());
        list.add(entry);
    }

    public synchronized List<Map<String, String>> recorded(String path) {
        List<Map<String, String>> list = records.get(path);
        return list == null ? Collections.<Map<String, String>>emptyList() : new ArrayList<>(list);
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    /** Name-value pairs of "a=1&b=2"; a pair without '=' gets an empty value. */
    public static Map<String, String> decodeForm(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty())
            return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static Map<String, String> query(HttpExchange exchange) {
        return decodeForm(exchange.getRequestURI().getRawQuery());
    }

    public static void answer(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        answer(exchange, code, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void answer(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
