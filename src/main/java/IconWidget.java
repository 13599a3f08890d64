import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Widget that draws one image, or a separate selected image while focused, inside a hit area.
 * onEvent places the area from the text layout position, and setPosition places it directly.
 */
public class IconWidget extends Widget {
    private Image normalImage = null;
    public Image selectedImage = null;
    public boolean hidden = false;
    private boolean centered = false;
    private boolean consumesHeight = false;

    public IconWidget(Image icon, Image selectedIcon) {
        this(icon);
        this.selectedImage = selectedIcon;
    }

    public void setPosition(int x, int y) {
        // Needs a non-null normalImage, since its size gives the hit area.
        this.hitArea = new Rect(x, y, this.normalImage.getWidth(), this.normalImage.getHeight());
    }

    public void onEvent(TextPosition text) {
        if (this.normalImage != null) {
            int w = this.normalImage.getWidth();
            int h = this.normalImage.getHeight();
            // When centred, the icon sits in the middle of the text area: areaLeft 10, areaWidth
            // 100 and width 40 give x 40. Otherwise it starts at the current x.
            this.hitArea = new Rect(this.centered ? text.areaLeft + ((text.areaWidth - w) / 2) : text.x, text.lineY, w, h);
            if (this.consumesHeight) {
                text.advance(h);
            }
        } else {
            // Without an image the widget still gets an empty hit area at the text position.
            this.hitArea = new Rect(text.x, text.lineY, 0, 0);
        }
    }

    public int getHeight() {
        return this.normalImage != null ? this.normalImage.getHeight() : 0;
    }

    public IconWidget(String prefix, SkinRegistry panels) {
        // The prefix plus _us names the normal image, and the prefix plus _s names the selected
        // one.
        this(ImageCache.loadImage(((SkinEntry) panels.getResource(prefix + "_us")).title), ImageCache.loadImage(((SkinEntry) panels.getResource(prefix + "_s")).title));
    }

    public IconWidget() {
    }

    public IconWidget(Image img) {
        super(-3);
        this.enabled = false;
        this.normalImage = img;
    }

    public void paint(Graphics g) {
        paintAt(g, 0);
    }

    public void paintAt(Graphics g, int offsetX) {
        if (!this.hidden) {
            Image img = this.focused ? this.selectedImage : this.normalImage;
            // Falls back to the normal image when there is no selected image.
            if (img == null) {
                img = this.normalImage;
            }
            if (img != null) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(img, offsetX + ((Rect) this.hitArea).left, ((Rect) this.hitArea).top, 20);
            }
        }
    }
}
