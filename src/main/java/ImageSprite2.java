import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite2 extends ListItem {

  private Image image = null;
  public Image altImage = null;

  // toggle display
  public boolean hidden = false;

  // when stretch is true then change height of scrollable area to suit the size
  // of the image - used to provide scrolling items.
  //
  // when centered is true then the item is centered by
  // content width.
  //
  private boolean centered = false;
  private boolean stretch = false;

  public ImageSprite2(Image active, Image inactive) {
    this(active);
    altImage = inactive;
  }

  public ImageSprite2(Image btn) {
    super(-3);

    this.selectable = false;

    image = btn;
  }

  public ImageSprite2(String prefix, PageFactory pf) {
    this
      (
        ImageCache.getImage(((ImageSpec) pf.getItem(prefix + "_us")).path),
        ImageCache.getImage(((ImageSpec) pf.getItem(prefix + "_s")).path)
      );
  }

  public ImageSprite2() {
  }

  public void setPosition(int x, int y) {
    bounds = new Bounds(x, y, image.getWidth(), image.getHeight());
  }

  public void handleEvent(ScrollState state) {
    // resize bounds so that item that large size can scroll
    if (image != null) {
      int imgWidth = image.getWidth();
      int imgHeight = image.getHeight();
      int startPos = centered ? (state.originX + ((state.contentWidth - imgWidth) / 2)) : state.posX;
      bounds = new Bounds(startPos, state.scrollY, imgWidth, imgHeight);

      // if stretchable then
      if (stretch) {
        // move scroll position by image height so that the next item
        // is placed below this one
        //
        state.scrollBy(imgHeight);
      }
    } else {
      bounds = new Bounds(state.posX, state.scrollY, 0, 0);
    }
  }

  public int getHeight() {
    if (image != null) return image.getHeight();
    return 0;
  }

  public final int getWidth() {
    if (image != null) return image.getWidth();
    return 0;
  }

  public void paint(Graphics g) {
    drawAt(g, 0);
  }

  public void drawAt(Graphics g, int offset) {
    // make sure to not draw if hidden
    if (hidden) return;

    // displays alternative image if item is highlighted and the image
    // is set
    Image imgToDraw = highlighted ? altImage : image;

    // or fallback to main image if there is no alternative avilable
    if (imgToDraw == null) imgToDraw = image;
    if (imgToDraw == null) return;

    g.drawImage(imgToDraw, offset + bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
  }
}
