/*
 * Stand-in for a Roku player (or the receiver type that speaks the same HTTP commands), which can't be had
 * here: its control protocol on 127.0.0.1, on a port the caller picks (0 = any free one). It lists its installed
 * apps on /query/apps, answers /query/active-app (the last launched app, else the one on screen at start) and
 * /query/media-player, launches only an installed app on /launch/<appId>?contentID=... (else 404), takes
 * /input?cmd=..., keeps the playing state and position from them, and fetches the launched content as a player would.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RokuDevice {

    public volatile String launchedApp;
    public volatile Map<String, String> launchParams;
    /** "none", "play", "pause" or "stop". */
    public volatile String state = "none";
    public volatile int fetchedBytes = -1;
    /** Installed apps, id to name, in the order /query/apps lists them. */
    public final Map<String, String> apps = Collections.synchronizedMap(new LinkedHashMap<>());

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
        if (path.equals("/query/apps")) {
            StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<apps>");
            apps.forEach((id, name) -> list.append("<app id=\"").append(id).append("\" type=\"appl\" version=\"1.0.0\">").append(name).append("</app>"));
            body = list.append("</apps>").toString();
        } else if (path.equals("/query/active-app")) {
            String app = launchedApp;
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<active-app><app id=\"" + (app != null ? app : "dev") + "\">"
                    + (app != null ? apps.get(app) : activeAppName) + "</app></active-app>";
        } else if (path.equals("/query/media-player")) {
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<player error=\"false\" state=\"" + state + "\"><position>"
                    + positionMs() + " ms</position></player>";
        } else if (path.startsWith("/launch/") && apps.containsKey(path.substring("/launch/".length()))
                || path.equals("/input") && params.containsKey("contentID")) {
            if (path.startsWith("/launch/")) {
                launchedApp = path.substring("/launch/".length());
            }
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
