/*
 * Encodes and decodes the frame that wraps each package. The layout is a 4-byte total length, a
 * protocol byte and a sub-version byte, a 2-byte header length, an optional header, a kind byte,
 * then the body. create computes the total length so that toBytes can allocate exactly, and parse
 * reads the same layout back.
 */
package app.audio;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class MessageFrame {
    private int totalLength = 0;//4
    private byte protocolVersion = 1;//1
    private byte subVersion = 1;//1
    private short headerLength = 0;//2
    private byte[] header = null;
    private byte kind = 0;//1
    private byte[] body = null;

    public static MessageFrame create(byte[] header, byte kind, byte[] body) {
        MessageFrame messageFrame = new MessageFrame();

        // The fixed part is 9 bytes, so a frame with no header and a 20-byte body has a
        // totalLength of 29.
        int totalLen = 4 + 1 + 1 + 2 + 1;
        if (header != null && header.length > 0) {
            messageFrame.headerLength = (short) header.length;
            messageFrame.header = header;
            totalLen += header.length;
        }

        messageFrame.kind = kind;

        // An empty body is left null, so a frame's body is either null or non-empty.
        if (body != null && body.length > 0) {
            messageFrame.body = body;
            totalLen += body.length;
        }

        messageFrame.totalLength = totalLen;

        return messageFrame;
    }

    public static MessageFrame parse(byte[] buffer) {
        MessageFrame messageFrame = new MessageFrame();
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);

        messageFrame.totalLength = byteBuffer.getInt();
        messageFrame.protocolVersion = byteBuffer.get();
        messageFrame.subVersion = byteBuffer.get();
        messageFrame.headerLength = byteBuffer.getShort();

        if (messageFrame.headerLength > 0) {
            // A header longer than the remaining bytes is rejected, and a buffer shorter than the
            // 9 fixed bytes makes the ByteBuffer reads throw.
            if (messageFrame.headerLength > byteBuffer.remaining()) {
                throw new IllegalArgumentException("Invalid header length:" + messageFrame.headerLength);
            }
            messageFrame.header = Arrays.copyOfRange(buffer, byteBuffer.position(), byteBuffer.position() + messageFrame.headerLength);
            ((Buffer) byteBuffer).position(byteBuffer.position() + messageFrame.headerLength);
        }

        messageFrame.kind = byteBuffer.get();

        // The body runs to totalLength but is clipped to the buffer, so a short buffer yields a
        // shorter body instead of an exception; if no bytes follow the kind, the body stays null.
        int bodyEnd = Math.min(messageFrame.totalLength, buffer.length);
        if (byteBuffer.position() < bodyEnd) {
            messageFrame.body = Arrays.copyOfRange(buffer, byteBuffer.position(), bodyEnd);
        }

        return messageFrame;
    }

    public byte[] getBody() {
        return this.body;
    }

    public byte[] toBytes() {
        // Exact allocation depends on totalLength matching the fields, as create sets it, and
        // array() returns the whole backing array.
        ByteBuffer byteBuffer = ByteBuffer.allocate(this.totalLength);
        byteBuffer.putInt(this.totalLength);
        byteBuffer.put(this.protocolVersion);
        byteBuffer.put(this.subVersion);
        byteBuffer.putShort(this.headerLength);

        if (this.header != null) {
            byteBuffer.put(this.header);
        }

        byteBuffer.put(kind);

        if (this.body != null) {
            byteBuffer.put(this.body);
        }

        return byteBuffer.array();
    }
}
