import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Widget that draws a normal or pressed image, or an override image, tied to a UiCommand and a
 * priority. Its hit area is sized from the images and is placed directly or by onEvent during text
 * layout.
 */
public final class ImageWidget extends Widget {
    private Image normalImage = null;
    private Image pressedImage = null;
    public Image overrideImage = null;
    public boolean selected = false;
    public UiCommand command = null;
    public int priority = 0;
    private boolean layoutEnabled = false;
    private int alignment = 4;

    public ImageWidget(String normalName, String pressedName, int x, int y, UiCommand cmd, int pri) {
        this.normalImage = ImageCache.loadImage(normalName);
        this.pressedImage = ImageCache.loadImage(pressedName);
        // The normal image sets the hit area size, otherwise the pressed one does; with neither,
        // the area is empty at 0,0 and x and y are ignored.
        if (this.normalImage != null) {
            this.hitArea = new Rect(x, y, this.normalImage.getWidth(), this.normalImage.getHeight());
        } else if (this.pressedImage != null) {
            this.hitArea = new Rect(x, y, this.pressedImage.getWidth(), this.pressedImage.getHeight());
        } else {
            this.hitArea = new Rect(0, 0, 0, 0);
        }
        this.command = cmd;
        this.priority = pri;
    }

    public ImageWidget(ConfigElement cfg, UiCommand cmd, int pri) {
        // Reads the config as a SaveHeader: its title and author are the image names, and its two
        // version fields are x and y.
        this(((SaveHeader) cfg).title, ((SaveHeader) cfg).author, ((SaveHeader) cfg).versionMajor, ((SaveHeader) cfg).versionMinor, cmd, pri);
    }

    public final void paint(Graphics g) {
        if (!this.active) {
            return;
        }
        Image img = this.selected ? this.pressedImage : this.normalImage;
        // An override image wins over both the selected and the normal state.
        if (this.overrideImage != null) {
            img = this.overrideImage;
        }
        if (img != null) {
            g.drawImage(img, ((Rect) this.hitArea).left, ((Rect) this.hitArea).top, 20);
        }
    }

    public final void setPosition(int x, int y) {
        ((Rect) this.hitArea).left = x;
        ((Rect) this.hitArea).top = y;
    }

    public final void onEvent(TextPosition pos) {
        if (!this.layoutEnabled) {
            return;
        }
        // Alignment values match Graphics LEFT 4, RIGHT 8 and HCENTER 1. Right alignment with x 0,
        // width 120 and image width 30 gives left 90, and any other value keeps the old left.
        switch (this.alignment) {
            case 4:
                ((Rect) this.hitArea).left = pos.x;
                break;
            case 8:
                ((Rect) this.hitArea).left = (pos.x + pos.width) - ((Rect) this.hitArea).width;
                break;
            case 1:
                ((Rect) this.hitArea).left = pos.x + ((pos.width - ((Rect) this.hitArea).width) / 2);
                break;
        }
        ((Rect) this.hitArea).top = pos.lineY;
        pos.advance(((Rect) this.hitArea).height);
    }
}
