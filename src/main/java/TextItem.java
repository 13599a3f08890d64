/*
 * A text widget that wraps its text into lines, each with its own font, and draws them aligned
 * inside its hit area with an optional underline and focus background. layout measures against a
 * TextPosition: wrapText splits the text on newlines and picks a font from the <B>/<S> prefixes.
 * It wraps each paragraph and keeps the tail past any overflow point, and the summed line height
 * sizes hitArea and advances the position. paint draws the cached lines, and repeated onActivate
 * calls move scrollOffset so the overflowed tail scrolls. setText and setAlignment do not rewrap,
 * so their effect shows only after layout or relayout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem

extends Widget {

	// layout
	
	private String text = null;
	/**
	 * Wrapped lines from the last wrapText call; null means paint draws nothing, and the line
	 * count and first line width read as 0.
	 */
	private String[] lines = null;
	/**
	 * Font of each entry in lines, in the same order; paint advances y by each of these heights.
	 */
	private Font[] lineFonts = null;
	/**
	 * Fixed small fonts for tagged lines: plainFont for <S> alone, boldFont for <B> together with
	 * <S>.
	 */
	private final Font plainFont = (Font) Platform2.getInstance().getResource("smallPlainFont");
	private final Font boldFont = (Font) Platform2.getInstance().getResource("smallBoldFont");
	
	/**
	 * Font for untagged lines, looked up in the constructor from the parent's text or the context
	 * title; adjustY also uses half of its height.
	 */
	private Font baseFont = null;
	/**
	 * Font for lines tagged <B> without <S>.
	 */
	private Font headingFont = null;
	/**
	 * x and width are set only through setHorizontalBounds and are read only by the focus
	 * background in paint; text is positioned from hitArea instead.
	 */
	private int x = 0;
	private int width = 100;
	private ProductDescriptor context = null;
	private AlignedText parent = null;
	/**
	 * Together with visible, decides whether an unfocused item gets its normal colour or grey
	 * 0x808080, and whether the focus background may be drawn.
	 */
	private boolean focused2 = true;
	
	// Tag
	
	public int index = -1;
	/**
	 * When set, each drawn line gets a line one pixel above the bottom of its font height.
	 */
	public boolean underlined = false;
	public int alignment = Graphics.LEFT;

	// Scroll data.
	private String overflowText = null;	// set by wrapText(), read by isFocusable() and paint()
	private int overflowWidth = 0;		// full width of the word truncated, calculated by wrapText()
	/**
	 * Pixels the overflowed line is shifted left; onActivate can make it negative so the text
	 * starts right of the left edge.
	 */
	private int scrollOffset = 0;

	public
	TextItem(
		final ProductDescriptor context,
		final String text
		) {
		
		this(context, null, text);
	}
	
	public
	TextItem(
		final ProductDescriptor context,
		final String text,
		final int index
		) {
		
		this(context, null, text, index);
	}

	public
	TextItem(
		final ProductDescriptor context,
		final AlignedText parent,
		final String text
		) {
		
		// The -3 goes to the Widget constructor, while this class's own index field is then copied
		// from parent.indent.
		this(context, parent, text, -3);
	}
    
	private
	TextItem(
		final ProductDescriptor context,
		final AlignedText parent,
		final String text,
		final int index
		) {
		// The index argument reaches only Widget; the index field declared here stays -1 unless a
		// parent supplies it.
		super(index);
		this.text = text;	
		
		this.context = context;
		this.parent = parent;

		enabled = false;
		visible = true;
		
		// The descriptor must be non-null and is used as a resource name; a "small" or "medium"
		// prefix chooses the matching bold heading font.
		String descriptor_ = (parent != null)
								? parent.text
								: context.title;
								
		if (descriptor_.startsWith("small")) {
			baseFont = (Font) Platform2.getInstance().getResource(descriptor_);
			headingFont = (Font) Platform2.getInstance().getResource("smallBoldFont");
		}
		else if (descriptor_.startsWith("medium")) {
			baseFont = (Font) Platform2.getInstance().getResource(descriptor_);
			headingFont = (Font) Platform2.getInstance().getResource("mediumBoldFont");
		}
		else {
			// Any other prefix is logged with the context title, is still looked up as a resource,
			// and gets mediumBoldFont as its heading font.
			Application.logError(45000, context.title);
			// default
			baseFont = (Font) Platform2.getInstance().getResource(descriptor_);
			headingFont = (Font) Platform2.getInstance().getResource("mediumBoldFont");			
		}
		
		if (parent != null){
		    this.index = parent.indent;
		    alignment = parent.getAlignFlags();
		}

	}
	
	/**
	 * These bounds affect only the focus highlight, which otherwise spans the default width of 100
	 * from x 0.
	 */
	public final void
	setHorizontalBounds(
		final int x,
		final int width
		) {

		this.x = x;
		this.width = width;
	}
	
	public final void paint(Graphics g) {		
		// Nothing is drawn while inactive or before wrapText has produced lines, which also covers
		// null text and index 0.
		if(!active) return;		
		if(lines == null || g == null) return;		
		Rect r = hitArea;
		
		// paint focus
		boolean isForSplashScreen = (focused && context.height != -1) && (visible || focused2);
		
		// context.height serves as the fill colour, and the value -1 switches the focus background
		// off.
		if (isForSplashScreen) {

			g.setColor(context.height);
			// Description "R" gives a plain rectangle; any other value gives a rounded shape whose
			// corner diameter is the first line height, moved left by half of it.
			if (context.description.equals("R")){
				g.fillRect(x, r.top, width, r.height);			
			} else {
				int dimension = getLineHeight(); // width of image, equals to height (diameter)
				g.fillRoundRect(x - dimension / 2, r.top, width - 2, r.height + 1, dimension, dimension);
			}
		}
		
		// paint text
		
		if(focused) {

			// Text colour is context.width when focused; otherwise it is the parent's lineSpacing
			// or the context size, or grey when neither visible nor focused2 holds.
			g.setColor(context.width);
		} else {

			if (visible || focused2)
				g.setColor(parent != null ? parent.lineSpacing : context.size);
			else
				g.setColor(0x808080);
		}

		int y = r.top;

		for(int i = 0; i < lines.length; ++ i) {
			
			g.setFont(lineFonts[i]);
			if (lines[i] != null){
			
				int x_ = 0;
				// The anchor follows the alignment flag: right edge, centre, or the left edge of
				// hitArea for any other value.
				switch(alignment){
					case Graphics.RIGHT:
						x_ = r.left + r.width;
						break;
					case Graphics.HCENTER:
						x_ = r.left + r.width / 2;
						break;
					default:
						x_ = r.left;
				}					
				int left = x_;
				String text = lines[i];
			
				// If the item has the focus or a parent, the overflowed last line scrolls from the left edge.
			
				if (focused || parent != null) {
			
					int clipX, clipY, clipW, clipH; // Keep to reset clip region.
					// Only the last line scrolls: the whole overflowText, not the wrapped line, is
					// drawn from r.left minus scrollOffset and clipped to hitArea so the hidden
					// part stays out of view.
					if (overflowText != null && i == lines.length-1) {
						left = r.left - scrollOffset;	// scrolling text overflow
						clipX = g.getClipX();	// save cliping region
						clipY = g.getClipY();
						clipW = g.getClipWidth();
						clipH = g.getClipHeight();
						g.setClip(r.left, r.top, r.width, r.height);
						g.drawString(overflowText, left, y, Graphics.TOP | Graphics.LEFT);
						// Restoring the saved clip keeps the clip from limiting later drawing on
						// the same Graphics.
						g.setClip(clipX, clipY, clipW, clipH);	// reset clip region
						// Draw underline
						if (underlined) {
							// Under scrolling text the underline spans the full hit area width
							// rather than the text width.
							int underLineY = y + lineFonts[i].getHeight() - 1;
							g.drawLine(r.left, underLineY, r.left + r.width, underLineY);
						}
					}
					else {
						g.drawString(text, left, y, Graphics.TOP | alignment);
						// Draw underline
						if (underlined) {
							// The text was placed relative to its anchor, so the underline start
							// moves back: a 40 px line centred at 100 is underlined from 80 to
							// 120, and right alignment moves back the full width.
							left -= (alignment == Graphics.RIGHT) ? lineFonts[i].stringWidth(text)
									: (alignment == Graphics.HCENTER) ? lineFonts[i].stringWidth(text) / 2 : 0;
							int x2 = left + lineFonts[i].stringWidth(text);
							int underLineY = y + lineFonts[i].getHeight() - 1;
							g.drawLine(left, underLineY, x2, underLineY);
						}
					}
				} else {
					// Without focus or a parent, lines are drawn aligned as wrapped and never
					// scroll.
					g.drawString(text, left, y, Graphics.TOP | alignment);
					if (underlined) {
						left -= (alignment == Graphics.RIGHT) ? lineFonts[i].stringWidth(text)
								: (alignment == Graphics.HCENTER) ? lineFonts[i].stringWidth(text) / 2 : 0;
						int x2 = left + lineFonts[i].stringWidth(text);
						int underLineY = y + lineFonts[i].getHeight() - 1;
						g.drawLine(left, underLineY, x2, underLineY);					
					}
				}
			}
			// y advances even past a null line, so that line still takes its font's height.
			y += lineFonts[i].getHeight();
		}
	}

	public final void onEvent(final TextPosition position) {
		
		layout(position, 0);
	}
	
	public final void
	layout(
		final TextPosition position,
		final int extra
		) {
		// An inactive item gets a zero-sized hit area and leaves the position unchanged, so it
		// takes no space.
		if(!active) {

			hitArea = new Rect(position.x + extra, position.y, 0, 0);
		} else {
			// extra indents from the left and narrows the wrap width by the same amount; onEvent
			// passes 0.
			int width = position.width - extra;
			int height = wrapText(width);
			
			hitArea = new Rect(position.x + extra, position.y, width, height);
			// Advancing by the wrapped height places the next widget below this one.
			position.advance(height);
		}
	}
	
	/**
	 * Rebuilds lines and lineFonts for a width and returns their total height in pixels; each call
	 * first discards the old lines and the scroll state.
	 */
	private
	int
	wrapText(
		final int width
		) {
		
		// flush
		
		lines = null;
		lineFonts = null;
		
		overflowText = null;
		overflowWidth = 0;
		scrollOffset = 0;

		// Null text or index 0 gives no lines and height 0; empty text gives one blank line, so
		// the item still takes one base font line.
		if(text == null || index == 0) {
			
			return 0;		
		}
		else if(text.length() == 0){
			
			lines = new String[1];
			lines[0] = "";
			lineFonts = new Font[1];
			lineFonts[0] = baseFont;
			return lineFonts[0].getHeight();
		}
		else {
			Vector textVector = new Vector();
			// If splitting fails, the error is logged and the paragraphs read so far are still
			// wrapped.
			try{
				StringSplitter splitter = new StringSplitter(text, '\n');
				
				while(splitter.hasMore())
				    textVector.addElement(splitter.nextToken());
			}catch(Exception e){
				Application.logError(5347, e);
			}
			String[] texts = new String[textVector.size()];
			Font[] textsFonts = new Font[textVector.size()];
			for (int i = 0; i < textVector.size(); i++){
				Object obj = textVector.elementAt(i);
				String text_ = (String) obj;
				boolean bold = false;
				boolean small = false;
				// The tags are tested in this order, so "<B><S>" sets both, while "<S><B>" leaves
				// "<B>" in the text and marks the line small only.
				if(text_.startsWith("<B>")){ // bold indication					
					text_ = text_.substring(3, text_.length()); // delete tag <B>
					bold = true;					
				}

				if(text_.startsWith("<S>")){ 
					text_ = text_.substring(3, text_.length()); // delete tag <S> 
					small = true;
				}
				texts[i] = text_;
				// Both tags give smallBoldFont, <B> alone the heading font, <S> alone
				// smallPlainFont, and no tag the base font.
				textsFonts[i] = (bold && small) ? boldFont : (bold ? headingFont : (small ? plainFont : baseFont)); 
			}
			
			Vector linesVector;
			Vector fontsVector;
			
			// Unless description is "R", the wrap width shrinks by half a base font height, the
			// same amount the rounded highlight is moved left; width 120 with a 12 px font wraps
			// at 114.
			int textWidth_ = adjustY(width);
				
			linesVector = new Vector();
			fontsVector = new Vector();

			for(int i = 0; i < texts.length; ++ i) {
				// Words overflow check: try get the whole words overflowed the width
									
				int[] overflows = new int[1];

				String text = texts[i];
				
				// Any overflows[0] other than -1 is used below as a character offset into this
				// paragraph.
				String[]  textLines = TextWrapper.wrap(text, textsFonts[i], textWidth_, index, "...", overflows);				

				for(int j = 0; j < textLines.length; ++ j) {

					linesVector.addElement(textLines[j]);
					fontsVector.addElement(textsFonts[i]);	// Build up a reference array.
				}
				
				if(overflows[0] != -1) {
				
					// The whole tail from that offset becomes the scroll text; if several
					// paragraphs overflow, the last one wins.
					overflowText = text.substring(overflows[0]);
					overflowWidth = textsFonts[i].stringWidth(overflowText);
				}
			}

			// Heights are summed per line, so lines in different fonts each add their own height.
			lines = new String[linesVector.size()];
			lineFonts = new Font[fontsVector.size()];
			int height = 0;
			for (int i = 0; i< lines.length; i++){
				Object lineObj = linesVector.elementAt(i);
				lines[i] = (String)lineObj;
				lineFonts[i] = (Font) fontsVector.elementAt(i);
				height += lineFonts[i].getHeight();	
			}	

			return height;			
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// setText
	////////////////////////////////////////////////////////////////////////////
	public final void
	setText(final String text) {
		
		// Neither setter rewraps; the change shows after the next layout or relayout, and
		// scrolling restarts at 0.
		scrollOffset = 0;
		this.text = text;
	}

	public final void
	setAlignment(
		final int alignment) {
		
		scrollOffset = 0;
		this.alignment = alignment;
	}

	////////////////////////////////////////////////////////////////////////////
	// Position adjusters.
	////////////////////////////////////////////////////////////////////////////

	private int
	getBaselineY() {
		
		// Passes the hit area width through adjustY; onActivate uses the result as the restart
		// gap.
		int y = ((Rect) hitArea).width;
		return adjustY(y);
	}
	
	private int
	adjustY(
		final int y) {
		
		int result = y;
		// Only the non-"R" style loses half a base font height.
		if (!context.description.equals("R"))
			result -= baseFont.getHeight() / 2;
		return result;
	}

	////////////////////////////////////////////////////////////////////////////
	// Tell if this menu item can be focused or not: only if its text was
	// overflowed.
	////////////////////////////////////////////////////////////////////////////
	public final boolean
	isFocusable() {
		
		// Asking for focusability also rewinds the scroll, so the text starts again at its left
		// edge.
		scrollOffset = 0;
		
		// True only when the last wrap recorded an overflow.
		return (overflowText != null); 
	}

	////////////////////////////////////////////////////////////////////////////
	// Scroll the overflowed text of this row to the left; once it has
	// scrolled past its full width, it restarts from the right.
	////////////////////////////////////////////////////////////////////////////
	public final void
	onActivate() {
		
		if (overflowText != null) {

			// Each call moves the overflowed text 10 px further left.
			scrollOffset += 10;

			// Once the whole text has passed, the offset jumps back by its width plus the restart
			// gap: with overflowWidth 95 and a gap of 114, offset 100 becomes -109, so the text
			// re-enters 109 px right of the left edge.
			if (scrollOffset >= overflowWidth)
				scrollOffset -= overflowWidth + getBaselineY(); 
		}
	}
	
	public final void
	relayout() {
		
		// Rewraps at the width from the last layout, but changes neither hitArea nor any
		// TextPosition, so a change in height is not reflected.
		int width = ((Rect) hitArea).width;		
		wrapText(width);
	}

	////////////////////////////////////////////////////////////////////////////
	// Tell if the item has no text.
	////////////////////////////////////////////////////////////////////////////
	public final boolean
	isEmpty() {

		if(text == null || text.length() == 0) return true;
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Update the index of the TextItem from its bounding AlignedText
	////////////////////////////////////////////////////////////////////////////
	
	public final void
	updateIndex() {
	    
	    // Follows the same rule as the constructor: the parent's indent, otherwise -1.
	    index = (parent != null)
	    			? parent.indent
	    			: -1;
	}
	
	/**
	 * Height of the first wrapped line, or of the base font before any wrap; paint uses it as the
	 * rounded highlight's diameter.
	 */
	private int 
	getLineHeight(){
	    //get the first lineheight only(because its used for drawing the 'bullet' cursor
	    return  (lineFonts != null ? lineFonts[0].getHeight() : baseFont.getHeight());
	}
	
	/**
	 * Returns the drawn width of the first line (the one with the cursor)
	 */
    public final int getFirstLineWidth() {
	// 0 before any wrap; otherwise the first line is measured in its own font.
	return lines != null ? lineFonts[0].stringWidth(lines[0]) : 0;	    
    }
    
    public final int getLineCount(){ return lines != null ? lines.length : 0; }
}
