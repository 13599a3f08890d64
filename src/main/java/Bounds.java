/*
 * Holds a mutable rectangle whose right and bottom edges are exclusive. It can be captured from a
 * Graphics clip and applied back to one, which lets a caller save and restore clipping. It also
 * answers point, range, containment and overlap questions and computes intersections.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds bounds information for a region.
 */
public final class Bounds
{
  public int x;
  public int y;
  public int width;
  public int height;
  
  /**
   * This copies the current clip, so the clip can later be restored with applyClip.
   */
  public Bounds( Graphics g )
  {
    x = g.getClipX();
    y = g.getClipY();
    width = g.getClipWidth();
    height = g.getClipHeight();
  }
  
  public Bounds()
  {
  }
  
  public final void applyClip( Graphics g )
  {
    g.setClip( x, y, width, height );
  }
  
  public Bounds( int x, int y, int w, int h )
  {
    this.x = x;
    this.y = y;
    width = w;
    height = h;
  }
  
  public final String toString()
  {
    return new StringBuffer().append("rect x,y w*h : ").append(x).append(",").append(y).append(" ").append(width).append("*").append(height).toString();
  }
  
  /**
   * @param x x coord
   * @param y y coord
   * 
   * @return true if I contain this point
   */
  public final boolean contains( int x, int y )
  {
    // Bounds(0,0,10,5) contains (9,4) but not (10,4).
    return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
  }
 

  /**
   * @param _y y coord
   * 
   * @return true if within my vertical range
   */
  public final boolean containsY( int _y )
  {
    return _y >= y && _y < y + height;
  }

  /**
   * @param _itemTop top of the vertical range
   * @param _itemHeight height of the vertical range
   * 
   * @return true if the vertical ranges overlap
   */
  public final boolean overlapsY( int _itemTop, int _itemHeight )
  {
    // The comparisons are strict, so ranges that only touch do not overlap: top 0 with height 10
    // against itemTop 10 gives false.
    return y < (_itemTop + _itemHeight) && y + height > _itemTop;
  }
  
  /**
   * @param x1
   * @param y1
   * @param width1
   * @param height1
   * 
   * @return intersection 
   */
  public final Bounds intersect( int x1, int y1, int width1, int height1 )
  {
    // X and Y are the inner left and top, while W and H hold the right and bottom edges until the
    // subtraction. Intersecting (0,0,10,10) with 5,5,10,10 gives X=5, Y=5, W=10, H=10, which
    // becomes Bounds(5,5,5,5).
    int X = Math.max( x, x1 );
    int Y = Math.max( y, y1 );
    int W = Math.min( x + width, x1 + width1 );
    int H = Math.min( y + height, y1 + height1 );
    if ( W > X && H > Y )
    {
      return new Bounds( X, Y, W - X, H - Y );
    }
    // With no overlap, an all-zero rectangle is returned rather than null.
    return new Bounds();
  }

  /**
   * Does this rect contain yours?
   * 
   * @param outer
   * 
   * @return true if contained
   */
  public final boolean containsRect( Bounds outer )
  {
    // The parameter named outer is the rectangle tested for being inside this one. Only its
    // top-left pixel and its last bottom-right pixel are checked.
    return this.contains( outer.x ,         outer.y ) &&
           this.contains( outer.x + outer.width - 1,
                          outer.y + outer.height - 1 );
    
  }
  
  /**
   * @param rect2
   * 
   * @return true if the rectangles overlap
   */
  public final boolean overlapsRect( Bounds rect2 )
  {
    int W1 = rect2.width;
    int H1 = rect2.height;
    int W2 = width;
    int H2 = height;
    // A rectangle with zero or negative width or height never overlaps anything.
    if ( W1 <= 0 || H1 <= 0 || W2 <= 0 || H2 <= 0 )
    {
      return false;
    }

    final int X1 = rect2.x;
    final int Y1 = rect2.y;
    final int X2 = x;
    final int Y2 = y;
    
    // From here W and H hold right and bottom edges instead of sizes.
    W1 += X1;
    H1 += Y1;
    W2 += X2;
    H2 += Y2;
    // Since sizes are positive, an edge smaller than its origin happens only when the addition
    // overflowed int. For (0,0,10,10) against (10,0,5,5), the test 10 > 10 fails, so rectangles
    // sharing an edge do not overlap.
    return (W1 < X1 || W1 > X2) && (H1 < Y1 || H1 > Y2) && (W2 < X2 || W2 > X1) && (H2 < Y2 || H2 > Y1);
  }
}
