import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollState2 extends ListItem {
    private PageStyle scrollbar;
    private ScrollState scrollState;
    private Bounds trackRect;
    private int total;
    private int visible;
    public int offset;
    private int pageStep;
    private int thumbTop;
    private int thumbHeight;
    private int noDrag;
    private int dragStart;
    private int dragBase;

    public ScrollState2() {
        super();
		this.total = 0;
		this.visible = 0;
		this.scrollbar = null;
		this.offset = 0;
		this.scrollState = null;
		this.trackRect = null;
		this.pageStep = 10;
        this.thumbTop = 0;
        this.thumbHeight = 0;
        this.noDrag = -1;
        this.dragStart = this.noDrag;
        this.dragBase = this.noDrag;

        PageFactory factory = PageFactory.getInstance();
        this.scrollbar = (PageStyle) factory.getItem("scrollbar"); 

        // visual
        this.bounds = new Bounds(0, 0, this.scrollbar.marginX, 100);

        // non-selectable
        super.expandable = false;
    }

    public final int maxScroll() {
        return this.total - this.visible;
    }

    public final void handleEvent(ScrollState ss) {
		this.scrollState = ss;	

		// dimensions
		int x, y, y2, w, h, x2;
		x = ss.viewWidth - this.scrollbar.fontSize;
		y = ss.posY;
		w = this.scrollbar.fontSize;
		h = ss.remainingHeight;

		x2 = (ss.originX + ss.contentWidth) - this.scrollbar.fontSize;
		if (x2 < x) {
			x = x2;
		}

        this.trackRect = new Bounds(x, y, w, h);

        // scroll with three lines per page step
        Font font = UiManager.getFont("mediumBoldFont");
        this.pageStep = 3 * font.getHeight();

        // calculate thumb metrics
        this.recalcThumb();
    }

    public final void setRange(int total, int visible) {
        this.total = total;
        this.visible = visible;

        // ensure the new range does not leave me outside the allowed bounds
        this.setOffset(this.offset);
    }

    public final void paint(Graphics graphics) {
		if (!super.expandable || this.scrollState == null) {
            return;
        }
		
		int x = this.scrollState.viewWidth - this.scrollbar.marginX - this.scrollbar.marginY;
		int y = this.scrollState.posY;
		int w = this.scrollbar.marginX;
		int h = this.scrollState.remainingHeight;

		int x2 = (this.scrollState.originX + this.scrollState.contentWidth) - this.scrollbar.marginX - this.scrollbar.marginY;
		if (x2 < x) {
			x = x2;
		}

		if (this.scrollbar.visible) {
			int r = w;

			graphics.setColor(this.scrollbar.textColor);
			graphics.drawRoundRect(x, y, w, h - 1, r, r);

			w++;
			graphics.setColor(this.scrollbar.backColor);
			graphics.fillRoundRect(x, this.thumbTop, w, this.thumbHeight, r, r);
		} else {
			if (scrollbar.accentColor != -1) {
				graphics.setColor(this.scrollbar.accentColor);
                graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
            }
            
            graphics.setColor(this.scrollbar.textColor);
            graphics.drawRect(x, y, w - 1, h - 1);

            graphics.setColor(this.scrollbar.backColor);
            x++;
            w -= 2;
            graphics.fillRect(x, this.thumbTop, w, this.thumbHeight);
        }
    }

    private void recalcThumb() {
        // nothing to scroll
        if (this.total == 0) {
            // hide when not needed
            this.thumbTop = 0;
            this.thumbHeight = 0;
            return;
        }

        // scale offset and total to same scale
        int thumb0 = (1000 * this.offset) / this.total;
        int thumb1 = (1000 * (this.total - this.visible)) / this.total;

        // apply this to supersimple rects
        this.thumbTop = this.scrollState.posY + (this.scrollState.remainingHeight * thumb0) / 1000 + 1;

        // caclulate with absolute value
        int thumbBottom = this.scrollState.posY + (this.scrollState.remainingHeight * thumb1) / 1000 + 1;
        this.thumbHeight = (this.scrollState.posY + this.scrollState.remainingHeight - 1) - thumbBottom;
    }

    public final boolean isOnTrack(int x, int y) {
		if (!super.expandable || this.scrollState == null) {
            return false;
        }
		if (this.trackRect.contains(x, y)) {
			return true;
		}
		return false;
    }

    public final boolean isOnThumb(int x, int y) {
        return this.isOnTrack(x, y)
            && y >= this.thumbTop && y < this.thumbTop + this.thumbHeight;
    }

    public final void scrollTowards(int y) {
        // above the thumb
        if (y < this.thumbTop + this.thumbHeight / 2) {
            this.setOffset(this.offset - this.pageStep);
        } else {
            // below
            this.setOffset(this.offset + this.pageStep);
        }
    }

	public final void resetDrag() {
        this.dragStart = this.noDrag;
    }

    public final void startDrag(int y) {
        this.dragStart = y - this.scrollState.posY;
        this.dragBase = this.thumbTop - this.scrollState.posY;
    }

    public final boolean isDragging() {
        return this.dragStart != this.noDrag;
    }

    public final void setOffset(int offset) {
        this.offset = Math.max(Math.min(offset, this.total - this.visible), 0);
        this.recalcThumb();
    }

    public final boolean dragTo(int y) {
        // absolute drag difference is used here
        int current = this.offset;
        int range = this.scrollState.remainingHeight - 2 - this.thumbHeight;
        if (range <= 0) {
            return false;
        }
        this.setOffset(((y - this.scrollState.posY - this.dragStart + this.dragBase) * (this.total - this.visible))
                / range);
        return current != this.offset;
    }
}
