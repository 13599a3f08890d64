import java.util.Hashtable;

/**
 * Filters file names by their extension.
 */
public final class Query {
    public Hashtable allowed;

    public Query(Hashtable allowed) {
        this.allowed = allowed;
    }

    public static boolean isVisiblePath(String path) {
        return !PlatformFlags.isR2Firmware || !path.equals("a/");
    }

    public static boolean alwaysAccept() {
        // all items are accepted here
        return true;
    }

    public final boolean isAllowed(String mountpoint) {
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
