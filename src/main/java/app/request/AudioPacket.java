/*
 * Encodes and decodes one audio-channel packet in big-endian order. The layout is a 4-byte total
 * length that counts itself, then version, flags, a 2-byte body length, the body, a type byte, and
 * any extra bytes up to the total length. create sizes a packet for toBytes, and parse reads the
 * same layout back.
 */
package app.request;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class AudioPacket {

    private int length = 0;
    private byte version = 1;
    private byte flags = 1;
    private short bodyLength = 0;
    private byte[] body = null;
    private byte type = 0;
    private byte[] extra = null;

    public static AudioPacket create(byte[] body, byte type, byte[] extra) {
        AudioPacket packet = new AudioPacket();
        // 9 = 4 length + 1 version + 1 flags + 2 body length + 1 type; with no body and 20 extra
        // bytes the total is 29.
        int length = 9;
        if (body != null && body.length > 0) {
            packet.bodyLength = (short) body.length;
            packet.body = body;
            length += body.length;
        }
        packet.type = type;
        if (extra != null && extra.length > 0) {
            packet.extra = extra;
            length += extra.length;
        }
        packet.length = length;
        return packet;
    }

    public static AudioPacket parse(byte[] bytes) {
        final AudioPacket packet = new AudioPacket();
        if (bytes == null || bytes.length < 9) {
            return packet;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        packet.length = byteBuffer.getInt();
        packet.version = byteBuffer.get();
        packet.flags = byteBuffer.get();
        packet.bodyLength = byteBuffer.getShort();
        if (packet.bodyLength > 0) {
            // One byte must remain after the body for the type; otherwise the packet is returned
            // with only the header fields set.
            if (packet.bodyLength > byteBuffer.remaining() - 1) {
                return packet;
            }
            packet.body = Arrays.copyOfRange(bytes, byteBuffer.position(),
                    byteBuffer.position() + packet.bodyLength);
            ((Buffer) byteBuffer).position(byteBuffer.position() + packet.bodyLength);
        }
        packet.type = byteBuffer.get();
        // Extra runs from after the type byte to the declared length, cut short if the array is
        // shorter; for 29 bytes without a body it is bytes 9 to 28.
        final int end = Math.min(packet.length, bytes.length);
        if (byteBuffer.position() < end) {
            packet.extra = Arrays.copyOfRange(bytes,
                    byteBuffer.position(),
                    end);
        }
        return packet;
    }

    public byte[] toBytes() {
        final ByteBuffer byteBuffer = ByteBuffer.allocate(length);
        byteBuffer.putInt(length);
        byteBuffer.put(version);
        byteBuffer.put(flags);
        byteBuffer.putShort(bodyLength);
        if (body != null)
            byteBuffer.put(body);
        byteBuffer.put(type);
        if (extra != null)
            byteBuffer.put(extra);
        return byteBuffer.array();
    }

    public byte[] getExtra() {
        return extra;
    }
}
