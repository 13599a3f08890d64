// box margins + colors
public final class PageStyle extends BinaryReader {
  public int marginX = 4;
  public int marginY = 1;

  public int textColor = 0xffffff;
  public int backColor = 0xffffff;
  public int accentColor = 0xffffff;

  public int fontSize = 20;

  // cleared when the optional extra field block is present
  public boolean visible = true;

  /**
   * Fields are read in a fixed order: two margins, then text and back colours. Any extra block
   * clears visible, and an accent colour may follow it; otherwise the defaults above stay.
   */
  public PageStyle(String id) throws Exception {
    super(id);

    marginX = readInt();
    marginY = readInt();
    textColor = readColor();
    backColor = readColor();
    if (hasMore()) {
      // The boolean is read only to advance the reader; its value is discarded.
      super.readBoolean();
      visible = false;

      if (hasMore()) {
        accentColor = readColor();
      }

    }
  }
}
