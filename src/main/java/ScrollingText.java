import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * infinitely scrolling single line text display
 */
public final class ScrollingText {

    /**
     * The font is looked up once here and is used for both drawing and width measurement, so
     * measured widths match what is drawn.
     */
    private ProductDescriptor page = null;
    /** bounds of text rendering in screen coordinates. no public drawing		outside this area. */
    public Rect bounds = null;
    /** the text rendered by this ScrollingText */
    public String text = "";
    /** background image, may be null */
    private Image backImage = null;
    /** image overlay, may be null */
    private Image overlayImage = null;
    /** the x offset where to draw the overlay image */		private int overlayX = 0;
    /** the y offset where to draw the overlay image */
    private int overlayY = 0;

    /** the font scrolled text is rendered with */
    private Font font = null;
    /** the indicator character. non-0 if an indicator should be drawn */		private char indicatorChar = 0;

    /** the number of pixels text is scrolled left */
    private int scrollOffset = 0;
    /** the text's width in pixels */
    private int textWidth = 0;


    /** creates a new ScrollingText.
        @param page the page organizing the drawing */
    public ScrollingText (ProductDescriptor page) {
        this.page=page;
            font = (Font) ResourceManager.getInstance().getResource ("mediumBoldFont");
        bounds = new Rect(0,0,0,0);
    } // end ctor

    
    /** sets the text and starts scrolling */		
    public final void setText (String newText) 
    {
        if (newText == null) {
            newText = "";
        } // end if
        // strip prepended xml tags
        if (newText.startsWith ("<B>")) {
            // Only one leading "<B>" is removed, and it is removed before the image tags, so
            // "<B><noImage>abc" becomes "abc" while "<noImage><B>abc" keeps "<B>".
            newText = newText.substring (3, newText.length());
        } // end if
        if (newText.startsWith ("<shopImage")) {
            // This drops exactly the length of "<shopImageN>", so it assumes one character between
            // "<shopImage" and ">".
            newText = newText.substring ("<shopImageN>".length());
        } else if (newText.startsWith ("<noImage>")) {
            newText = newText.substring ("<noImage>".length());
        } // end if
        this.text = newText;
    } // end setText


    /** sets the background and overlay image to show behind the scrolling text */
    public final void setImages (Image backImage, Image overlayImage, int overlayX, int overlayY) {
        this.backImage = backImage;
        this.overlayImage = overlayImage;
        this.overlayX = overlayX;
        this.overlayY = overlayY;
    } // end setImages


    /** sets the bounds; the height is at least the background image's height, the width at most its width */
    public final void setBounds (int x, int y, int width) 
    {
            // Call setImages first, because both limits read backImage as it is at call time.
            int height = page.columns;
            if (backImage != null) {
                height = Math.max (backImage.getHeight(), height);
            } // end if
            if (backImage != null) {
                width = Math.min (backImage.getWidth(), width);
            } // end if
            bounds = new Rect(x, y, width, height);
 				
    } // end setBounds


    /** draw the scrolling text into a clipping area */
    public final void paint (Graphics g) 
    {
        // save clip area
        final int clipX = g.getClipX();
        // The caller's clip is restored at the end, so painting leaves the Graphics clip as it
        // found it.
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        // paint background image if defined
        g.setClip (bounds.left, bounds.top, bounds.width, bounds.height);
        // The clip is narrowed to bounds first, so neither image can draw outside the area.
        if (backImage != null) {
            g.drawImage (backImage, bounds.left, bounds.top, Graphics.TOP | Graphics.LEFT);
        } // end if
        // paint foreground image if defined
        if (overlayImage != null) {
            g.drawImage (overlayImage, bounds.left + overlayX, bounds.top + overlayY, Graphics.TOP | Graphics.LEFT);
        } // end if

        // paint text
        g.setFont (font);
        final int left = bounds.left + page.rows;
        // The text is centred vertically in page.columns pixels; for example, 20 and a 14 pixel
        // font give a top offset of 3.
        final int top = bounds.top + (page.columns - font.getHeight()) / 2;
     
        // text clip area
        int textWidth = bounds.width - page.rows;

        // paint indicator
        g.setColor (page.y);
        // The indicator sits 4 pixels from the right edge and is drawn before the text clip is
        // set, so the narrower text area does not clip it.
        if (indicatorChar != 0) {
            final String indicatorText = indicatorChar + "";
            final int indicatorWidth = font.stringWidth (indicatorText);
            final int iconLeft = bounds.left + bounds.width - indicatorWidth - 4;
            g.drawString (indicatorText, iconLeft, top, Graphics.TOP | Graphics.LEFT);
            textWidth -= indicatorWidth + 2 * 4;;
        } // end if


        // set the clipping region
        g.setClip (left, bounds.top, textWidth, bounds.height);

        // draw text            
        g.drawString (text, left - scrollOffset, top, Graphics.TOP | Graphics.LEFT);
        
        // restore clip area
        g.setClip (clipX, clipY, clipWidth, clipHeight);
    } // end paint


    /** sets the indicator character to the right of the text
        @return true if the indicator was added or removed */
    public final boolean setIndicatorChar (char indicatorChar) {
        // This returns true only when the indicator appears or disappears; replacing one non-zero
        // character with another returns false.
        final char oldChar = this.indicatorChar;
        this.indicatorChar = indicatorChar;
        if (indicatorChar == oldChar) {
            return false;
        }
        return indicatorChar == 0 || oldChar == 0;
    } // end setIndicatorChar

   
    /** resets the scroll offset.
        @return true if text does not fit into available space */
    public final boolean isScrollNeeded() {
        // This caches the width that scroll() uses, so call it after changing text, bounds, font
        // or indicator. It also restarts scrolling at offset 0.
        textWidth = font.stringWidth (text);
        scrollOffset = 0;
        return textWidth > getAvailableWidth();
    } // end isScrollNeeded
   

    private int getAvailableWidth() {
        int availableWidth = bounds.width - page.rows;
        if (indicatorChar != 0) {
            // handle the case where the indicator width should account for space available for drawing text 
            availableWidth -= 4 + font.stringWidth (indicatorChar + "");
        } // end if
        return availableWidth;
    } // end getAvailableWidth


    /** advances horizontal text offset to scroll the text */
    public final void scroll()  {
        // The text moves 10 pixels per call. Once it has fully left, the offset goes negative so
        // the text re-enters from the right: with textWidth 200 and available width 100, offset
        // 200 becomes -100 and the text starts 100 pixels right of left.
        scrollOffset += 10;
        if (scrollOffset >= textWidth) {
            // restart with the text entering from the right
            scrollOffset -= textWidth + getAvailableWidth();
        } // end if
    } // end scroll
	

} // end ScrollingText
