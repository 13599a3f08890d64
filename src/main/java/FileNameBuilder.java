/**
 * Builds a file name from the base folder followed by only the ASCII letters and digits of artist
 * and title, cut to the subclass's maximum length, with PropertyKeys.sdcExtension appended.
 * Subclasses supply the limit, an extension and size formatting.
 */
public abstract class FileNameBuilder {

  /**
   * Builds a file name from the base folder followed by the letters and
   * digits of "artist - title".
   */
  public String buildFileName(final String baseFolder, String artist, String title) {
      return buildFileNameWithLimit(baseFolder, artist, title, 0);
  }

  public final String buildFileNameWithLimit(final String baseFolder, String artist, String title,
                          int extraCharCount) {
    final String untrimmed = artist + " - " + title;
    StringBuffer strBuf = new StringBuffer(baseFolder);
    for (int i = 0; i < untrimmed.length(); i++) {
      final char c = untrimmed.charAt(i);
      // Spaces, the " - " separator, punctuation and accented letters are dropped, so "AC/DC -
      // Back" gives "ACDCBack".
      if ( ( (c >= 'a') && (c <= 'z'))
                      || ( (c >= 'A') && (c <= 'Z'))
                      || ( (c >= '0') && (c <= '9'))) {
        strBuf.append(c);
      }
    }
    String name = strBuf.toString();
    // The folder counts against the limit: with max 64, a 4-character extension and extraCharCount
    // 3, anything past 57 characters is cut.
    int diff = getMaxFileNameLength() - PropertyKeys.sdcExtension.length()
                    - extraCharCount;
    if (name.length() > diff) {
      name = name.substring(0, diff);
    }
    return name + PropertyKeys.sdcExtension;
  }

  public abstract String getFileExtension();

  public abstract int getMaxFileNameLength();

  public String applyNameFilter(final String s) {
    return s;
  }

  public abstract String formatSize(final long size);
}
