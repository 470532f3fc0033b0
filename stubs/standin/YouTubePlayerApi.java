/*
 * Stand-in for YouTube's player API (youtubei/v1/player) and its stream host, which can't be had here:
 * on 127.0.0.1 at a port the caller picks (0 = any free one) it answers a player request for a video it
 * was given with a player response whose streamingData.formats lists that video's stream, and serves the
 * stream itself at /videoplayback. A video given without a stream gets a ciphered format (no url), as a
 * protected video has; an unknown id gets an unplayable status. The app reaches it through the setting
 * youtube.player.base.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class YouTubePlayerApi {

    public static class Video {
        final String mimeType;
        final long durationMs;
        final byte[] stream;

        /** stream null: the video is only offered ciphered. */
        public Video(String mimeType, long durationMs, byte[] stream) {
            this.mimeType = mimeType;
            this.durationMs = durationMs;
            this.stream = stream;
        }
    }

    /** video id to its video. */
    public final Map<String, Video> videos = new ConcurrentHashMap<>();
    /** The video id of the last player request. */
    public volatile String lastVideoId;

    private HttpServer server;
    private int port;

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/youtubei/v1/player", this::player);
        server.createContext("/videoplayback", this::stream);
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    public void stop() {
        server.stop(0);
    }

    private void player(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String id = JsonParser.parseString(body).getAsJsonObject().get("videoId").getAsString();
        lastVideoId = id;
        Video video = videos.get(id);
        JsonObject response = new JsonObject();
        JsonObject status = new JsonObject();
        response.add("playabilityStatus", status);
        if (video == null) {
            status.addProperty("status", "ERROR");
            status.addProperty("reason", "Video unavailable");
        } else {
            status.addProperty("status", "OK");
            JsonObject format = new JsonObject();
            format.addProperty("itag", 18);
            format.addProperty("mimeType", video.mimeType);
            format.addProperty("quality", "medium");
            format.addProperty("approxDurationMs", String.valueOf(video.durationMs));
            if (video.stream != null) {
                format.addProperty("url", "http://127.0.0.1:" + port + "/videoplayback?id=" + id);
                format.addProperty("contentLength", String.valueOf(video.stream.length));
            } else {
                format.addProperty("signatureCipher", "s=" + id + "&sp=sig");
            }
            JsonArray formats = new JsonArray();
            formats.add(format);
            JsonObject streamingData = new JsonObject();
            streamingData.add("formats", formats);
            response.add("streamingData", streamingData);
        }
        send(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        Video video = query != null && query.startsWith("id=") ? videos.get(query.substring(3)) : null;
        if (video == null || video.stream == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, video.mimeType.split(";")[0], video.stream);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
