/*
 * Draws one header row: an optional icon and badge, then a single line of text clipped to the row,
 * with an optional one-character marker at the right edge. The text can scroll sideways:
 * isTextOverflowing() measures the text and resets the offset, and each scroll() call then moves
 * it 10 pixels and wraps it around. paint() reads the offsets from the TrackHeader style
 * (startOffset for the text start, endOffset for the row height) and takes its text colour from
 * style.blockCount.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Smooth scrolling track display item
public final class ScrollingLabel {
    public TrackHeader style;
    public String text = "";
    /**
     * The marker takes space from the text in both availableTextWidth and paint.
     */
    private char marker; // Currently displayed marker ('\0' for none)
    public Image icon;
    private Image badge;
    private int badgeX, badgeY;
    /**
     * Pixels the text is shifted left when drawn; it can become negative after a wrap so the text
     * comes back in from the right.
     */
    private int scrollOffset;
    /**
     * Cached by isTextOverflowing; scroll() uses this value, so it stays zero until that method
     * has run.
     */
    private int textWidth;
    private Font font;
    public Bounds bounds;
    private boolean headerIconEnabled = true;
    /**
     * Shared by all labels; when set, it replaces the mediumBoldFont that loadFont would use.
     */
    private static Font defaultFont = null;

    public static void setDefaultFont(Font font) {
        defaultFont = font;
    }
    
    public ScrollingLabel(TrackHeader drawer) 
    {
        this.style = drawer;
        loadFont();
        bounds = new Bounds(0, 0, 0, 0);
        
        // Read the configuration parameter value beforehand
        AppBase base = AppBase.getInstance();
        // When the setting is off, setIcons ignores badges, so badge stays null and is never
        // drawn.
        headerIconEnabled = base.config.getBoolean("showHeaderIcon", true);
    }

    public final void loadFont ()
    {
        if (defaultFont != null)
            font = defaultFont;
        else
            font = UiManager.getFont ("mediumBoldFont");
    }

    public final void setText (String text)
    {
        // Null becomes "", so paint and stringWidth always get a string.
        if (text == null)
            text = "";

        // Adjust if bold hyphen present at the beginning
        if (text.startsWith ("<B>"))
            text = text.substring (3, text.length ());

        // Adjust if shop logo present at the beginning
        if (text.startsWith ("<shopImage"))
            text = text.substring ("<shopImageN>".length ());
        else if (text.startsWith ("<noImage>"))
            text = text.substring ("<noImage>".length ());

        // "<shopImage" text loses the length of "<shopImageN>", which is 12 characters, so exactly
        // one character is assumed between the tag name and '>'.
        this.text = text;
    }

    public final void setIcons (Image icon, Image badge, int badgeX, int badgeY)
    {
        this.icon = icon;
        if (headerIconEnabled == true)
        {
            this.badge = badge;
            this.badgeX = badgeX;
            this.badgeY = badgeY;
        }
    }

    public final void setBounds (int x, int y, int width)
    {
        // The row is at least endOffset tall, or as tall as the icon if that is taller.
        int height = style.endOffset;
        if (icon != null)
            height = Math.max (icon.getHeight (), height);
            
        // With an icon, the row is no wider than the icon.
        if (icon != null)
            width = Math.min (icon.getWidth (), width);

        bounds = new Bounds (x, y, width, height);
    }

    private static boolean clipTo (Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, 
      int x, int y, int width, int height)
    {
        // Clamp width
        if (clipX > x)
        {
            // Example: clip x 0 width 100 and a rectangle at x -10 width 50 give x 0 width 40.
            width -= clipX - x;
            x = clipX;
        }
        if (x + width > clipX + clipWidth)
            width = (clipX + clipWidth) - x;
        // If nothing of the rectangle is left, it returns false and the Graphics clip is left as
        // it was.
        if (width <= 0)
            return false;

        // Clamp height
        if (clipY > y)
        {
            height -= clipY - y;
            y = clipY;
        }
        if (y + height > clipY + clipHeight)
            height = (clipY + clipHeight) - y;
        if (height <= 0)
            return false;

        // Set clip
        g.setClip (x, y, width, height);
        return true;
    }

    // Paint only the interior portion of the label
    public final void paint (Graphics g)
    {
        int clipX = g.getClipX ();
        int clipY = g.getClipY ();
        int clipWidth = g.getClipWidth ();
        int clipHeight = g.getClipHeight ();

        // Draw icon if appropriate
        clipTo (g, clipX, clipY, clipWidth, clipHeight, bounds.x, bounds.y, bounds.width, bounds.height);
        if (icon != null)
            g.drawImage (icon, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
        if (badge != null)
            g.drawImage (badge, bounds.x + badgeX, bounds.y + badgeY, Graphics.TOP | Graphics.LEFT);

        g.setFont (font);
        int x = bounds.x + style.startOffset;
        // The text is centred vertically in endOffset: a row of 30 with a 16-pixel font gives a
        // top gap of 7.
        int y = bounds.y + (style.endOffset - font.getHeight ()) / 2;
        int width = bounds.width - style.startOffset;
        g.setColor (style.blockCount);

        // Draw tag marker
        if (marker != '\0')
        {
            String markerStr = "" + marker;
            int markerWidth = font.stringWidth (markerStr);
            // The marker is drawn 4 pixels in from the right edge, and 8 more pixels are kept free
            // beside it, so the text is cut short of it.
            g.drawString (markerStr, bounds.x + bounds.width - markerWidth - 4, y,
              Graphics.TOP | Graphics.LEFT);
            width -= markerWidth + 8;
        }

        // Clip to the portion containing text and draw
        if (clipTo (g, clipX, clipY, clipWidth, clipHeight, x, bounds.y, width, bounds.height))
            g.drawString (text, x - scrollOffset, y, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip, which both clipTo calls may have changed.
        g.setClip (clipX, clipY, clipWidth, clipHeight);
    }

    public final boolean setMarker (char newMarker)
    {
        char oldMarker = marker;
        marker = newMarker;
        // True only when a marker appears or disappears, because that changes the text width;
        // swapping one marker for another returns false.
        if (newMarker != oldMarker && (newMarker == '\0' || oldMarker == '\0'))
            return true;
        return false;
    }

    public final boolean isTextOverflowing ()
    {
        textWidth = font.stringWidth (text);
        // Resetting the offset here means each new measurement starts the scroll from the left
        // edge.
        scrollOffset = 0;
        int trackWidth = availableTextWidth ();
        return textWidth > trackWidth;
    }

    private final int availableTextWidth ()
    {
        int width = bounds.width - style.startOffset;
        if (marker != '\0')
        {
            String markerStr = "" + marker;
            width -= font.stringWidth (markerStr) + 4;
        }
        return width;
    }

    public final void scroll ()
    {
        scrollOffset += 10;
        // Example: with a text width of 200 and 100 available, the offset goes 0, 10, … 190, and
        // at 200 it becomes -100, so the text starts again at the right edge.
        if (scrollOffset >= textWidth)
            scrollOffset -= textWidth + availableTextWidth ();
    }

}
