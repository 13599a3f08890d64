import javax.microedition.lcdui.Graphics;

/**
 * Widget that draws a horizontal line in a given colour across the full width of the text area.
 */
public final class SeparatorLine extends Widget {
    private int color = 0;

    public SeparatorLine(int specificColor) {
        super(-5);
        this.enabled = false;
        this.color = specificColor;
    }

    public final void onEvent(TextPosition position) {
        int offset = !PlatformInfo.isSpecialPlatform() ? 1 : 0;
        // Claims a 3-pixel-high strip, set 1 pixel lower except on the special platform.
        this.hitArea = new Rect(position.areaLeft, position.lineY + offset, position.areaWidth, 3);
        position.advance(3);
    }

    public final void paint(Graphics g) {
        if (g != null && this.hitArea != null) {
            g.setColor(this.color);
            // Draws along the middle row of the strip, ending at the last pixel inside its width.
            int centerY = ((Rect) this.hitArea).top + 1;
            g.drawLine(((Rect) this.hitArea).left, centerY, (((Rect) this.hitArea).left + ((Rect) this.hitArea).width) - 1, centerY);
        }
    }
}
