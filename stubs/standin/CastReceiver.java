/*
 * Stand-in for a Cast receiver (a Chromecast running the default media receiver), which can't be had
 * here: the control server that the Cast framework stand-in's RemoteMediaClient talks to, on 127.0.0.1
 * at a port the caller picks (0 = any free one). It keeps the player state and position from the
 * commands, and fetches the loaded media as a receiver would.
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

public class CastReceiver {
    public static final int IDLE = 1;
    public static final int PLAYING = 2;
    public static final int PAUSED = 3;

    public volatile Map<String, String> loaded;
    public volatile int state = IDLE;
    public volatile int fetchedBytes = -1;

    private long positionMs;
    private long playingSince;
    private HttpServer server;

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
        return positionMs + (state == PLAYING ? System.currentTimeMillis() - playingSince : 0);
    }

    private synchronized void setState(int newState) {
        positionMs = positionMs();
        playingSince = System.currentTimeMillis();
        state = newState;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String body = "";
        switch (path) {
            case "/load":
                loaded = params;
                synchronized (this) {
                    positionMs = Long.parseLong(params.getOrDefault("position", "0"));
                }
                // A load goes straight to playing or paused with no buffering phase, unlike a Cast
                // receiver, whose media status can also report PLAYER_STATE_BUFFERING (4).
                setState("true".equals(params.get("autoplay")) ? PLAYING : PAUSED);
                fetch(params.get("url"));
                break;
            case "/play":
                setState(PLAYING);
                break;
            case "/pause":
                setState(PAUSED);
                break;
            case "/stop":
                setState(IDLE);
                break;
            case "/seek":
                synchronized (this) {
                    positionMs = Long.parseLong(params.get("position"));
                    playingSince = System.currentTimeMillis();
                }
                break;
            case "/status":
                // While playing, the reported position keeps rising past the loaded duration and
                // the state never returns to idle on its own, unlike a Cast receiver, whose player
                // goes idle when the media ends.
                body = "state=" + state + "\nposition=" + positionMs() + "\nduration="
                        + (loaded == null ? 0 : Long.parseLong(loaded.getOrDefault("duration", "0")));
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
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
}
