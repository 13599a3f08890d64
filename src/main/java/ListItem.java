/*
 * Base type for list rows. Subclasses supply paint, while the base holds a type code, highlighted,
 * active and selectable flags, and an optional bounds rectangle used for hit tests. contains
 * answers false until bounds is set, and the event, focus and interactivity hooks do nothing
 * unless a subclass overrides them.
 */
import javax.microedition.lcdui.Graphics;

public abstract class ListItem {
	private static final Point ZERO = new Point(0, 0);
	public int type = 0;
	public boolean expandable = true;

	public boolean highlighted = false;
	public boolean active = true;
	public boolean selectable = true;
	public Bounds bounds = null;

	public abstract void paint(Graphics g);
	public void setActive(boolean _active) {
		active = _active;
	}
	public void setHighlighted(boolean _highlighted) {
		highlighted = _highlighted;
	}
	public ListItem() {
	}
	public ListItem(int _type) {
		type = _type;
	}
	public final boolean contains(int x, int y) {
		return (bounds == null) ? false : bounds.contains(x, y);
	}
	public void handleEvent(ScrollState event) {
	}
	public void onFocus() {
	}
	public boolean isInteractive() {
		return false;
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor) {
		g.drawString(s, x, y, anchor);
	}
}
