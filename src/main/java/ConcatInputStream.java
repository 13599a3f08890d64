/*
 * Reads an array of streams one after another as a single stream, with index pointing at the
 * active one. When a read returns -1, the index moves on and the read is retried on the next
 * stream. After the last stream, or after close, every read returns -1. skip either reads through
 * the data or delegates to the active stream, moving to the next stream when nothing was skipped.
 * close closes every stream once.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Treats a series of input streams as a single concatenated stream.
 */
public final class ConcatInputStream extends InputStream
{
  /** used for read single byte */
  private byte[] singleByte = new byte[ 1 ];
  /** list of streams */
  private InputStream[] streams = null;
  /** point at active stream */
  private int index = 0;
  /** skip by reading instead of skipping the streams */
  private boolean fallbackSkip;
  /** are we all done yet */
  private boolean closed = false;
  
  /**
   * @param streams streams comprising this stream
   * @param fallbackSkip skip by reading through the data
   */
  public ConcatInputStream( InputStream[] streams, boolean fallbackSkip )
  {
    this.streams = streams;
    this.fallbackSkip = fallbackSkip;
  }
  
  
  public final int read() throws IOException
  {
    int result = read( singleByte );
    // -1 passes through unchanged. Otherwise the byte is masked so that 0xFF reads as 255 instead
    // of -1.
    if ( result < 1 )
    {
      return result;
    }
    return singleByte[ 0 ] & 0xFF;
  }

  public final int read( byte[] b ) throws IOException
  {
    return read( b, 0, b.length );
  }
  
  public final int read( byte[] b, int off, int len ) throws IOException
  {
    if ( closed || index == streams.length )
    {
      return -1;
    }
      
    // A short read is returned as is, and bytes are never gathered from two streams in one call,
    // so fewer than len bytes can arrive at a boundary.
    final int size = streams[index].read( b,off,len );
    if ( size > -1 )
    {
      return size;
    }
    
    // Each exhausted stream adds one level of recursion before the read reaches a stream with
    // data.
    index++;
    return read( b, off, len );
  }
    

  public final long skip( long count ) throws IOException
  {
    // This check comes first, so the fallback runs even after close or for a count of zero or
    // less.
    if ( fallbackSkip )
    {
      return WrappedInputStream.drainStream( this, count );
    }
  
    if ( closed || index == streams.length || count <= 0 )
    {
      return 0;
    }
    
    // A result of 0 is taken to mean this stream is exhausted, and the full count is then retried
    // on the next stream.
    final long ret = streams[ index ].skip( count );
    if ( ret > 0 )
    {
      // still working on current stream
      return ret;
    }
    
    // try next stream
    index++;
    return skip( count );
  }
  
  
  
  public final void close() throws IOException
  {
    if ( !closed )
    {
      // The flag is set before any stream is closed, so a repeated close does nothing.
      closed = true;
      for ( int i=0; i<streams.length; i++ )
      {
        streams[i].close();
      }
    }
  }
}
