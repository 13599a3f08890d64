/*
 * Plays a track's target through a ResumableStream and collects what is reported back during
 * playback through its setters: content type, repeat count, media time, stop time and completion.
 * playForImage first releases the current playback and opens the stream. It then has LicenseClock
 * create a player with this wrapper passed in, and has MediaPlayback prepare and start it. Any
 * bytes placed into the one-slot result array by then are returned as an Artwork, and the slot is
 * cleared on every exit.
 */
import java.io.IOException;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlayerWrapper extends Superdistribution
{
  private ResumableStream source;
  public boolean complete = false;
  public int repeatCount = 0;
  public String contentType = null;
  /**
   * Integer.MIN_VALUE is the "not set" marker that hasMediaTime tests for, even though the field
   * is a long.
   */
  public long mediaTime = Integer.MIN_VALUE;
  public long stopTime = -1;
  /**
   * This single-slot array is handed out through getResult so that code running during playback
   * can deposit image bytes. playForImage reads it after the start call returns.
   */
  private Object[] result = new Object[ 1 ];
  
  /**
   * @return boolean
   */
  public final boolean hasMediaTime()
  {
    return mediaTime != Integer.MIN_VALUE;
  }
  
  public PlayerWrapper( Track context )
  {
    super( context );
  }
  
  public final void release()
  {
    if ( source != null )
    {
      try
      {
        // The field is cleared only after a successful close. If close throws, the stream
        // reference is kept.
        source.closeStream();
        source = null;
      }
      catch( IOException ex )
      {
        // ignore
      }
    }
  }
  
  public final boolean isSupported()
  {
    return true;
  }
  
  
  public final Artwork playForImage( FileStore store, String target, PlayerListener blocker, int status, String key )
        throws DrmException
  {
    
    MediaPlayback.getInstance().release();
    final boolean useDataPlayback = AppBase.getInstance().config.getBoolean( "useDataSourcePlayback", false ); 
    
    ResumableStream stream = null;
    try
    {
      // The file size comes from the track context, the skip flag from WrappedInputStream, and
      // data-source playback from the config, defaulting to false.
      stream = new ResumableStream( target, context.getFileSize(), WrappedInputStream.isSkipEnabled(), useDataPlayback, store );
    
      final Player player = LicenseClock.getInstance().createPlayerWithFlag( stream, debugMode, this );
      MediaPlayback.getInstance().prepareAndStart( player, target, blocker );
      // The slot must hold a byte array; null means playback produced no image, so null is
      // returned.
      return result[ 0 ] == null ? null : new Artwork( key, (byte[]) result[0] );
    }
    catch( Exception e )
    {
      // Only the stream opened by this call is closed. Close errors are ignored so that the
      // original failure is the one rethrown, wrapped as a DrmException.
      if ( stream != null )
      {
        try
        {
          stream.closeStream();
        }
        catch ( Exception ex )
        {
          // ignore 
        }
      }
      throw wrapException( e );
    }
    finally
    {
      // Clearing on success and on failure keeps a later call from returning stale image bytes.
      result[ 0 ] = null;
    }
  }
  
  public final Object[] getResult()
  {
    return result;
  }
  
  public final void setContentType( final String mimeType )
  {
    // The first non-null type is kept, and later calls never overwrite it.
    if ( this.contentType == null )
    {
      this.contentType = mimeType;
    }
  }
  
  public final void setRepeatCount( int repeatCount )
  {
    this.repeatCount = repeatCount;
  }
  
  public final void markComplete()
  {
    this.complete = true;
  }
  
  
  public final void setMediaTime( long mediaTime )
  {
    this.mediaTime = mediaTime;
  }
  
  public final void setStopTime( long stopTime )
  {
    this.stopTime = stopTime;
  }

}
