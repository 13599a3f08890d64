/**
 * Collects input bytes into four-byte blocks and passes each full block to processBlock while
 * counting bytes. finish appends one 0x80 byte and then zeros up to a block boundary, and calls
 * writeLength and then finishBlock.
 */
public abstract class BlockDigest {
  private byte[] buffer = new byte[4];
  private int bufferPos = 0;
  private long byteCount;

  public final void writeByte(byte in) {
    buffer[bufferPos++] = in;
    if (bufferPos == buffer.length) {
      processBlock(buffer, 0);
      bufferPos = 0;
    }
    byteCount += 1;
  }
  
  public final void update(byte[] in, int inOff, int len) {
    while (bufferPos != 0 && len > 0) {
      writeByte(in[inOff]);
      inOff++;
      len--;
    }
    // The test is strictly greater, so exactly four remaining bytes go through writeByte, which
    // still processes the filled block.
    while (len > buffer.length) {
      processBlock(in, inOff);
      inOff += buffer.length;
      len -= buffer.length;
      byteCount = byteCount + (long) buffer.length;
    }
    while (len > 0) {
      writeByte(in[inOff]);
      inOff++;
      len--;
    }
  }
  
  public final void finish() {
    // The length is taken before padding, so 6 bytes give 48 bits.
    long bitLength = byteCount << 3;
    writeByte((byte) -128);
    while (bufferPos != 0) {
      writeByte((byte) 0);
    }
    writeLength(bitLength);
    finishBlock();
  }
  
  public void reset() {
    byteCount = 0;
    bufferPos = 0;
    for (int i = 0; i < buffer.length; i++) {
      buffer[i] = 0;
    }
  }
  
  public abstract void processBlock(byte[] r, int i);
  
  public abstract void writeLength(long bitLength);
  
  public abstract void finishBlock();
}
