/**
 * Shared string constants: property keys for track metadata, licensing, cipher, container, content
 * and server values. It also holds literal names such as the AES algorithm, the .sdc extension and
 * two platform names, plus two int constants.
 */
public final class PropertyKeys
{
  public static String trackTitle = "track.title";
  public static String trackArtist = "track.artist";
  public static String trackAlbumName = "track.album.name";
  public static String trackAlbumNumber = "track.album.number";
  public static String trackDate = "track.date";
  public static String trackGenre = "track.genre";
  public static String trackNumber = "track.number";
  /**
   * Track length has three keys: public, private plain and private ciphered.
   */
  public static String trackLenPublic = "track.len.public";
  public static String trackLenPrivatePlain = "track.len.private.plain";
  public static String trackLenPrivateCiphered = "track.len.private.ciphered";
  public static String trackMime = "track.mime";
  public static String trackPlayRate = "track.playrate";
  public static String licenseType = "license.type";
  public static String shopLicenseUrl = "shop.getLicense.url";
  /**
   * Unlike the other keys it ends in a dot, so it reads as a key prefix rather than a whole key.
   */
  public static String cipherPublicKeyPrefix = "cipher.publicKey.";
  public static String cipherAlgorithm = "cipher.algorithm";
  public static String containerLengthJava = "container.length.java";
  public static String coverLength = "cover.length";
  public static String serverDate = "server.date";
  public static String cipherAesName = "AES";
  /**
   * Includes the leading dot.
   */
  public static String sdcExtension = ".sdc";
  public static String xdaPlatformName = "XDA";
  public static String midpPlatformName = "MIDP";
  public static String drmVersion = "drm.version";
  public static String drmHash = "drm.hash";
  public static int intThree = 3;
  public static int intFour = 4;
  public static String contentUrl = "content.url";
  public static String contentLength = "content.len";
  public static String subscriptionPlayback = "subscriptionPlayback";
  public static String vmType = "vm.type";
}
