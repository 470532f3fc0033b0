/*
 * Single-method callback that receives one block of bytes.
 */
package app.rawaudio;

public interface ByteConsumer {
    void consume(byte[] bytes);
}
