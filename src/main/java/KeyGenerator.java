/**
 * Names files by the hash of three concatenated parts plus PropertyKeys.sdcExtension, capping
 * names at 128 characters.
 */
public final class KeyGenerator extends FileNameBuilder {
    @Override
    public final String formatSize(final long n) {
        return "";
    }

    public final String getFileExtension() {
        return "";
    }

    public final int getMaxFileNameLength() {
        return 128;
    }

    public final String buildFileName(final String s, final String s2, final String s3) {
        String s4 = s + s2 + s3;
        // hashCode may be negative, which gives the name a leading '-'.
        return s4.hashCode() + PropertyKeys.sdcExtension;
    }
}
