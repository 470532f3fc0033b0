/*
 * Stand-in for the host of the streaming site lists (www.mirror-app.example/api/streaming-<region>.json),
 * which can't be reached: serves the lists it is given on 127.0.0.1 at a port the caller picks (0 = any
 * free one), as JSON, and answers 404 for a region it has no list for. The app reaches it through the
 * setting video.sites.base.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoSiteListHost {

    /** region (global, china, korea, russia, japan, italian) to its list as JSON. */
    public final Map<String, String> lists = new ConcurrentHashMap<>();
    public volatile int requests;

    private HttpServer server;

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests++;
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        String list = name.startsWith("streaming-") && name.endsWith(".json")
                ? lists.get(name.substring("streaming-".length(), name.length() - ".json".length())) : null;
        byte[] bytes = list == null ? new byte[0] : list.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(list == null ? 404 : 200, list == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
