package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * The images a company message names (its "banner_url", its company's "logo"): /image?name=<file>
 * serves <data>/images/<file>, with the content type its name suggests, or 404.
 */
class MessagePaths {
    static final String IMAGE = "/image";

    static void register(final StandInServer server) {
        server.handle(IMAGE, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = StandInServer.query(exchange);
                File file = new File(new File(server.dataDir, "images"), new File(query.getOrDefault("name", "")).getName());
                if (!file.isFile()) {
                    StandInServer.answer(exchange, 404, "text/plain", "no image " + file.getName());
                    return;
                }
                String type = Files.probeContentType(file.toPath());
                StandInServer.answer(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
        });
    }
}
