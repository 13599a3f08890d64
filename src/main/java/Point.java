/**
 * A mutable pair of integer coordinates whose toString gives text such as "x,y = 3,4".
 */
public final class Point
{
  public int posX;
  public int posY;
  
  public Point(int posX, int posY)
  {
    this.posX = posX;
    this.posY = posY;
  }
  
  public final String toString() {
    return new StringBuffer().append("x,y = ").append(this.posX).append(",").append(this.posY).toString();
  }
}
