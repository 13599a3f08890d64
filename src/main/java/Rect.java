/**
 * Axis-aligned rectangle whose left and top edges are inside and whose right and bottom edges are
 * outside, so Rect(10,20,5,5) contains (14,24) but not (15,20).
 */
public class Rect {
	public int left;
	public int top;
	public int width;
	public int height;

	public Rect() {
	}
	public Rect( int x, int y, int w, int h ) {
		left = x;
		top = y;
		width = w;
		height = h;
	}
	public String toString() {
		return new StringBuffer("rect x,y w*h : ").append(left).append(",").append(top). append(" ").append(width).append("*").append(height).toString();
	}
	public final boolean contains( int x, int y ) {
		if ( x >= left && x < ( left + width ) && y >= this.top && y <  ( top + height ) ) {
			return true;
		}
		return false;
	}

	public final boolean containsY( int y ) {
		if ( y >= top && y < ( top + height ) ) {
			return true;
		}
		return false;
	}

	public final boolean overlapsY( int top, int height ) {
		// Edges that only touch do not overlap, so top 0 with height 10 against top 10 gives
		// false.
		if ( this.top < ( top + height ) && ( this.top + this.height ) > top ) {
			return true;
		}
		return false;
	}
}
