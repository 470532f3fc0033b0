/*
 * Holds two byte arrays and returns the same references it was constructed with, without copying.
 */
package qrcode;

final class ByteBlockPair {
   private final byte[] first;
   private final byte[] second;

   ByteBlockPair(byte[] first, byte[] second) {
      this.first = first;
      this.second = second;
   }

   public byte[] getFirst() {
      return this.first;
   }

   public byte[] getSecond() {
      return this.second;
   }
}
