/*
 * Stand-in for a Roku player (or the receiver type that speaks the same HTTP commands), which can't be had
 * here: its control protocol on 127.0.0.1, on a port the caller picks (0 = any free one). It answers
 * /query/active-app and /query/media-player, takes /launch/<appId>?contentID=... and /input?cmd=..., keeps
 * the playing state and position from them, and fetches the launched content as a player would.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RokuDevice {

    public volatile String launchedApp;
    public volatile Map<String, String> launchParams;
    /** "none", "play", "pause" or "stop". */
    public volatile String state = "none";
    public volatile int fetchedBytes = -1;

    private final String activeAppName;
    private long positionMs;
    private long playingSince;
    private HttpServer server;

    /** activeAppName is what /query/active-app reports, e.g. "Roku Media Player". */
    public RokuDevice(String activeAppName) {
        this.activeAppName = activeAppName;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized long positionMs() {
        return positionMs + ("play".equals(state) ? System.currentTimeMillis() - playingSince : 0);
    }

    private synchronized void setState(String newState) {
        positionMs = positionMs();
        playingSince = System.currentTimeMillis();
        state = newState;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String body = "";
        int code = 200;
        if (path.equals("/query/active-app")) {
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<active-app><app id=\"dev\">" + activeAppName + "</app></active-app>";
        } else if (path.equals("/query/media-player")) {
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<player error=\"false\" state=\"" + state + "\"><position>"
                    + positionMs() + " ms</position></player>";
        } else if (path.startsWith("/launch/") || path.equals("/input") && params.containsKey("contentID")) {
            launchedApp = path.startsWith("/launch/") ? path.substring("/launch/".length()) : null;
            launchParams = params;
            synchronized (this) {
                positionMs = 0;
            }
            setState("play");
            fetch(params.get("contentID"));
        } else if (path.equals("/input") && params.containsKey("cmd")) {
            setState(params.get("cmd"));
        } else {
            code = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void fetch(String url) {
        new Thread(() -> {
            int count = 0;
            try (InputStream in = new URL(url).openStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    count += n;
                }
            } catch (IOException e) {
                count = 0;
            }
            fetchedBytes = count;
        }).start();
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
