/*
 * Hands out a new 16384-byte heap ByteBuffer on every call, with position zero and limit equal to
 * capacity.
 */
package app.storage;

import java.nio.ByteBuffer;

public class BufferFactory {

  public BufferFactory() {
  }

  public static ByteBuffer allocateBuffer() {
    return ByteBuffer.allocate(16384);
  }
}
