/*
 * Two behaviours of TargetInfo are covered. The first test builds a ConnectionInfo as a receiver
 * would, turns it into its QR string and reads it back with TargetInfo.fromString; text that is
 * not a receiver QR code gives null. The probe tests start a local HttpServer through serve(code)
 * that answers GET / as a receiver does. CheckOnlineAndUpdateIP is then run on a target whose IP
 * field may list several addresses joined by "|". The server is stopped after each test.
 */
package com.obtazo.swiftlink.mirror.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** The receiver's QR code as the phone reads it, and the phone's probe of a receiver's HTTP answer. */
@RunWith(RobolectricTestRunner.class)
public class TargetInfoTest {
    /**
     * Holds the server that serve() started, so that teardown can stop it; each test starts at
     * most one.
     */
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void readsTheReceiversQrCode() {
        ConnectionInfo receiver = new ConnectionInfo();
        // Two addresses joined by "|" must survive the QR round trip unchanged.
        receiver.setIp("192.168.1.5|10.0.0.7");
        receiver.setSSID("Home");
        receiver.setPort(6001);
        receiver.setVersion("3.2");
        receiver.setName("Living room");
        receiver.setRequiredPhoneVersion("2.0");
        receiver.setType(ScreenMirrorProto.ClientType.TV);

        TargetInfo info = TargetInfo.fromString(receiver.getQRCodeString(), RuntimeEnvironment.getApplication());
        assertEquals("192.168.1.5|10.0.0.7", info.getIp());
        assertEquals("Home", info.getSSID());
        assertEquals(6001, info.getPort());
        assertEquals("3.2", info.getVersion());
        assertEquals("Living room", info.getName());
        assertEquals("2.0", info.getRequiredPhoneVersion());
        assertEquals(ScreenMirrorProto.ClientType.TV, info.getClientType());

        // Neither a web URL nor plain text is a receiver code, so both give null.
        assertNull(TargetInfo.fromString("https://example.org/?q=cats", RuntimeEnvironment.getApplication()));
        assertNull(TargetInfo.fromString("just some text", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void probeKeepsTheAddressThatAnswersAndTakesItsInfo() throws Exception {
        int port = serve(0);
        TargetInfo info = new TargetInfo();
        info.setIp("127.0.0.2|127.0.0.1");
        info.setPort(port);

        // The result is Online, and the IP field is narrowed to the one address that answered.
        assertEquals(TargetInfo.TargetStatus.Online, info.CheckOnlineAndUpdateIP());
        assertEquals("127.0.0.1", info.getIp());
        assertEquals("tv-1", info.getId());
        // The server sends "Living%20room", so the name is expected to come back decoded.
        assertEquals("Living room", info.getName());
        assertEquals(ScreenMirrorProto.ClientType.TV, info.getClientType());
        // The answer's pair_mode of 2 is expected to read as PAIR_MODE_FIRST_TIME.
        assertEquals(TargetInfo.PAIR_MODE_FIRST_TIME, info.getPairMode());
        // The server answers is_paired 1 only when a Device-Id header arrives, so this passes only
        // if the probe sends that header.
        assertTrue(info.isPaired());
        // is_busy 2 reads as not busy, and file_feature 1 reads as able to receive files.
        assertFalse(info.isBusy());
        assertTrue(info.isSupportSendFiles());
    }

    @Test
    public void probeTellsAnAbsentReceiverFromOneThatRefuses() throws Exception {
        TargetInfo closed = new TargetInfo();
        closed.setIp("127.0.0.1");
        // A free port is taken and released again, so nothing is listening on it when the probe
        // runs.
        try (ServerSocket free = new ServerSocket(0)) {
            closed.setPort(free.getLocalPort());
        }
        // With no listener, the probe reports NetworkUnreachable, and a direct lookup of that
        // address gives null.
        assertEquals(TargetInfo.TargetStatus.NetworkUnreachable, closed.CheckOnlineAndUpdateIP());
        assertNull(TargetInfo.getTargetInfoByIp("127.0.0.1", closed.getPort()));

        TargetInfo refusing = new TargetInfo();
        refusing.setIp("127.0.0.1");
        // A server that answers with code 4 is reachable but refuses, which is reported as
        // ServerClosed rather than unreachable.
        refusing.setPort(serve(4));
        assertEquals(TargetInfo.TargetStatus.ServerClosed, refusing.CheckOnlineAndUpdateIP());
    }

    /** Answers GET / as the receiver does (app/audio/SocketCore), is_paired when the phone sends its Device-Id. */
    private int serve(int code) throws Exception {
        // Port 0 lets the system pick a free port, which the method returns.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The value is 1 (paired) when the phone sends a Device-Id and 2 otherwise.
            int paired = exchange.getRequestHeaders().getFirst("Device-Id") != null ? 1 : 2;
            String result = "{\"os_version\":\"34\",\"client_type\":1,\"device_Id\":\"tv-1\",\"device_name\":\"Living%20room\","
                    + "\"album_port\":6001,\"app_version\":\"3.2\",\"album_features\":[],\"file_feature\":1,"
                    + "\"pair_mode\":2,\"is_paired\":" + paired + ",\"is_busy\":2}";
            // The code argument becomes the answer's top-level "code": 0 for a working receiver,
            // any other value for one that refuses.
            byte[] body = ("{ \"code\":" + code + ",\"msg\":\"OK\", \"result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }
}
