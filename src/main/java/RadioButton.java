/*
 * Draws a check or radio indicator, either from a pair of images (normal and selected) or, without
 * images, as an outlined circle or square. lineHeight sets the indicator size: it comes from the
 * first image found, from setFont, or defaults to 9. paint chooses between the two shared static
 * colours by highlight state, and drawAt does the drawing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RadioButton
extends ImageSprite2 {
    private int lineHeight = 9;
    public boolean selected = false;
    /**
     * Initialised before the constructor body runs, so it stays 9 even when an image later changes
     * lineHeight.
     */
    public int pad = this.lineHeight;
    public boolean round = false;
    private Image normalImage;
    private Image selectedImage;
    public static int onColor = 0xFFFFFF;
    public static int offColor = 0;

    public RadioButton(PairHeaderReader info) {
        if (info != null) {
            this.normalImage = ImageCache.getImage(info.labelA);
            this.selectedImage = ImageCache.getImage(info.labelB);
            if (this.normalImage != null) {
                this.lineHeight = this.normalImage.getHeight();
            } else if (this.selectedImage != null) {
                this.lineHeight = this.selectedImage.getHeight();
            }
        }
    }

    @Override
    public final void setPosition(int x2, int y2) {
        // The bounds are lineHeight wide and pad tall.
        this.bounds = new Bounds(x2, y2, this.lineHeight, this.pad);
    }

    @Override
    public final void handleEvent(ScrollState state) {
        this.bounds = new Bounds(state.posX, state.scrollY, this.lineHeight, this.pad);
    }

    @Override
    public final int getHeight() {
        return this.lineHeight;
    }

    @Override
    public final void paint(Graphics g) {
        this.drawAt(g, this.highlighted ? onColor : offColor);
    }

    public final void drawAt(Graphics g, int color) {
        if (this.hidden) {
            return;
        }
        Bounds bb = this.bounds;
        int y2 = bb.y;
        if (bb.height > this.lineHeight) {
            // Centres the indicator vertically in taller bounds, for example height 15 and
            // lineHeight 9 shift it down 3 pixels.
            y2 += (bb.height - this.lineHeight) / 2;
        }
        Image image = null;
        image = this.selected ? this.selectedImage : this.normalImage;
        if (image != null) {
            // A highlighted image gets a filled block of the colour behind it.
            if (this.highlighted) {
                g.setColor(color);
                g.fillRect(bb.x, y2, image.getWidth(), image.getHeight());
            }
            g.setColor(0xFFFFFF);
            // Anchor 20 places the image by its top-left corner.
            g.drawImage(image, bb.x, y2, 20);
        } else {
            int h2;
            g.setColor(color);
            if (this.round) {
                g.drawArc(bb.x, y2, this.lineHeight, this.lineHeight, 0, 360);
                if (this.selected) {
                    int x2 = bb.x + 2;
                    int y3 = y2 + 2;
                    // The inner dot is inset 2 pixels with diameter lineHeight - 3 (9 gives 6),
                    // one less when PlatformFlags.isIntentJte is set, and never below 1.
                    h2 = this.lineHeight - 4 + 1;
                    if (PlatformFlags.isIntentJte) {
                        --h2;
                    }
                    if (h2 < 1) {
                        h2 = 1;
                    }
                    g.fillArc(x2, y3, h2, h2, 0, 360);
                }
            } else {
                // The square is drawn one pixel higher; when selected, both diagonals form a cross
                // inside it.
                g.drawRect(bb.x, y2 = y2 - 1, h2 = this.lineHeight, h2);
                if (this.selected) {
                    g.drawLine(bb.x, y2, bb.x + h2, y2 + h2);
                    g.drawLine(bb.x, y2 + h2, bb.x + h2, y2);
                }
            }
        }
    }

    public final void setFont(Font font) {
        int fh = font.getHeight();
        int baseline = font.getBaselinePosition();
        if (baseline == fh) {
            baseline = fh - 2;
        }
        // The size is the font height minus twice the descent. For example, height 16 with
        // baseline 13 gives 10. A baseline equal to the height is treated as height - 2, so 16
        // then gives 12.
        this.lineHeight = fh - 2 * (fh - baseline);
    }
}
