/*
 * Builds and reads the binary frame used on the mirror socket. The frame holds a 4-byte total
 * length, major and minor version bytes, a 2-byte body length, an optional body, a type byte and
 * an optional payload. create sums the total length so that toBytes can allocate exactly. parse
 * reads the same layout back, leaving fields at their defaults when data runs short.
 */
package com.obtazo.swiftlink.mirror.socket;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SocketPacket {

    private int totalLength = 0;
    private byte majorVersion = 1;
    private byte minorVersion = 1;
    private short bodyLength = 0;
    private byte[] body = null;
    private byte type = 0;
    private byte[] payload = null;


    public static SocketPacket create(byte[] body, byte type, byte[] payload) {
        SocketPacket socketPacket = new SocketPacket();
        // major, minor, total length, body length, type
        int length = 1 + 1 + 4 + 2 + 1;
        if(body != null && body.length > 0) {
            // The cast keeps only the low 16 bits, so a body longer than 32767 bytes gets a
            // negative length.
            socketPacket.bodyLength = (short)body.length;
            socketPacket.body = body;

            length += body.length;
        }

        socketPacket.type = type;

        if(payload != null && payload.length > 0) {
            socketPacket.payload = payload;

            length += payload.length;
        }

        socketPacket.totalLength = length;
        return socketPacket;
    }

    public static int getMaxDataLength(int headLength) {
        // Data room left under 50000 bytes once the header is counted; a 9-byte header leaves
        // 49991.
        return 50000 - headLength;
    }

    public static SocketPacket parse(byte[] data) {
        SocketPacket socketPacket = new SocketPacket();

        // total length, major, minor, body length
        if (data == null || data.length < 4 + 1 + 1 + 2) {
            // With under eight bytes nothing is read, so the payload stays null and callers see no
            // data.
            return socketPacket;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        socketPacket.totalLength = byteBuffer.getInt();
        socketPacket.majorVersion = byteBuffer.get();
        socketPacket.minorVersion = byteBuffer.get();
        socketPacket.bodyLength = byteBuffer.getShort();

        // A zero or negative body length skips the body; a length larger than the remaining bytes
        // stops parsing, with no type or payload.
        if(socketPacket.bodyLength > 0) {
            if (socketPacket.bodyLength > byteBuffer.remaining()) {
                return socketPacket;
            }
            socketPacket.body = Arrays.copyOfRange(data, byteBuffer.position(), byteBuffer.position() + socketPacket.bodyLength);
            byteBuffer.position(byteBuffer.position() + socketPacket.bodyLength);
        }

        if (!byteBuffer.hasRemaining()) {
            return socketPacket;
        }

        socketPacket.type = byteBuffer.get();

        // The payload ends at the declared total length or at the end of data, whichever comes
        // first, so bytes past the total are ignored and a short block yields a shortened payload.
        int end = Math.min(socketPacket.totalLength, data.length);
        if (byteBuffer.position() < end) {
            socketPacket.payload = Arrays.copyOfRange(data, byteBuffer.position(), end);
        }

        return socketPacket;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] toBytes() {
        // Fields are written big-endian, ByteBuffer's default and the order parse reads; the
        // buffer size comes from totalLength, so toBytes relies on create having summed the same
        // parts it writes here.
        ByteBuffer byteBuffer = ByteBuffer.allocate(totalLength);
        byteBuffer.putInt(totalLength);
        byteBuffer.put(majorVersion);
        byteBuffer.put(minorVersion);
        byteBuffer.putShort(bodyLength);
        if(body != null) {
            byteBuffer.put(body);
        }

        byteBuffer.put(type);
        if(payload != null) {
            byteBuffer.put(payload);
        }
        return byteBuffer.array();
    }
}
