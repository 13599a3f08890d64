/**
 * Holds its own copy of a byte array so it can serve as cipher parameters.
 */
public final class ByteArrayBlock implements CipherParams {
  public byte[] data;

  public ByteArrayBlock(byte[] data) {
    this(data, 0, data.length);
  }

  private ByteArrayBlock(byte[] data, int offset, int length) {
    this.data = new byte[length];
    System.arraycopy(data, offset, this.data, 0, length);
  }
}
