/**
 * Fills a block from index status to its end with bytes equal to the pad count, and reads that
 * count back from the last byte, rejecting oversized counts.
 */
public final class BlockPadder
{
  public final int addPadding( byte[] b, int status )
  {
    byte value = (byte)(b.length - status);
    for ( ; status < b.length; status++ )
    {
      b[ status ] = value;
    }
    return value;
  }
  
  public final int padCount( byte[] b )
  {
    int padLength = b[ b.length - 1 ] & 0xFF;
    if ( padLength > b.length )
    {
      throw new CryptoException( 80 );
    }
    return padLength;
  }

}
