/*
 * Base class for media wrappers. It holds the Track being played and one debug flag shared by all
 * wrappers, and leaves playing, releasing and the support check to subclasses. wrapException lets
 * subclasses report any failure as a DrmException.
 */
import javax.microedition.media.PlayerListener;

/**
 * abstract base class for media wrappers
 */
public abstract class Superdistribution
{
  public Track context = null;
  /**
   * The flag is static, so setDebugMode affects every wrapper at once; PlayerWrapper passes it to
   * player creation.
   */
  public static boolean debugMode = false;
  
  /**
   * @param debugMode The debugMode to set.
   */
  public static void setDebugMode( boolean debugMode )
  {
    Superdistribution.debugMode = debugMode;
  }

  public Superdistribution( Track context )
  {
    this.context = context;
  }

  /**
   * Creates and starts a player for the target.
   * 
   * @param storage
   * @param target
   * @param blocker
   * @param status
   * @param key
   * 
   * @return an image produced during playback, or null
   * 
   * @throws DrmException
   */
  public abstract Artwork playForImage( FileStore storage, String target, PlayerListener blocker, int status, String key ) throws DrmException;

  /**
   * as needed, dispose of resources
   */
  public abstract void release();
  
  public abstract boolean isSupported();
  
  /**
   * Wraps any exception as a DrmException.
   * 
   * @param ex
   * 
   * @return DrmException
   */
  public static DrmException wrapException(Exception ex)
  {
    if (ex instanceof DrmException)
    {
      // A DrmException is returned as is, keeping its own code.
      return (DrmException) ex;
    }
    else
    {
      // Other exceptions get code 5 with their message, or with toString when the message is null
      // or empty; toString also carries the class name.
      if (ex.getMessage() == null || ex.getMessage().length() == 0)
      {
        return new DrmException(5, ex.toString());
      }
      return new DrmException(5, ex.getMessage());
    }
  }
  
}
