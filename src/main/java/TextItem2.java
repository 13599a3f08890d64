/*
 * Single-line text widget. onEvent measures the text with its font, stores that box in hitArea and
 * moves the layout position down one font height, and paint draws the text at that box.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem2 extends Widget {

    /**
     * The font is fetched from the platform resource named by desc.title.
     */
    public TextItem2(ProductDescriptor desc, String aText, int aId) {
        super(aId);
        text = null;
        font = null;
        style = null;
        underlined = false;
        active2 = true;
        enabled = false;
        text = aText;
        style = desc;
        loadFont(desc.title);
    }

    public TextItem2(ProductDescriptor desc, String aText) {
        this(desc, aText, -3);
        enabled = false;
        visible = true;
    }

    public final void loadFont(String aKey) {
        font = (Font) Platform2.getInstance().getResource(aKey);
    }

    public final void paint(Graphics g) {
        Rect pos = hitArea;
        if(g == null || pos == null)
            return;
        // Nothing is drawn until layout has set hitArea, or while the widget is inactive.
        if(!active)
            return;
        g.setFont(font);
        if(focused)
            g.setColor(style.width);
        else if(visible || active2)
            g.setColor(style.size);
        else
            g.setColor(0x808080);
        // Anchor 20 is Graphics.TOP | LEFT, so the box origin is the text's top-left corner.
        g.drawString(text, pos.x, pos.y, 20);
        if(underlined) {
            // The underline sits on the box's last pixel row and spans the text width.
            int bottom = pos.y + pos.height - 1;
            g.drawLine(pos.x, bottom, pos.x + font.stringWidth(text), bottom);
        }
    }

    public final void onEvent(TextPosition aPos) {
        hitArea = new Rect(aPos.x, aPos.top, font.stringWidth(text), font.getHeight());
        aPos.advance(font.getHeight());
    }

    public String text;
    private Font font;
    private ProductDescriptor style;
    private boolean underlined;
    private boolean active2;
}
