/*
 * Plays the receiving device in mirroring tests, on one loopback ServerSocket bound to a free
 * port. Each accepted connection is served on its own thread, and its first line decides its role:
 * a GET is answered as an HTTP probe, a "ScreenMirror:" line is the video channel, and any other
 * line is treated as audio. Parsed packages go into the video or audio queue and first lines into
 * firstLines, which the tests poll; videoClosed opens when the video channel ends. send writes
 * only to the latest video channel's stream, so it works only after the phone has opened one.
 * Static helpers supply a fake capture grant and H.264 codecs that Robolectric lacks.
 */
package com.obtazo.swiftlink.mirror.core;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test peer: the receiving end of the mirroring protocol on 127.0.0.1 (the HTTP probe, the framed
 * video channel and the audio channel); plus the devices Robolectric lacks (a screen-capture grant,
 * a registered video codec).
 */
public class LoopbackReceiver implements Closeable {
    /**
     * Port 0 lets the system pick a free port, with a backlog of 10 and bound to loopback only;
     * qrCode reports the chosen port.
     */
    final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    final BlockingQueue<PackageProto.PackageEntity> video = new LinkedBlockingQueue<>();
    final BlockingQueue<PackageProto.PackageEntity> audio = new LinkedBlockingQueue<>();
    final BlockingQueue<String> firstLines = new LinkedBlockingQueue<>();
    /**
     * Count of one: the first video channel to end opens it, and later ones change nothing.
     */
    final CountDownLatch videoClosed = new CountDownLatch(1);
    /**
     * The receiver's own description, sent back as the answer to ExchangeClientInfo.
     */
    private final ScreenMirrorProto.ClientInfo self;
    /**
     * Set on a serve thread and read by send on the test thread, hence volatile.
     */
    private volatile OutputStream videoOut;

