/**
 * Reports the fixed build code 1261 and formats its four digits as D.DD.D, here 1.26.1.
 */
public final class Version {

  public final static int getBuildCode() {
    return 1261;
  }

  public final static String getVersionString() {
    String rev = "" + getBuildCode();
    // convert to human-readable form, for example 1.26.1
    return "" + rev.charAt(0) + "." + rev.charAt(1) + rev.charAt(2) + "." + rev.charAt(3);
  }
}
