/*
 * Pairs one block's data bytes with its error-correction bytes. Both arrays are stored and handed
 * back as the same references that were passed in.
 */
package app.qrcode;

final class BlockPair {
  
  private final byte[] dataBytes;
  private final byte[] errorCorrectionBytes;
  
  BlockPair(byte[] data, byte[] errorCorrection) {
    dataBytes = data;
    errorCorrectionBytes = errorCorrection;
  }
  
  public byte[] getDataBytes() {
    return dataBytes;
  }
  
  public byte[] getErrorCorrectionBytes() {
    return errorCorrectionBytes;
  }
}
