/*
 * Declares, as abstract methods, the work a concrete handler must supply: decryption, stream
 * wrapping, validation, licensing checks and player creation. It also keeps static state that all
 * handlers share: one registered Platform, a localization table and default resources. setPlatform
 * must be given a non-null Platform before getPlatform is called, or getPlatform throws.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.media.Player;

public abstract class DrmHandler {
  /**
   * Static, so a single Platform is shared by every handler; it stays null until setPlatform
   * receives a non-null argument.
   */
  private static Platform platform = null;

  public String label = null;

  public static Hashtable strings = null;
  public static ItemSource defaultResources = null;

  public static Platform getPlatform() {
    // Until a platform is registered, this throws CryptoException; afterwards the result is
    // whatever getActive() returns.
    if (platform == null) {
      throw new CryptoException(7211);
    }

    return platform.getActive();
  }

  public static void setPlatform(Platform pl) {
    // A null argument is ignored, so the stored platform can be replaced but never cleared.
    if (pl != null) {
      platform = pl;
    }
  }

  public abstract Platform platformFactory();
  public abstract String readToken() throws Exception;

  public abstract String getKey();
  public abstract void decrypt(InputStream in, Hashtable state, OutputStream out) throws Exception;

  public abstract InputStream wrapStream(InputStream in, byte enc_key[]);

  public abstract void init() throws Exception;
  public abstract String getVersion();

  public abstract void validate() throws DrmException;

  public abstract boolean isLicensed();

  public abstract Player createProtectedPlayer(InputStream data, String type, Hashtable attr, Object contentKey[]) throws Exception;
  public abstract Player createSecurePlayer(InputStream data, String type, int length, boolean secure, String cnsArray[], int flags[], boolean flags2[], Object contentKey[]) throws DrmException;

  public abstract InputStream decryptStream(InputStream data, Hashtable key, String optionsString, int optionsFlags[], boolean secure, String type, int offset) throws Exception;

  public static void logError(int code, String msg) {
    System.out.println("DRM err " + code + " " + msg);
  }

  public static void logException(int code, Throwable t) {
    System.out.println("DRM err " + code + " " + t);
  }

  public static String localize(String key) {
    // strings must be assigned before the first lookup, because get is called on the table
    // directly.
    String result = (String) strings.get(key);

    if (null != result) {
      return result;
    }

    // A missing key yields a placeholder; for example, key "ok" gives "ID = ok ".
    return "ID = " + key + " ";
  }
}
