/*
 * A list row that draws nothing, cannot be selected and reserves gap pixels of vertical space.
 */
import javax.microedition.lcdui.Graphics;

public final class SpacerItem
extends ListItem {
    private int gap = 4;

    public SpacerItem(int gap) {
        super(-3);
        this.gap = gap;
        this.selectable = false;
    }

    @Override
    public final void handleEvent(ScrollState bounds) {
        // Takes the full remaining width and moves the layout cursor down by gap.
        this.bounds = new Bounds(bounds.posX, bounds.scrollY, bounds.remainingWidth, this.gap);
        bounds.scrollBy(this.gap);
    }

    @Override
    public final void paint(Graphics g) {
    }
}
