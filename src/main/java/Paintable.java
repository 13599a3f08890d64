/*
 * Contract for painting onto a Graphics, reporting a width, requesting a repaint and telling
 * whether the object is active.
 */
import javax.microedition.lcdui.Graphics;

public interface Paintable {
    public void paint2(Graphics graphics);

    public int getWidth();

    public void repaint();

    public boolean isActive();
}
