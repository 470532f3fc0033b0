/*
 * Stand-in for the EasyStream dongle (a Wi-Fi display receiver with its own web settings), which can't be
 * had here: its CGI pages on 127.0.0.1 at a port the caller picks (0 = any free one); the app reaches it
 * as "127.0.0.1:port", the address it is handed for the dongle. settings.cgi shows the overscan in
 * input[name=overscan], overscan.cgi and connect.cgi take the posted form and keep it (connect.cgi also
 * its Referer).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class EasyStreamDongle {

    public volatile int overscan = 95;
    /** The network the dongle was told to join: ssid, flags and password as posted. */
    public volatile Map<String, String> joined;
    public volatile String joinReferer;

    private HttpServer server;

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cgi-bin/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring("/cgi-bin/".length());
        Map<String, String> form = "POST".equals(exchange.getRequestMethod()) ? form(exchange.getRequestBody()) : new HashMap<>();
        String html;
        int code = 200;
        switch (page) {
            case "settings.cgi":
                html = "<form action=\"overscan.cgi\" method=\"post\"><input type=\"range\" name=\"overscan\" min=\"1\" max=\"100\" value=\""
                        + overscan + "\"></form>";
                break;
            case "overscan.cgi":
                overscan = Integer.parseInt(form.get("overscan"));
                html = "<p>Saved</p>";
                break;
            case "connect.cgi":
                joinReferer = exchange.getRequestHeaders().getFirst("Referer");
                joined = form;
                html = "<p>Connecting to " + form.get("ssid") + "</p>";
                break;
            case "home.cgi":
            case "dialog.cgi":
                html = "<p>EasyStream</p>";
                break;
            default:
                code = 404;
                html = "";
        }
        byte[] bytes = ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }
}
