/*
 * Stand-in for the cloud sign-in servers (Google's and Microsoft's OAuth 2.0 / OpenID Connect endpoints),
 * which can't be reached: one server on 127.0.0.1 at a port the caller picks (0 = any free one) with the
 * paths of both. The authorization page consents at once for the given user and redirects to the app's
 * redirect_uri with a code and the state; the token endpoint gives tokens for that code only with the
 * PKCE verifier of its challenge (S256), and for a refresh token; userinfo answers for a valid access
 * token. The app reaches it through the setting cloud.oauth.base.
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudSignIn {

    private final String email;
    private final String name;
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private HttpServer server;

    public CloudSignIn(String email, String name) {
        this.email = email;
        this.name = name;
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

    /** Whether the access token was issued here (what the signage TV was given can be checked against it). */
    public boolean isIssued(String accessToken) {
        return accessTokens.containsKey(accessToken);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (path.endsWith("/auth") || path.endsWith("/authorize")) {
            String code = UUID.randomUUID().toString();
            // Neither client_id nor redirect_uri is checked here, so any client and any redirect
            // is served, whereas the real Google and Microsoft endpoints reject an unknown client
            // or an unregistered redirect URI.
            challenges.put(code, query.get("code_challenge"));
            String location = query.get("redirect_uri") + "?code=" + code + "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
            exchange.getResponseHeaders().add("Location", location);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else if (path.endsWith("/token")) {
            Map<String, String> form = parse(read(exchange.getRequestBody()));
            String subject = null;
            if ("authorization_code".equals(form.get("grant_type"))) {
                String challenge = challenges.remove(String.valueOf(form.get("code")));
                subject = challenge != null && challenge.equals(s256(form.get("code_verifier"))) ? email : null;
            } else if ("refresh_token".equals(form.get("grant_type"))) {
                subject = refreshTokens.get(String.valueOf(form.get("refresh_token")));
            }
            if (subject == null) {
                send(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Bad code, verifier or refresh token\"}");
                return;
            }
            String access = UUID.randomUUID().toString();
            String refresh = UUID.randomUUID().toString();
            accessTokens.put(access, subject);
            refreshTokens.put(refresh, subject);
            // The reply has no id_token even though the scope names openid, where the real
            // endpoints add one for that scope; and since accessTokens is never pruned, the access
            // token keeps working at /userinfo although expires_in says 3600 seconds.
            send(exchange, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                    + "\",\"expires_in\":3600,\"token_type\":\"Bearer\",\"scope\":\"openid email profile\"}");
        } else if (path.endsWith("/userinfo")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String subject = authorization == null ? null : accessTokens.get(authorization.replace("Bearer ", ""));
            if (subject == null) {
                send(exchange, 401, "{\"error\":\"invalid_token\"}");
                return;
            }
            send(exchange, 200, "{\"sub\":\"" + Integer.toHexString(subject.hashCode()) + "\",\"email\":\"" + subject
                    + "\",\"email_verified\":true,\"name\":\"" + name + "\",\"given_name\":\"" + name.split(" ")[0]
                    + "\",\"family_name\":\"" + name.substring(name.indexOf(' ') + 1) + "\",\"locale\":\"en\"}");
        } else {
            send(exchange, 404, "{}");
        }
    }

    static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
        }
        return values;
    }
}
