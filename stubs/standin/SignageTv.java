/*
 * Stand-in for a TV running the receiver app in digital-signage mode, which can't be had here: its
 * /set_cloud_token endpoint on 127.0.0.1 at a port the caller picks (0 = any free one). It keeps the
 * cloud account it is given (JSON with access_token, refresh_token, expire_in, account_type, provider,
 * ...) and answers in the receiver's {code, msg, result} form; a body without an access token is refused.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class SignageTv {

    public volatile JSONObject account;

    private HttpServer server;

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/set_cloud_token", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        String answer = "{\"code\":1,\"msg\":\"missing access_token\",\"result\":\"\"}";
        try {
            JSONObject body = new JSONObject(CloudSignIn.read(exchange.getRequestBody()));
            if (!body.optString("access_token").isEmpty()) {
                account = body;
                status = 200;
                answer = "{\"code\":0,\"msg\":\"ok\",\"result\":\"\"}";
            }
        } catch (JSONException e) {
            answer = "{\"code\":1,\"msg\":\"bad json\",\"result\":\"\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
