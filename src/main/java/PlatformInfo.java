/** Information about the platform on which we are running, for example whether
 *  there are special cases.
 */
public final class PlatformInfo {
  
  /**
   * Each flag is computed on first use and never recomputed.
   */
  private static Boolean specialPlatformCache = null;
  private static Boolean intentJteCache = null;
  private static Boolean ldUDeviceCache = null;

  /**
   * Must be called before the first isSpecialPlatform call, because its cached result ignores
   * later platform changes.
   */
  public static void setPlatformName(final String platformName) {
    instance = new PlatformInfo(platformName);
  }
  
  public static PlatformInfo getInstance() {
    if (instance == null) {
      instance = new PlatformInfo(PropertyKeys.midpPlatformName);
    }
    return instance;
  }
  
  private static PlatformInfo instance = null;
  
  public static boolean isSpecialPlatform() {
    if (specialPlatformCache == null) {
      specialPlatformCache = new Boolean(getInstance().platformName.equals(
          PropertyKeys.xdaPlatformName));
    }
    return specialPlatformCache.booleanValue();
  }

  /**
   * Returns an identification of the platform.
   */
  public String platformName = null;
  
  private PlatformInfo(final String platformName) {
    this.platformName = platformName;
  }
  
  /**
   * Determine if this application is running on an Intent JTE device.
   */
  public static boolean isIntentJte() {
    if (intentJteCache == null) {
      String platformName = System.getProperty("microedition.platform");
      // A missing property counts as no match.
      if (platformName == null) platformName = "";
      intentJteCache = new Boolean(platformName.equals("intent JTE"));
    }
    return intentJteCache.booleanValue();
  }

  /**
   * Check from the device software version whether this is an LD_U device.
   */
  public static boolean isLdUDevice() {
    if (ldUDeviceCache == null) {
      ldUDeviceCache = new Boolean(false);
      String swVersion = System.getProperty("device.software.version");
      // The version must be longer than 7 characters, start with "R2" and contain both "LD" and
      // "_U_".
      if (   (swVersion != null)
          && (swVersion.length() > 7)
          && (swVersion.startsWith("R2"))
          && (swVersion.indexOf("LD") != -1)
          && (swVersion.indexOf("_U_") != -1)
         ) {
        ldUDeviceCache = new Boolean(true);
      }
    }
    return ldUDeviceCache.booleanValue();
  }

  public static boolean useSystemVolumeControl() {
    return Application.getInstance().config.getBoolean(
        "useSystemVolumeCtrl", true);
  }
}
