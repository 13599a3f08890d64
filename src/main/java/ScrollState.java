/**
 * Mutable record of a layout pass: current position, remaining space, origin, content and view
 * sizes, and a vertical scroll offset. scrollY starts equal to posY and only scrollBy moves it,
 * and slideBy shifts the horizontal position at most once per instance.
 */
public final class ScrollState
{
    public int posX;
    public int posY;
    public int remainingWidth;
    public int remainingHeight;
    public int scrollY;
    public int originX;
    public int originY;
    public int contentWidth;
    public int contentHeight;
    public int viewWidth;
    public int viewHeight;
    private boolean scrolled;
    
    private ScrollState() {
        this.scrolled = false;
    }
    
    public ScrollState(final int posX, final int posY, final int remainingWidth, final int remainingHeight, final Size contentSize, final Point point, final Size viewSize, final int extra) {
        this.scrolled = false;
        this.posX = posX;
        this.posY = posY;
        this.remainingWidth = remainingWidth;
        this.remainingHeight = remainingHeight;
        this.originX = point.posX;
        this.originY = point.posY;
        this.contentWidth = contentSize.width;
        this.contentHeight = contentSize.height;
        this.viewWidth = viewSize.width;
        this.viewHeight = viewSize.height;
        this.scrollY = posY;
    }
    
    public final void scrollBy(final int delta) {
        this.scrollY += delta;
    }
    
    /**
     * Applies only on the first call: posX 10, remainingWidth 100 and delta 5 give 15 and 95, and
     * later calls change nothing.
     */
    public final void slideBy(final int delta) {
        if (this.scrolled) {
            return;
        }
        this.scrolled = true;
        this.posX += delta;
        this.remainingWidth -= delta;
    }
}
