 /**
  * Mutable width and height pair with a readable string form.
  */
 public final class Dimensions {
  public int width, height;

  public Dimensions(int w, int h) {
    width = w;
    height = h;
  }

  public final String toString() {
    return "w,h = " + width + "," + height;
  }
} // Dimensions
