/*
 * Stand-in for the vendor's sign-in server that the sign-in library (com.obtazo.oauth) calls, which can't be
 * reached: its authorize page and its API on one server on 127.0.0.1 at a port the caller picks (0 = any
 * free one), for one client (whose secret it is given) and one user. The authorize page consents at once for
 * that user and redirects to the redirect_uri with a code; the token call gives an access token only for a
 * code issued here, once, with the PKCE verifier of its challenge; the profile call answers the user of a
 * token issued here; the limitations call answers, encrypted as the library reads it, that ad removal ("vip")
 * is off; subscriptions are refused; logout and account deletion forget the token. The setting "oauth.server"
 * set to address() points the library at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VendorSignIn {
    private final String clientSecret;
    private final JSONObject user;
    /** PKCE challenges by the codes issued for them. */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public VendorSignIn(String clientSecret, String name, String email) throws Exception {
        this.clientSecret = clientSecret;
        user = new JSONObject().put("user_id", UUID.randomUUID().toString()).put("user_name", name)
                .put("language", "en").put("account", email).put("email", email).put("nickname", name);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** The value for the "oauth.server" setting. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = AccountServer.query(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        try {
            if (path.equals("/oauth/authorize")) {
                String code = UUID.randomUUID().toString();
                challenges.put(code, String.valueOf(query.get("code_challenge")));
                ex.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code);
                ex.sendResponseHeaders(302, -1);
                ex.close();
            } else if (path.equals("/api/oauth/token")) {
                Map<String, String> form = form(ex);
                String challenge = challenges.remove(String.valueOf(form.get("code")));
                if (challenge == null || !challenge.equals(CloudSignIn.s256(form.get("code_verifier")))) {
                    AccountServer.send(ex, 400, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                String access = UUID.randomUUID().toString();
                tokens.add(access);
                AccountServer.send(ex, 200, new JSONObject().put("access_token", access).put("expires_in", 3600).toString());
            } else if (path.equals("/api/oauth/logout")) {
                tokens.remove(form(ex).get("logout_token"));
                AccountServer.send(ex, 200, "");
            } else if (!tokens.contains(bearer)) {
                AccountServer.send(ex, 401, envelope(401, "invalid token", null));
            } else if (path.equals("/api/user/profile")) {
                AccountServer.send(ex, 200, envelope(0, "ok", user));
            } else if (path.equals("/api/limitations")) {
                // Keyed as the library reads it: md5(secret + client id + nonce), its iv the first 16 of md5(key).
                String key = md5(clientSecret + query.get("id") + query.get("u"));
                AccountServer.send(ex, 200, envelope(0, "ok", encrypt("{\"func_values\":{\"vip\":{\"value\":false}}}", key, md5(key).substring(0, 16))));
            } else if (path.equals("/api/subscriptions")) {
                AccountServer.send(ex, 403, envelope(403, "subscriptions are not taken", null));
            } else if (path.startsWith("/api/user/") && ex.getRequestMethod().equals("DELETE")) {
                tokens.remove(bearer);
                AccountServer.send(ex, 200, envelope(0, "deleted", null));
            } else {
                AccountServer.send(ex, 404, "{}");
            }
        } catch (Exception e) {
            AccountServer.send(ex, 500, "{\"code\":500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (AccountServer.Part part : AccountServer.multipart(ex, AccountServer.readAll(ex.getRequestBody()))) {
            form.put(part.name, part.text());
        }
        return form;
    }

    private static String envelope(int code, String message, Object result) throws Exception {
        return new JSONObject().put("code", code).put("message", message).putOpt("result", result).toString();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.US_ASCII));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** AES/CBC without padding: the text is filled with zeros to whole blocks, which the library trims. */
    private static String encrypt(String text, String key, String iv) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.US_ASCII)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16)));
    }
}
