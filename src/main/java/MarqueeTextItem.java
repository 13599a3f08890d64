import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <code>TextItem</code> item to display text with marquee scrolling capabilities.
 */
public final class MarqueeTextItem extends ListItem {

  private String      text = null;
  private RadioButton textStyle = null;
  private Font        font = null;
  private TrackHeader colors = null;
  private boolean     truncated = false;
  private String      displayText = null;
  private int         fullTextWidth = 0;
  private int         scrollOffset = 0;
  private int         leftEdge = 0;
  private int         rightEdge = 0;

  private static Boolean showFontSelection = null;

  /**
   * Sets the font for the item: This font is used to format the text string.
   * @param font <code>Font</code> for the item
   */
  public final void setFont( Font font ) {
    this.font = font;
    if (showFontSelection) textStyle.setFont( this.font );
    textStyle.pad = this.font.getHeight();
  }

  /**
   * Sets the selection state of the item.
   * @param selected determines if the item is selected or not
   */
  public final void setSelected( boolean selected ) {
    textStyle.selected = selected;
  }

  /**
   * Toggles the selection state of the item.
   */
  public final void toggleSelected() {
    textStyle.selected = !textStyle.selected;
  }


  /**
   * Constructor: Create a marquee text item.
   * @param colors <code>TrackHeader</code> colors to display for the item
   * @param text text string for the item
   * @param selected determines if the item is selected or not
   * @param contentWidth determines the content width to be used for positioning the item
   * @param round determines if the item is round or not
   * @param radioCircle radio button circle
   */
  public MarqueeTextItem( TrackHeader colors, String text, boolean selected, int contentWidth, boolean round, PairHeaderReader radioCircle ) {
    super( contentWidth );

    if (showFontSelection == null)
    {
      showFontSelection = new Boolean(AppBase.getInstance().config.getBoolean("showFontSelection", false));
    }
    this.text = text;
    this.colors = colors;
    this.font = UiManager.getFont( "mediumPlainFont" );

    textStyle = new RadioButton( radioCircle );
    setFont( font );
    textStyle.selected = selected;
    textStyle.round = round;
    super.selectable = true;
    setActive( true );
  }

  /**
   * Lays out the item and prepares the text to be drawn.
   * @param layout <code>ScrollState</code>
   */
  public final void handleEvent( ScrollState layout ) {
    this.leftEdge = layout.originX;
    this.rightEdge = layout.contentWidth;

    textStyle.setPosition( layout.posX, layout.scrollY );
    final int itemHeight = this.font.getHeight(); // height is based on the font
    super.bounds = new Bounds( layout.posX, layout.scrollY, layout.remainingWidth, itemHeight );
    layout.scrollBy( itemHeight );

    int[] didTruncate = new int[1];
    this.displayText = TextWrapper.wrapText( text, font, getTextAvailableWidth(), 1, "...", didTruncate )[0];

    truncated = false;
    if ( didTruncate[0] != -1 ) {
      truncated = true;
      fullTextWidth = font.stringWidth( text );
    }
  }

  /**
   * Paints the marquee text item on the screen.
   * @param g <code>Graphics</code>
   */
  public final void paint( Graphics g ) {
    if ( super.highlighted ) {
      if ( colors.size != -1 ) {
        Bounds b = bounds;
        g.setColor( colors.size );
        if (colors.mimeType.equals("O")) {
          int h = font.getHeight();
          g.drawRoundRect(-(h / 2), b.y, rightEdge-colors.offsetLimit+(h / 2), b.height+1, h, h);
        } else {
          g.fillRect(leftEdge, b.y, rightEdge, font.getHeight() );
        }
      }
    }

    g.setFont( font );
    int textColor;
    if ( super.highlighted ) {
      textColor = colors.length;
    } else if ( active ) {
      textColor = colors.flags;
    } else {
      textColor = 0x808080;
    }
    textStyle.drawAt( g, textColor );
    g.setColor(textColor);

    Bounds b = bounds;

    {
      int offsetRB = textStyle.bounds.width + 4;

      int x = b.x + offsetRB;
      int y = b.y;

      if ( truncated && super.highlighted ) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip( x, b.y, b.width - offsetRB, b.height );
        ListItem.drawText( g, text, x - scrollOffset, y, Graphics.LEFT | Graphics.TOP );
        g.setClip( clipX, clipY, clipWidth, clipHeight );
      }
      else {
        ListItem.drawText( g, displayText, x, y, Graphics.LEFT | Graphics.TOP );
      }
    }
  }

  /**
   * Sets the highlighted state of the marquee text item.
   * @param highlighted determines if the item is highlighted or not
   */
  public final void setHighlighted( boolean highlighted ) {
    super.setHighlighted( highlighted );
    textStyle.setHighlighted( highlighted );
  }

  /**
   * Requests the selection state of the marquee text item.
   * @return <code>boolean</code> flag indicating the selection state of the marquee text item
   */
  public final boolean isSelected() {
    return textStyle.selected;
  }

  /**
   * Check to see whether or not the marquee text item should receive interactive notification events.
   * @return <code>boolean</code> flag indicating if the text is truncated or not
   */
  public final boolean isInteractive() {
    scrollOffset = 0;
    return truncated;
  }

  // PRIVATE

  /**
   * Request the available width for displaying text
   * @return <code>int</code> text width
   */
  private int getTextAvailableWidth() {
    return bounds.width - textStyle.bounds.width - 4;
  }

  // INTERACTIVE
  public final void onFocus() {
    scrollOffset += 10;
    if ( scrollOffset >= fullTextWidth ) {
      scrollOffset -= (fullTextWidth + getTextAvailableWidth());
    }
  }

}
