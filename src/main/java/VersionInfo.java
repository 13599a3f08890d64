/**
 * Reports the fixed version code, and a name built from its first four digits: 1140 becomes
 * "1.14.0".
 */
public final class VersionInfo {
    public static final int getVersionCode() {
        return 1140;
    }

    public static final String getVersionName() {
        final String s;
        return "" + (s = "" + getVersionCode()).charAt(0) + "." + s.charAt(1) + "" + s.charAt(2) +
                "." + s.charAt(3);
    }
}
