/*
 * Draws a push button for an AppCommand in one of three looks: a rounded rectangle in the owner's
 * colours, a pair of action-specific images drawn whole, or a skin image drawn as a left and a
 * right slice with the label on top. The constructor resolves the font, skin style and label, then
 * loadImages picks the look by setting hasImages and useSingleImage. getPreferredSize and
 * paintButton read those flags. Callers set pressed and focused before painting to choose the
 * image and the focus ring.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ButtonItem extends Rect {
    /** supplies the fill and border colours of the default look */
    private ProductDescriptor owner;
    
    private String label;

    /** <code>true</code> if button pressed. */
    public boolean pressed = false;
    
    private javax.microedition.lcdui.Font font = null;
    public AppCommand action = null;
    private Image normalImage = null;
    private Image pressedImage = null;
    
    // control parameters
    public boolean useSingleImage = false;
    private boolean hasImages = false;
    public boolean focused = false;
    /**
     * Horizontal shift added to the centred label x position in both text-drawing paths.
     */
    private int textOffset = 0;
    private boolean useFlatStyle = false;

    /**
     * Skin style: title and author name the normal and pressed skin images, and flags is the focus
     * ring colour, with -1 meaning no ring.
     */
    private SaveHeader buttonStyle = null;
    
    /**
     * Width is the label width plus one font height of padding. Height is the font height, raised
     * to the normal image height only when images are loaded and taller. Font height 16 and label
     * width 40 give 56 by 16, or 56 by 24 with a 24-pixel skin image.
     */
    public final Dimensions getPreferredSize() {
        if (this.useSingleImage)
            return new Dimensions(this.normalImage.getWidth(), this.normalImage.getHeight());

        int w = this.font.getHeight();
        int h = w + font.stringWidth(this.label);
        int ih = this.hasImages && this.normalImage.getHeight() > w ? this.normalImage.getHeight()  : w;

        return new Dimensions(h, ih);
    }
   
    /**
     * Button with specified owner and action.
     *
     * @param action action
     */
    public ButtonItem(ProductDescriptor owner, AppCommand action) {
        this.action = action;
        this.owner = owner;

        // shared bold font
        font = (javax.microedition.lcdui.Font)DisplayManager.getInstance().
            getResource("mediumBoldFont");

        buttonStyle = (SaveHeader)SkinRegistry.getInstance().getResource("defaultButton");
        this.useFlatStyle = !PlatformInfo.isSpecialPlatform();
        this.label = action.getLabel();
        // A leading <B> marker is dropped from the shown text, so "<B>OK" becomes "OK".
        if (this.label.startsWith("<B>"))
            this.label = this.label.substring(3, this.label.length());

        loadImages();
    }

    /**
     * Action-specific images win over skin images, and a pair counts only when both images are
     * neither null nor the cache placeholder. An exception in either attempt is logged and the
     * next step still runs. When no pair qualifies, hasImages stays false and the default look is
     * drawn, though normalImage may still hold the last loaded image.
     */
    private void loadImages() {
        try {
            // try special button images
            String normal = StringTable.lookup(this.action.label, false);
            String pressed = StringTable.lookup(this.action.label, true);
        
            this.normalImage = ImageCache.loadImage(normal);
            this.pressedImage = ImageCache.loadImage(pressed);

            if (this.normalImage != null && this.normalImage != ImageCache.placeholder &&
            this.pressedImage != null && this.pressedImage != ImageCache.placeholder) {
                this.useSingleImage = true;
                this.hasImages = true;

                return;
            }
        } catch (Exception e) {
            Application.logError(29300, e);
        }

        try {
            // else use skin button images
            this.normalImage = ImageCache.loadImage(buttonStyle.title);
            this.pressedImage = ImageCache.loadImage(buttonStyle.author);
            
            if (this.normalImage != null && this.normalImage != ImageCache.placeholder &&
                this.pressedImage != null && this.pressedImage != ImageCache.placeholder) {

                this.useSingleImage = false;
                this.hasImages = true;
            } 
        } catch (Exception e) {
            Application.logError(29301, e);
        }

    }

    public final void paintButton(Graphics g) {

        // generate a simple default look for this button...
        if (!this.hasImages) {
            // Arc sizes equal the height, so both ends are fully rounded.
            g.setColor(this.owner.height);
            g.fillRoundRect(
                this.left, this.top,
                this.width, this.height,
                this.height, this.height);
            
            g.setColor(this.owner.width);
            g.drawRoundRect(
                this.left, this.top,
                this.width, this.height,
                this.height, this.height);
            
            // use actual Image size for additional space above text
            int extraY = 0;
            
            // Centres the text as if an image were present, e.g. image height 24 and font height
            // 16 give 4 pixels.
            if (this.normalImage != null)
                extraY = (this.normalImage.getHeight()-this.font.getHeight()) / 2;
            
            g.setFont(this.font);
            g.drawString(this.label, this.left+this.width/2 + this.textOffset, this.top+extraY, Graphics.TOP|Graphics.HCENTER);
        } else {
            
            if (this.useSingleImage) {
                // draw full button as one image
                if (this.pressed)
                    g.drawImage(this.pressedImage, this.left, this.top, 0x14);
                else
                    g.drawImage(this.normalImage, this.left, this.top, 0x14);
            } else {
                Image img = this.pressed ? this.pressedImage : this.normalImage;
                // The image is cut into a part from its left edge and a part from its right edge,
                // so the button can be narrower than the image. At width 60 each part is 30
                // pixels; in flat style 58 come from the left and 2 from the right edge.
                int halfWidth = this.width/2;
                int halfHeight = this.height;

                if (useFlatStyle)
                    halfWidth = this.width-2;

                // left and right parts of the skin image

                g.drawRegion(img, 0, 0, halfWidth, halfHeight, 
                    Sprite.TRANS_NONE, this.left, this.top, 0x14);
                
                g.drawRegion(img, img.getWidth()-(this.width-halfWidth), 0, 
                    this.width-halfWidth, halfHeight, 
                    Sprite.TRANS_NONE, this.left+halfWidth, this.top, 0x14);

                g.setColor(useFlatStyle ? 0xffffff : (this.pressed ? 0xffffff : 0x1036e));    
                g.setFont(this.font);
                g.drawString(
                    this.label, this.left+this.width/2 + this.textOffset, 
                    this.top+(img.getHeight()-g.getFont().getHeight()) / 2, 
                    Graphics.TOP|Graphics.HCENTER);
            }
        }

        // selection rectangle
        if (this.focused && this.buttonStyle.flags != -1) {
            g.setColor(this.buttonStyle.flags);
            g.drawRoundRect(this.left-2, this.top-2, this.width+4-1, this.height+4-1, this.height, this.height);
        }
    }
}
