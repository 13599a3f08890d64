/**
 * Storage that names files by the hash of their joined name parts.
 */
public final class HashedStorage extends Storage {
    public final String findMusicDirectory(long size) {
        return "";
    }

    public final String getSettingsPath() {
        return "";
    }

    public final int getMaxNameLength() {
        return 128;
    }

    public final String buildFileName(String path, String name, String extension) {
        // the file name is the hash of the joined parts
        String raw = new StringBuffer()
                .append(path).append(name).append(extension).toString();
        String file;
        file = new StringBuffer().append(raw.hashCode()).append(".sdc").toString();
        return file;
    }
}
