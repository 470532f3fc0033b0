package com.obtazo.swiftlink.mirror.deviceService;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A receiver's HTTP answers on 127.0.0.1 (at a port it picks unless given): GET / gives the device info, GET
 * /pair the pair answer (pair_result 1 paired, 2 refused). The last /pair headers are kept.
 */
public class ReceiverAnswer {
    public final HttpServer server;
    public volatile Headers pairHeaders;
    public volatile int pairResult = 1;
    public volatile int pairMode = 2;
    public volatile int paired = 2;
    public volatile int busy = 2;

    public ReceiverAnswer() throws IOException {
        this(0);
    }

    /** On a given port: the search service probes a UPnP-found receiver on 6001. */
    public ReceiverAnswer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body;
        if (exchange.getRequestURI().getPath().startsWith("/pair")) {
            pairHeaders = exchange.getRequestHeaders();
            body = "{\"code\":0,\"result\":{\"pair_result\":" + pairResult
                    + ",\"Device-Id\":\"tv-1\",\"Device-Name\":\"Living Room\"}}";
        } else {
            body = "{\"code\":0,\"msg\":\"OK\",\"result\":{\"os_version\":\"33\",\"client_type\":"
                    + "1,\"device_Id\":\"tv-1\",\"device_name\":\"Living Room\",\"album_port\":" + port()
                    + ",\"app_version\":\"5.0.29\",\"file_feature\":1,\"pair_mode\":" + pairMode
                    + ",\"is_paired\":" + paired + ",\"is_busy\":" + busy + "}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
