/*
 * Keeps images loaded from resource paths in a static table, one per path.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
  private static Hashtable cache = new Hashtable();

  public static final Image emptyImage = Image.createImage(10, 10);

  public static Image getImage(String path) {
    if (path == null || path.equals("null")) return null;
    Image img = (Image)cache.get(path);
    // A failed load is logged and cached as emptyImage, so that path is never retried.
    if (img == null) { img = loadImage(path); cache.put(path, img); }
    return img;
  }

  private static Image loadImage(String path) {
    try {
      return Image.createImage(path);
    } catch (Exception e) {
      AppBase.logError(3000, "" + path);
      return emptyImage;
    }
  }
}
