/*
 * Plays the remote sender over one TCP connection. The constructor opens the connection and writes
 * the first line, send writes one framed PackageEntity, and next and feedbackFor read framed
 * packages back, consuming any that do not match. The static http method instead opens a fresh
 * connection per request and returns the raw reply.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A sender on 127.0.0.1 that speaks the receiver's wire: a first line, then frames of
 * int32 length | 1 | 1 | int16 0 | kind 0 | PackageEntity.
 */
final class LoopbackSender implements Closeable {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    LoopbackSender(int port, String firstLine) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // A 10 s read timeout turns a missing reply into a SocketTimeoutException instead of a
        // hang.
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        // The first line picks the channel, for example ScreenMirror:phone-1 for video in the
        // tests.
        out.write((firstLine + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    ByteString send(PackageProto.EntityType type, GeneratedMessageV3 content) throws IOException {
        // The first 16 characters of a random UUID string are ASCII, so the id is 16 bytes.
        ByteString id = ByteString.copyFromUtf8(UUID.randomUUID().toString().substring(0, 16));
        PackageProto.PackageEntity.Builder entity = PackageProto.PackageEntity.newBuilder().setId(id).setType(type);
        if (content != null) entity.setContent(content.toByteString());
        byte[] body = entity.build().toByteArray();
        // The length counts itself: 4 length bytes, 5 header bytes and the body, so a 20-byte body
        // is announced as 29.
        out.writeInt(9 + body.length);
        out.write(new byte[]{1, 1, 0, 0, 0});
        out.write(body);
        out.flush();
        return id;
    }

    /** Reads packages until one of the given type. */
    PackageProto.PackageEntity next(PackageProto.EntityType type) throws IOException {
        while (true) {
            // The announced length includes the 4 bytes just read, so 29 leaves 25 bytes; the last
            // 20 of those, after the 5-byte header, are the entity.
            byte[] rest = new byte[in.readInt() - 4];
            in.readFully(rest);
            PackageProto.PackageEntity entity = PackageProto.PackageEntity.parseFrom(ByteString.copyFrom(rest, 5, rest.length - 5));
            // Packages of other types are consumed and lost, so a later call never sees them.
            if (entity.getType() == type) return entity;
        }
    }

    /** Reads packages until the feedback that answers the given request id. */
    PackageProto.FeedbackEntity feedbackFor(ByteString requestId) throws IOException {
        while (true) {
            PackageProto.FeedbackEntity feedback = PackageProto.FeedbackEntity.parseFrom(next(PackageProto.EntityType.Feedback).getContent());
            if (feedback.getRequestId().equals(requestId)) return feedback;
        }
    }

    /** One HTTP exchange on its own connection; returns everything the receiver wrote. */
    static String http(int port, String request, byte[] body) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            req.write(request.getBytes(StandardCharsets.UTF_8));
            if (body != null) req.write(body);
            s.getOutputStream().write(req.toByteArray());
            s.getOutputStream().flush();
            InputStream is = s.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until the receiver closes the connection, so an answer that leaves it open
            // ends in the timeout.
            for (int n; (n = is.read(buf)) != -1; ) answer.write(buf, 0, n);
            return answer.toString("UTF-8");
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
