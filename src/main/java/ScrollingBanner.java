/*
 * A list item that draws a base image with a second image on top. Each advance() moves the top
 * image's horizontal offset by the animation step and wraps it to the start position near the base
 * image's right edge. Painting uses the anchor as the bottom-left corner of the base image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingBanner extends ListItem {


  private Image baseImage = null;
  private Image scrollImage = null;
  private int scrollOffset = 0;
  private AnimationSpec spec = null;
  private int anchorX = 0,
              anchorY = 0;



  public static ScrollingBanner create(AnimationSpec spec, int x, int y) {
    return new ScrollingBanner(spec, x, y);
  }

  private ScrollingBanner(AnimationSpec sp, int x, int y) {
    this.spec = sp;
    // Starts one step early so that the first advance() lands exactly on startX.
    scrollOffset = spec.startX - spec.step;
    baseImage = ImageCache.getImage(spec.frameNames[0]);
    scrollImage = ImageCache.getImage(spec.frameNames[1]);
    setPosition(x, y);
  }



  public final void setPosition(int x, int y) {
    this.anchorX = x;
    this.anchorY = y;
    bounds = new Bounds(x, y, baseImage.getWidth(), baseImage.getHeight());
  }

  public final void advance() {
    this.scrollOffset += spec.step;
    // The wrap threshold is half a step short of the base width. For example, with width 100 and
    // step 10, the offset wraps once it reaches 95 or more.
    if(scrollOffset >= (baseImage.getWidth() - (spec.step / 2))) {
      scrollOffset = spec.startX;
    }
  }

  public final void paint(Graphics g) {
    if(!active || g == null || (baseImage == null) || (scrollImage == null)) return;

    int y = anchorY - baseImage.getHeight();

    g.drawImage(baseImage, anchorX, y, Graphics.TOP | Graphics.LEFT);
    g.drawImage(scrollImage, (anchorX + scrollOffset), y + spec.offsetY, Graphics.TOP | Graphics.LEFT);
  }



  public final void setActive(boolean a) {
    // Any change of the active state restarts the scroll at startX.
    this.scrollOffset = spec.startX;
    super.setActive(a);
  }

}
