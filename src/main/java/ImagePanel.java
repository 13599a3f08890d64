/*
 * Paints a panel filled with a background colour and an optional cached image, centred
 * horizontally. getImageOffset computes the image offset lazily and keeps it until setSize clears
 * it or setOffset replaces it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImagePanel extends ListItem {
   public Image image = null;
   private int backgroundColor = 0x808080;
   public Size size = null;
   private Point offset = null;

   public ImagePanel(String path, int backgroundColor, Size size) {
      this.backgroundColor = backgroundColor;
      this.size = size;
      // A path spelled "null" in any case is treated like a missing path and leaves image unset.
      if (path != null && !path.toLowerCase().equals("null")) {
         image = ImageCache.getImage(path);
      }
   }

   public final Point getImageOffset() {
      if (offset == null) {
         if (image == null) {
            offset = new Point(0, 0);
         } else {
            // Example: a 100-wide panel with a 60-wide image gives x = 20, while a wider image
            // gives a negative x that is clamped to 0. The clamped y is computed, but posY is then
            // overwritten with 0.
            int x = (size.width - image.getWidth()) / 2;
            int y = size.height - image.getHeight();
            int clampedX = Math.max(0, x);
            int clampedY = Math.max(0, y);
            offset = new Point(clampedX, clampedY);
            offset.posY = 0;
         }
      }
      return offset;
   }

   public final void paint(Graphics graphics) {
      Point pos = getImageOffset();
      graphics.setColor(backgroundColor);
      graphics.fillRect(0, 0, size.width, size.height);
      if (image != null) {
         // Anchor 20 is TOP|LEFT in LCDUI, so pos is the image's top-left corner.
         graphics.drawImage(image, pos.posX, pos.posY, 20);
      }
   }

   public final Size getPreferredSize() {
      if (image == null) {
         return size;
      }
      return new Size(Math.min(image.getWidth(), size.width), Math.min(image.getHeight(), size.height));
   }

   public final void setSize(Size size) {
      this.size = size;
      offset = null;
   }

   public final void setOffset(int x, int y) {
      offset = new Point(x, y);
   }
}
