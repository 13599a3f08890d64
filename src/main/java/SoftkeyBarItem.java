/**
 * Skin entry of the soft-key bar: "softkeyBar,font,background,text,highlight" with the three
 * colours as r,g,b or @reference.
 */
public final class SoftkeyBarItem extends BinaryReader {
  public String fontKey;
  public int backgroundColor;
  public int textColor;
  public int highlightColor;

  public SoftkeyBarItem(String value) throws Exception {
    super(value);
    fontKey = readString();
    backgroundColor = readColor();
    textColor = readColor();
    highlightColor = readColor();
  }
}
