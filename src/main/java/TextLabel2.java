import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel2 extends ListItem {

    public String text = null;

    /** Text lines created by wrapText. */
    private String[] lines = null;

    /** Font of each wrapped line, parallel to lines. */
    private Font[] lineFonts = null;

    private final Font smallFont = UiManager.getFont("smallPlainFont");
    private final Font smallBoldFont = UiManager.getFont("smallBoldFont");
    private Font normalFont = null;
    private Font boldFont = null;

    /** Optional indicator drawn alongside the selected text. */
    private ImageSprite scrollIndicator = null;

    private int leftPadding = 0;

    /** Left X and width of the highlight drawn behind the text. */
    private int clipLeft = 0;
    private int clipWidth = 100;

    private TrackHeader style = null;
    private AlignedField source = null;
    private boolean selectable2 = true;

    /**
     * Maximum number of lines that can be used to render text.
     * If the text can't be fully rendered in this many lines then it
     * is truncated and ellipses (...) are appended.
     */
    public int maxLines = -1;

    public boolean underline = false;

    public int alignment = Graphics.LEFT;

    /**
     * Remainder of text that did no fit on the last line when
     * wrapText was called.  If this is non-null then the text
     * scrolls horizontally when focused.
     */
    private String overflowText = null;
    private int overflowWidth = 0;

    private int scrollOffset = 0;

    private TextLabel2(TrackHeader style, AlignedField field, String text, int audience)
    {
        super(audience);
        this.text = text;
        this.style = style;
        this.source = field;
        selectable = false;
        setActive(true);

        String fontName;
        if (field != null) {
            fontName = field.label;
        }
        else {
            fontName = style.name;
        }

        if (fontName.startsWith("small")) {
            normalFont = UiManager.getFont(fontName);
            boldFont = UiManager.getFont("smallBoldFont");
        }
        else if (fontName.startsWith("medium")) {
            normalFont = UiManager.getFont(fontName);
            boldFont = UiManager.getFont("mediumBoldFont");
        }
        else {
            AppBase.logError(45000, style.name);
            normalFont = UiManager.getFont(fontName);
            boldFont = UiManager.getFont("mediumBoldFont");
        }

        if (field != null) {
            maxLines = field.position;
            this.alignment = field.alignmentCode();
        }
    }

    /**
     * Instantiates a text label with the specified properties.
     * @param style The trackheader used to decide the label's font and colour.
     * @param text The text displayed by this label.
     * @param scope The scope of this list object
     */
    public TextLabel2(TrackHeader style, String text, int scope)
    {
        this(style, (AlignedField)null, text, scope);
    }

    public TextLabel2(TrackHeader style, String text)
    {
        this(style, (AlignedField)null, text);
    }

    public TextLabel2(TrackHeader style, AlignedField field, String text)
    {
        this(style, field, text, -3);
    }

    /**
     * Sets the left X and width of the highlight drawn behind the text.
     */
    public final void setClip(int clipLeft, int clipWidth)
    {
        this.clipLeft = clipLeft;
        this.clipWidth = clipWidth;
    }

    public final void paint(Graphics graphics)
    {
        if (!expandable)
            return;

        if (lines == null || graphics == null)
            return;

        Bounds bounds = this.bounds;
        boolean itemHighlighted = highlighted;

        // Paint the background
        if (itemHighlighted && style.size != -1 && (active || selectable2)) {
            graphics.setColor(style.size);

            if (style.mimeType.equals("R")) {
                graphics.fillRect(clipLeft, bounds.y, clipWidth, bounds.height);
            }
            else if (style.mimeType.equals("L")) {
                int diam = getLineHeight();
                int arcWidth = diam;
                int arcHeight = diam;
                int adjust = diam / 2;
                graphics.fillRoundRect(clipLeft - adjust, bounds.y, clipWidth - 2, bounds.height + 1, arcWidth, arcHeight);
            }
            else {
                int diam = getLineHeight();
                int arcWidth = diam;
                int arcHeight = diam;
                int adjustLeft = diam / 2;
                int adjustWidth = diam / 2;
                graphics.drawRoundRect(clipLeft - adjustLeft, bounds.y, clipWidth - style.offsetLimit + adjustWidth, bounds.height + 1, arcWidth, arcHeight);
            }
        }

        // Pick the text color
        if (itemHighlighted) {
            graphics.setColor(style.length);
        }
        else if (active || selectable2) {
            graphics.setColor(source != null ? source.span : style.flags);
        }
        else {
            graphics.setColor(0x808080); // Ghosted colour
        }

        // Paint each line
        int y = bounds.y;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        Bounds clip = new Bounds(clipX, clipY, clipWidth, clipHeight);

        for (int i = 0; i < lines.length; i++) {
            graphics.setFont((Font)lineFonts[i]);

            if (lines[i] != null) {
                int x;
                switch (alignment) {
                case Graphics.HCENTER:
                    x = bounds.x + (bounds.width / 2);
                    break;
                case Graphics.RIGHT:
                    x = bounds.x + bounds.width;
                    break;
                default:
                    x = bounds.x;
                    break;
                }

                x += leftPadding;

                // Handle text scrolling
                String line = lines[i];

                boolean intersects = bounds.overlapsRect(clip);
                boolean above = clip.containsRect(bounds);
                boolean below = bounds.containsRect(clip);

                if (intersects || above || below) {
                    /* The last line is rendered in overflow mode,
                     * scrolled horizontally by scrollOffset.
                     */
                    if ((itemHighlighted || source != null) && overflowText != null &&
                        i == (lines.length - 1)) {
                        x = bounds.x + leftPadding - scrollOffset;

                        // Select the correct clip
                        if (intersects) {
                            Bounds rect = bounds.intersect(clipX, clipY, clipWidth, clipHeight);
                            graphics.setClip(rect.x, rect.y, rect.width, rect.height);
                        }
                        else if (above) {
                            graphics.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
                        }
                        drawText(graphics, overflowText, x, y, Graphics.LEFT | Graphics.TOP);

                        if (underline) {
                            int w = bounds.width;
                            int baseline = y + this.lineFonts[i].getHeight() - 1;
                            graphics.drawLine(bounds.x, baseline, bounds.x + w, baseline);
                        }
                    }
                    else {
                        drawText(graphics, line, x, y, Graphics.TOP | alignment);
                        if (underline) {
                            int w = this.lineFonts[i].stringWidth(line);
                            int baseline = y + this.lineFonts[i].getHeight() - 1;
                            x -= (alignment == Graphics.RIGHT) ? w : (alignment == Graphics.HCENTER) ? w / 2 : 0;
                            graphics.drawLine(x, baseline, x + w, baseline);
                        }
                    }
                }
                else {
                    // The rest of the lines are below the clip, so we can give up
                    if (y >= clipY + clipHeight) break;
                }
            }
            y += lineFonts[i].getHeight();
        }

        // Restore the original clip
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        // Paint the scroll indicator
        if (scrollIndicator != null) {
            scrollIndicator.expandable = itemHighlighted;
            scrollIndicator.paint(graphics);
        }
    }

    public final void handleEvent(ScrollState state)
    {
        layout(state, 0);
    }

    public final void layout(ScrollState state, int leftInset)
    {
        if (expandable == false) {
            bounds = new Bounds(state.posX + leftInset, state.scrollY, 0, 0);
            return;
        }

        int maxWidth = state.remainingWidth - leftInset;

        /* Wrap text to the limit of the line -- don't reserve any space for
         * a highlight.
         */
        int lineWidth = maxWidth - leftPadding;

        int height = wrapText(lineWidth);

        // Vertically center the scroll indicator
        if (scrollIndicator != null) {
            scrollIndicator.handleEvent(state);
            scrollIndicator.bounds.y += (height - scrollIndicator.bounds.height) / 2;
        }

        bounds = new Bounds(state.posX + leftInset, state.scrollY, maxWidth, height);
        state.scrollBy(height);
    }

    /**
     * Wraps the current text to the specified width.
     * @param width the max width to which to wrap the text
     * @return the total height of the resulting lines.
     */
    private final int wrapText(int width)
    {
        lines = null;
        lineFonts = null;
        overflowText = null;
        overflowWidth = 0;
        scrollOffset = 0;

        if (text == null || maxLines == 0) {
            return 0;
        }
        else if (text.length() == 0) {
            lines = new String[1];
            lines[0] = "";
            lineFonts = new Font[1];
            lineFonts[0] = normalFont;
            return lineFonts[0].getHeight();
        }

        Vector newLines = new Vector();
        try {
            Tokenizer tokenizer;
            tokenizer = new Tokenizer(text, '\n');
            while (tokenizer.hasMore()) {
                newLines.addElement(tokenizer.nextToken());
            }
        }
        catch (Exception ex) {
            AppBase.logError(5347, ex);
        }

        /* Parse <B> and <S> tags and select the appropriate
         * fonts.
         */
        String[] paras = new String[newLines.size()];
        Font[] fonts = new Font[newLines.size()];
        for (int i = 0; i < newLines.size(); i++) {
            String str = (String)newLines.elementAt(i);
            boolean isBold = false;
            boolean isSmall = false;

            if (str.startsWith("<B>")) {
                isBold = true;
                str = str.substring(3, str.length());
            }
            if (str.startsWith("<S>")) {
                isSmall = true;
                str = str.substring(3, str.length());
            }
            paras[i] = str;
            if (isBold && isSmall) {
                fonts[i] = smallBoldFont;
            }
            else if (isBold) {
                fonts[i] = boldFont;
            }
            else if (isSmall) {
                fonts[i] = smallFont;
            }
            else {
                fonts[i] = normalFont;
            }
        }

        width = availableWidthFor(width);
        Vector allLines = new Vector();
        Vector allLineFonts = new Vector();

        for (int i = 0; i < paras.length; i++) {
            int[] startOfLeftover = new int[1];
            String para = paras[i];
            int remaining = Math.max(maxLines - allLines.size(), 0);

            // Wrap the text
            String[] str = TextWrapper.wrapText(para, fonts[i], width,
                                                maxLines == -1 ? -1 : remaining,
                                                "...", startOfLeftover);

            // Add the wrapped lines into the line list
            for (int j = 0; j < str.length; j++) {
                allLines.addElement(str[j]);
                allLineFonts.addElement(fonts[i]);
            }

            // If some text was left over
            if (startOfLeftover[0] != -1) {
                overflowText = para.substring(startOfLeftover[0]);
                overflowWidth = fonts[i].stringWidth(overflowText);
            }
        }

        lines = new String[allLines.size()];
        lineFonts = new Font[allLineFonts.size()];

        int height = 0;
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String)allLines.elementAt(i);
            lineFonts[i] = (Font)allLineFonts.elementAt(i);

            // Compute whole height
            height += lineFonts[i].getHeight();
        }
        return height;
    }

    /**
     * Changes the text displayed by this label and resets its scrolling.
     */
    public final void setText(String text)
    {
        scrollOffset = 0;
        this.text = text;
    }

    public final void setAlignment(int code)
    {
        scrollOffset = 0;
        alignment = code;
    }

    private final int availableWidth()
    {
        return availableWidthFor(bounds.width);
    }

    private final int availableWidthFor(int width)
    {
        int limit = width - leftPadding;
        if (!style.mimeType.equals("R")) {
            limit -= normalFont.getHeight() / 2;
        }
        return limit;
    }

    public final boolean isInteractive()
    {
        scrollOffset = 0;
        return (overflowText != null) ? true : false;
    }

    public final void onFocus()
    {
        // If there is overflow to display then scroll through the
        // overflow text when the item is selected
        if (overflowText != null) {
            scrollOffset += 10;
            if (scrollOffset >= overflowWidth) {
                scrollOffset -= overflowWidth + availableWidth();
            }
        }
    }

    public final void rewrap()
    {
        wrapText(bounds.width);
    }

    public final boolean isEmpty()
    {
        if (text == null || text.length() == 0) return (true);
        return(false);
    }

    public final void resetMaxLines()
    {
        if (source != null) {
            maxLines = source.position;
        }
        else {
            maxLines = -1;
        }
    }

    public final int getLineHeight()
    {
        if (lineFonts != null) {
            return lineFonts[0].getHeight();
        }
        else {
            return normalFont.getHeight();
        }
    }

    public final int getFirstLineWidth()
    {
        if (lines != null && lines.length > 0) {
            return lineFonts[0].stringWidth(lines[0]);
        }
        else {
            return 0;
        }
    }

    public final int getLineCount()
    {
        return (lines != null) ? lines.length : 0;
    }
}
