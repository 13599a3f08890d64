/*
 * A list item that draws one of two cached images, or an override image, with its top-left corner
 * at its bounds position. Its size comes from the normal image if that loaded, else from the
 * alternate image, else it is zero. When anchored, handleEvent places it across the scroll state's
 * remaining width according to its alignment. It sets its y to the current scroll offset and then
 * advances the scroll by its own height, so anchored items stack vertically.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends ListItem
{
  private Image normalImage;
  private Image altImage;
  public Image overrideImage;
  public boolean useAltImage;
  public Object tag;
  public int index;
  private boolean anchored;
  private int alignment;
  
  public ImageSprite(String normalImageName, String altImageName, int x, int y, Object tag, int index)
  {
    this.normalImage = null;
    this.altImage = null;
    this.overrideImage = null;
    this.useAltImage = false;
    this.tag = null;
    this.index = 0;
    this.anchored = false;
    this.alignment = 4;
    this.normalImage = ImageCache.getImage(normalImageName);
    this.altImage = ImageCache.getImage(altImageName);
    if (this.normalImage != null) {
      this.bounds = new Bounds(x, y, normalImage.getWidth(), normalImage.getHeight());
    } else if (this.altImage != null) {
      this.bounds = new Bounds(x, y, altImage.getWidth(), altImage.getHeight());
    } else {
      this.bounds = new Bounds(0, 0, 0, 0);
    }
    this.tag = tag;
    this.index = index;
  }
  
  public ImageSprite(BinaryReader reader, Object tag, int index)
  {
    // The reader must be a PairHeaderReader or the cast throws; its two labels name the images and
    // its two numbers give x and y.
    this(((PairHeaderReader)reader).labelA, 
      ((PairHeaderReader)reader).labelB, 
      ((PairHeaderReader)reader).first, 
      ((PairHeaderReader)reader).second, 
      tag, index);
  }
  
  public final void paint(Graphics g) {
    // Items whose expandable flag is clear are not drawn at all.
    if (!this.expandable) {
      return;
    }
    Image image = this.useAltImage ? 
      this.altImage : this.normalImage;
    // An override image wins over both the normal and the alternate image.
    if (this.overrideImage != null) {
      image = this.overrideImage;
    }
    if (image != null) {
      g.drawImage(image, this.bounds.x, this.bounds.y, 20);
    }
  }
  
  public final void setPosition(int x, int y)
  {
    Bounds rect;
    (rect = this.bounds).x = x;
    rect.y = y;
  }
  
  public final void handleEvent(ScrollState context)
  {
    if (this.anchored)
    {
      Bounds dims = this.bounds;
      switch (this.alignment)
      {
      case 1: 
        // Centers the item, e.g. posX 10, remainingWidth 100, width 40 gives x = 10 + 30 = 40.
        dims.x = (context.posX + (context.remainingWidth - dims.width) / 2);
        break;
      case 4: 
        dims.x = context.posX;
        break;
      case 8: 
        // Right-aligns the item; any other alignment value leaves x unchanged.
        dims.x = (context.posX + context.remainingWidth - dims.width);
      }
      dims.y = context.scrollY;
      context.scrollBy(dims.height);
    }
  }
}
