/*
 * A non-selectable text item whose font is looked up by the theme's name. Layout sizes it to the
 * text width and one font line, then moves the scroll position down by that height. Painting
 * chooses the colour from the highlight and active state and can underline the text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends ListItem {


  public String text = null;
  private Font font = null;
  private TrackHeader theme = null;
  private boolean underlined = false;
  private boolean active2 = true;



  public TextLabel(TrackHeader t, String s) {
    this(t, s, -3);
    this.selectable = false;
    setActive(true);
  }

  public TextLabel(TrackHeader t, String s, int type) {
    super(type);
    this.selectable = false;
    this.text = s;
    this.theme = t;
    loadFont(t.name);
  }



  public final void loadFont(String s) {
    this.font = UiManager.getFont(s);
  }



  public final void paint(Graphics g) {
    Bounds b = bounds;
    if(g == null || b == null || !expandable) return;

    g.setFont(font);

    // The highlighted state takes precedence over the active colour.
    if(highlighted) g.setColor(theme.length);
    else
    if(active || active2) g.setColor(theme.flags);
      else g.setColor(0x808080);

    drawText(g, text, b.x, b.y, Graphics.TOP | Graphics.LEFT);

    if(underlined) {
      // The underline sits on the last pixel row of the bounds and spans the text width.
      int y = b.y + b.height - 1;
      g.drawLine(b.x, y, b.x + font.stringWidth(text), y);
    }
  }



  public final void handleEvent(ScrollState s) {
    bounds = new Bounds(s.posX, s.scrollY, font.stringWidth(text), font.getHeight());
    s.scrollBy(font.getHeight());
  }

}
