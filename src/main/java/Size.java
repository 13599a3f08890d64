/**
 * Mutable width and height pair whose text form is "w,h = " followed by the two values.
 */
public final class Size
{
  public int width;
 
  public int height;
 
  public Size( int w, int h )
  {
    width = w;
    height = h;
  }
  
  /**
   * @return string format
   */
  public final String toString()
  {
    return new StringBuffer().append("w,h = ").append(width).append(",").append(height).toString();
  }

}
