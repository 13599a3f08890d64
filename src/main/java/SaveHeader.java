/**
 * Reads a header from source in a fixed order: major and minor version ints, title and author
 * strings, then flags through readColor.
 */
public final class SaveHeader extends ConfigElement {
  public int versionMajor = 0;
  public int versionMinor = 0;
  public String title;
  public String author;
  public int flags;

  public SaveHeader(String source) throws Exception {
    super(source);
    versionMajor = readInt();
    versionMinor = readInt();
    title = readString();
    author = readString();
    flags = readColor();
  }
}
