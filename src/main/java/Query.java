import java.util.Hashtable;

/**
 * Filters file names by their extension.
 */
public final class Query {
    public Hashtable allowed;

    public Query(Hashtable allowed) {
        this.allowed = allowed;
    }

    public static boolean isAccessible(String path) {
        return !PlatformFlags.isR2Firmware || !path.equals("a/");
    }

    public static boolean isRecursive() {
        // every subdirectory is searched
        return true;
    }

    public final boolean matches(String mountpoint) {
        if (this.allowed == null) {
            return true;
        }

        // no sane file
        int dotidx = mountpoint.lastIndexOf('.');
        if (dotidx < 1) {
            return false;
        }
        String ext = mountpoint.substring(dotidx, mountpoint.length()).toLowerCase();
        if (ext.equals(".sdc") || this.allowed.get(ext) != null || ext.equals(".playlist")) {
            return true;
        }
        return false;
    }
}