    LoopbackReceiver(ScreenMirrorProto.ClientType type) throws IOException {
        self = ScreenMirrorProto.ClientInfo.newBuilder().setType(type).setName("Loopback").setVersion("6.3.0.0")
                .setScreenWidth(1920).setScreenHeight(1080).setSupportAudio(true).setId(UUID.randomUUID().toString()).build();
        // Accepts until close() closes the server socket, which makes accept throw and ends the
        // loop.
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
                // server closed
            }
        });
        // Daemon, so a receiver that is never closed does not keep the test JVM alive.
        accept.setDaemon(true);
        accept.start();
    }

    /** The receiver's QR code, as the phone scans it. */
    String qrCode() {
        // Carries the loopback host, the chosen port and the client type number; MirrorSessionTest
        // parses it with TargetInfo.fromString.
        return "https://www.cast-app.example?1=127.0.0.1&2=loop&3=" + server.getLocalPort() + "&4=6.3.0.0&5=Loopback&6=1.0&7="
                + self.getType().getNumber();
    }

    private void serve(Socket socket) {
        String line = null;
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            line = readLine(in);
            // An HTTP probe: its headers are skipped up to the blank line, and a fixed JSON body
            // is sent with its length before the socket is closed.
            if (line.startsWith("GET ")) {
                while (!readLine(in).isEmpty()) {
                    // request headers
                }
                byte[] body = "{\"code\":0,\"msg\":\"ok\",\"result\":{}}".getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(body);
                out.flush();
                socket.close();
                return;
            }
            firstLines.add(line);
            // Only "ScreenMirror:" marks video; every other non-GET first line is treated as the
            // audio channel.
            boolean isVideo = line.startsWith("ScreenMirror:");
            if (isVideo) {
                videoOut = socket.getOutputStream();
            }
            while (true) {
                // Each packet begins with a 4-byte big-endian length that counts itself. A clean
                // end of stream here ends the channel.
                byte[] head = readFully(in, 4);
                if (head == null) {
                    break;
                }
                // For a 20-byte payload written by send, the length is 29: 4 header bytes are
                // already read, so 25 remain to read here.
                ByteBuffer packet = ByteBuffer.wrap(readFully(in, ByteBuffer.wrap(head).getInt() - 4));
                // Two single-byte fields are skipped; send writes 1 in both.
                packet.get();
                packet.get();
                // Extension length: the extension is skipped along with one more byte, after which
                // the rest is the protobuf payload.
                int extension = packet.getShort();
                packet.position(packet.position() + extension + 1);
                byte[] payload = new byte[packet.remaining()];
                packet.get(payload);
                PackageProto.PackageEntity entity = PackageProto.PackageEntity.parseFrom(payload);
                (isVideo ? video : audio).add(entity);
                // Only client-info exchange and mirror begin are answered; every other package is
                // just queued for the test.
                if (entity.getType() == PackageProto.EntityType.ExchangeClientInfo) {
                    answer(entity, PackageProto.FeedbackType.Data, self.toByteString());
                } else if (entity.getType() == PackageProto.EntityType.ScreenMirrorBegin) {
                    answer(entity, PackageProto.FeedbackType.Received, ByteString.EMPTY);
                }
            }
        } catch (Exception e) {
            // the phone closed the channel
        } finally {
            // Runs however the loop ended, so videoClosed opens on a clean close and on an error
            // alike.
            if (line != null && line.startsWith("ScreenMirror:")) {
                videoClosed.countDown();
            }
        }
    }

    private void answer(PackageProto.PackageEntity request, PackageProto.FeedbackType type, ByteString result) throws IOException {
        try {
            Thread.sleep(20); // a network's delay: the phone files the request as sent before the answer comes
        } catch (InterruptedException ignored) {
        }
        // The answer carries the request's id, which lets the phone match it to what it sent.
        send(PackageProto.EntityType.Feedback, PackageProto.FeedbackEntity.newBuilder().setRequestId(request.getId())
                .setType(type).setError(PackageProto.FeedbackError.Ok).setResult(result).build());
    }

    /** Sends a request or an answer to the phone on the video channel. */
    synchronized void send(PackageProto.EntityType type, GeneratedMessageV3 content) throws IOException {
        PackageProto.PackageEntity.Builder entity = PackageProto.PackageEntity.newBuilder()
                .setId(ByteString.copyFromUtf8(UUID.randomUUID().toString().substring(0, 16))).setType(type);
        if (content != null) {
            entity.setContent(content.toByteString());
        }
        byte[] payload = entity.build().toByteArray();
        // The 9-byte header is the one serve parses: the total length including the header, two
        // bytes of 1, an extension length of 0 and one zero byte. A 20-byte payload gives a length
        // of 29.
        ByteBuffer packet = ByteBuffer.allocate(9 + payload.length);
        packet.putInt(9 + payload.length).put((byte) 1).put((byte) 1).putShort((short) 0).put((byte) 0).put(payload);
        videoOut.write(packet.array());
        videoOut.flush();
    }

    /** The next package of the given type on the channel, skipping others. */
    static PackageProto.PackageEntity next(BlockingQueue<PackageProto.PackageEntity> channel, PackageProto.EntityType type) throws InterruptedException {
        while (true) {
            // Packages of other types are taken from the queue and dropped; after 20 seconds with
            // no package, null is returned.
            PackageProto.PackageEntity entity = channel.poll(20, TimeUnit.SECONDS);
            if (entity == null || entity.getType() == type) {
                return entity;
            }
        }
    }

    /**
     * Returns quietly when the 20 seconds run out, so callers assert the condition again
     * afterwards.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /**
     * The result the system's screen-capture consent screen hands back: an Intent carrying a media
     * projection binder (here a do-nothing one, the screen being a device Robolectric lacks).
     */
    public static Intent screenCaptureGrant() throws ClassNotFoundException {
        // The interface is looked up by name and implemented with a dynamic proxy. Methods that
        // return IBinder get the binder; boolean, int and long methods get false or zero, because
        // returning null for a primitive would fail on unboxing; all others get null.
        Class<?> projection = Class.forName("android.media.projection.IMediaProjection");
        Binder binder = new Binder();
        Object proxy = Proxy.newProxyInstance(projection.getClassLoader(), new Class<?>[]{projection}, (p, method, args) -> {
            Class<?> type = method.getReturnType();
            if (type == IBinder.class) {
                return binder;
            } else if (type == boolean.class) {
                return Boolean.FALSE;
            } else if (type == int.class) {
                return 0;
            } else if (type == long.class) {
                return 0L;
            }
            return null;
        });
        // Attaching the proxy lets an in-process lookup of the interface on this binder return the
        // proxy directly.
        binder.attachInterface((IInterface) proxy, projection.getName());
        Bundle extras = new Bundle();
        // The binder goes under the extra name from which the platform reads the projection.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** An H.264 encoder and decoder, as a phone has them. */
    public static void registerVideoCodecs() {
        // Registers one encoder and one decoder for video/avc at 1920x1080, each taking surface
        // input.
        for (boolean encoder : new boolean[]{true, false}) {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(encoder ? "test.avc.encoder" : "test.avc.decoder")
                    .setIsEncoder(encoder).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(format).setIsEncoder(encoder)
                            .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        }
    }

    /**
     * Carriage returns are dropped and a line feed ends the line. A last line without a line feed
     * is still returned; only a stream that ends before any byte is read throws.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            throw new IOException("closed");
        }
        return line.toString("UTF-8");
    }

    /**
     * Loops because read may return fewer bytes than asked; null means the stream ended before
     * size bytes arrived.
     */
    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        int read = 0;
        while (read < size) {
            int n = in.read(data, read, size - read);
            if (n < 0) {
                return null;
            }
            read += n;
        }
        return data;
    }
}
