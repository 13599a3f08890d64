/**
 * A padding scheme as defined in PKCS #7.
 */
public final class Pkcs7Padding
{
  /**
   * Fills from inOff to the end of the array with the fill count and returns that count, so a
   * 16-byte array with inOff 13 gets three bytes of 3.
   */
  public final int addPadding(byte[] in, int inOff)
  {
    byte code = (byte)(in.length - inOff);

    while (inOff < in.length)
    {
      in[inOff] = code;
      inOff++;
    }
    return code;
  }

  public final int getPaddingLength(byte[] in)
  {
    int lastByte = in[ in.length - 1 ] & 0xff;
    if ( lastByte > in.length )
    {
      throw new CryptoException(80);
    }
    return lastByte;
  }
}
