/*
 * A non-selectable list item that shows an image. During layout it takes bounds at the current
 * scroll position, optionally centred within the content width. It can push the following items
 * down by its height. Painting draws the image at the stored bounds.
 */
import javax.microedition.lcdui.Graphics;

public final class ImageItem extends ListItem {


  public Artwork image = null;
  public boolean centered = false;
  public boolean advancesCursor = false;



  public ImageItem(Artwork a) {
    super(-3);
    selectable = false;
    this.image = a;
  }



  public final void handleEvent(ScrollState s) {
    if(image != null) {
      int w = image.getWidth();
      int h = image.getHeight();
      int x = s.posX;
      if(centered) x = s.originX + (s.contentWidth - w) / 2;
      bounds = new Bounds(x, s.scrollY, w, h);
      if(advancesCursor) s.scrollBy(h);
    } else {
            bounds = new Bounds(s.posX, s.scrollY, 0, 0);
    }
  }

  public final void paint(Graphics g) {
    drawAt(g, 0);
  }

  private void drawAt(Graphics g, int offsetX) {
    if(image != null) g.drawImage(image.getImage(), offsetX + bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
  }

}
