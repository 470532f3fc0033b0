/*
 * Runs a loopback HTTP server that answers the payment tests' requests with fixed JSON and records
 * order-creation requests. The constructor binds a free port, points the account.server system
 * property at it, registers one context per HttpClient URL getter's path, and then starts the
 * server. close stops the server and clears the property. waitFor lets a test pump the Robolectric
 * main looper while requests complete on other threads.
 */
package com.obtazo.swiftlink.mirror.pay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import api.HttpClient;

/**
 * A small account/pay server on 127.0.0.1 for the payment tests, reached through the app's own URL
 * getters (the "account.server" setting): the product list, sign-in, purchase check (never paid),
 * order history and order creation (answered 401, so no payment app is started).
 */
class AccountServerRig implements AutoCloseable {
    /**
     * Four products: one has visible 0, and one has type 5 with the name unknown, so a test can
     * check which entries the app keeps.
     */
    static final String PRODUCTS = "[{\"id\":1,\"name\":\"7 days\",\"description\":\"one week\",\"price\":\"6\",\"type\":\"1\",\"visible\":1},"
            + "{\"id\":2,\"name\":\"30 days\",\"description\":\"hidden\",\"price\":\"18\",\"type\":\"2\",\"visible\":0},"
            + "{\"id\":3,\"name\":\"365 days\",\"description\":\"one year\",\"price\":\"98\",\"type\":\"3\",\"visible\":1},"
            + "{\"id\":5,\"name\":\"unknown\",\"description\":\"no product\",\"price\":\"1\",\"type\":\"5\",\"visible\":1}]";
    /**
     * Each order-creation request appends its Authorization header, a space and its body. The
     * copy-on-write list tolerates writes from the server's threads while a test reads it.
     */
    final List<String> orders = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    AccountServerRig() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the property.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The property is set before any route is registered, because route asks the HttpClient
        // getters for their URLs.
        System.setProperty("account.server", "http://127.0.0.1:" + server.getAddress().getPort());
        route(HttpClient.getSkuUrl(), 200, PRODUCTS);
        route(HttpClient.getLoginUrl(), 200, "{\"code\":0,\"msg\":\"ok\",\"result\":{\"nickname\":\"Ann\",\"token\":\"t\",\"refresh_token\":\"r1\",\"access_token\":\"a1\"}}");
        route(HttpClient.getVerifyPurchasedUrl(), 200, "{\"code\":1,\"msg\":\"no purchase\",\"result\":\"\"}");
        route(HttpClient.getHistoryOrdersUrl(), 200, "{\"code\":0,\"msg\":\"ok\",\"result\":{\"ListAliPayOrder\":[{\"Id\":7,\"OutTradeNo\":\"T-7\","
                + "\"TotalAmount\":\"98.00\",\"Subject\":\"365 days\",\"NotifyTime\":\"2024-05-01 10:00:00\",\"OrderStatus\":\"TRADE_CLOSED\",\"Type\":3}]}}");
        route(HttpClient.getPayOrderUrl(), 401, "{\"code\":401,\"msg\":\"expired\"}");
        server.start();
    }

    private void route(String url, int status, String body) throws IOException {
        // Only each URL's path becomes a context; host and port come from the property. HttpServer
        // matches contexts by path prefix.
        server.createContext(new URL(url).getPath(), exchange -> answer(exchange, url, status, body));
    }

    private void answer(HttpExchange exchange, String url, int status, String body) throws IOException {
        // The request body is read in full before replying.
        String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only order creation is recorded, picked out by comparing the route's full URL with the
        // pay-order getter again.
        if (url.equals(HttpClient.getPayOrderUrl())) {
            orders.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + sent);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The exact byte length is sent as a fixed-length body, and closing the stream ends the
        // exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 10000 ms. Each round idles the looper first so callbacks posted by finished
        // requests run before the condition is checked, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once. Clearing the property means later tests no longer
        // resolve URLs to this server.
        server.stop(0);
        System.clearProperty("account.server");
    }
}
