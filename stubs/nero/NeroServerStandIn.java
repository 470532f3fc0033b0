package nero;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor's analytics, ads-plan and serial-licence server (NeroServiceHttpService),
 * which can't be had. It listens on 127.0.0.1 on the port given (0 picks a free one); the setting
 * "nero.server" points the app at it. It keeps the events it is sent, answers an empty low-value
 * country list, has no ads plan, and refuses every serial number: the licence check stays in force.
 */
public class NeroServerStandIn {
    private final HttpServer server;
    private final List<String> events = new CopyOnWriteArrayList<>();

    public NeroServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the "nero.server" setting. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> events() {
        return events;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String answer;
        if (path.startsWith("/api/Message/GetAdsPlan")) {
            answer = envelope(1, "no ads plan", "\"\"");
        } else if (path.startsWith("/api/Message")) {
            events.add(body);
            answer = envelope(0, "ok", "\"\"");
        } else if (path.startsWith("/api/SerialNumber/CheckSerialNumber")) {
            answer = envelope(1, "serial number not activated", "\"\"");
        } else if (path.startsWith("/api/SerialNumber/ActivateSerialNumber")) {
            answer = envelope(1, "invalid serial number", "{\"code\":1,\"message\":\"invalid serial number\"}");
        } else if (path.startsWith("/api/ads_remote_config.json")) {
            answer = "{\"version\":1,\"show_rewards\":[]}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String envelope(int code, String msg, String result) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"result\":" + result + "}";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
