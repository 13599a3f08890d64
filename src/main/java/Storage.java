/**
 * Builds storage file names with the extension argument as a prefix, followed by only the ASCII
 * letters and digits of "artist - title". The name is cut so that it plus ".sdc" plus extra
 * reserved characters fit getMaxNameLength. For example, prefix "x" with artist "AB" and title
 * "C1" gives "xABC1.sdc". Subclasses supply the settings path, length limit, the folder for new
 * files and an optional path resolution.
 */
public abstract class Storage {
    public String buildFileName(String extension, String artist, String title) {
        return buildFileNameWithReserve(extension, artist, title, 0);
    }

    public final String buildFileNameWithReserve(String extension, String artist, String title, int extra) {
        String combined = new StringBuffer().append(artist).append(" - ").append(title).toString();
        StringBuffer buffer = new StringBuffer(extension);
        // keep only ASCII letters and digits
        for (int index = 0; index < combined.length(); index++) {
            char c;
            if ((c = combined.charAt(index)) >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
                buffer.append(c);
            }
        }
        String name = buffer.toString();
        int limit = getMaxNameLength() - ".sdc".length() - extra;
        if (name.length() > limit) {
            name = name.substring(0, limit);
        }
        return new StringBuffer().append(name).append(".sdc").toString();
    }

    public abstract String getSettingsPath();
    public abstract int getMaxNameLength();
    public abstract String findMusicDirectory(long size);
    public String resolvePath(String name) {
        return name;
    }
}
