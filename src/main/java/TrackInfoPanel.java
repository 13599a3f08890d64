/*
 * Lays out and paints a track's artist, title and album, a spacer text shown in front of the
 * album, an optional number line and an optional cover image to the left of the artist and title.
 * setTrack and setTexts load new content and clear the laid-out flag. layoutRows then positions
 * every row from position.cursorY, dropping the image and cutting text rows until the block fits
 * maxHeight. paint and onActivate do nothing until a layout has completed.
 */
import javax.microedition.lcdui.Graphics;

public final class TrackInfoPanel extends Widget {
  /**
   * Whether the image is drawn in the current layout; layoutRows clears it when the block is too
   * tall, even though image is still set.
   */
  private boolean hasImage;
  private int imageY;
  public CachedImage image;
  private TextItem artistLine;
  private TextItem titleLine;
  private TextItem albumLine;
  private TextItem spacerLine;
  private TextItem numberLine;
  /**
   * The image actually painted: either image itself or a resized copy made at the end of
   * layoutRows.
   */
  private CachedImage requestedImage;
  private boolean artistFirst = false;
  private boolean laidOut = false;

  public TrackInfoPanel(ProductDescriptor style,
                        AlignedText artistFormat, AlignedText titleFormat,
                        AlignedText albumFormat, AlignedText numberFormat,
                        boolean artistFirst) {
    this.artistFirst = artistFirst;
                          
    artistLine = new TextItem(style, artistFormat, "artist");
    titleLine = new TextItem(style, titleFormat, "title");
    albumLine = new TextItem(style, albumFormat, "album");
    // Uses the album format but is left aligned; setTrack fills it with the track number text.
    spacerLine = new TextItem(style, albumFormat, "");
    spacerLine.setAlignment(Graphics.LEFT);
    if ( numberFormat != null ) {
      numberLine = new TextItem(style, numberFormat, "");
      numberLine.active = false;
    }
  }
  
  public TrackInfoPanel(ProductDescriptor style, boolean artistFirst) {
    this(style, null, null, null, null, artistFirst);
  }
	
  public final void setImage(CachedImage image) {
    this.requestedImage = image;
    this.image = image;
    laidOut = false;
  }
  
  public final void setTrack(Track track, String trackNumber, CachedImage image) {
    String numberText = null;
    // Track 3 of 12 gives "3/12", an unknown total gives "3.", and an unknown number leaves the
    // spacer empty.
    int num = track.getTrackNumber();
    if ( num != -1 ) {
      int total = track.getTrackTotal();
      if ( total != -1 ) {
        numberText = new StringBuffer().append(num).append('/').append(total).toString();
      } else {
        numberText = new StringBuffer().append(num).append('.').toString();
      }
    }
    // The album track number goes to the spacer, while trackNumber goes to the separate number
    // line.
    setTexts( track.artist, track.title, numberText, track.album, trackNumber, image );
  }
  
  public final void setTexts(String artist, String title, String tempo, String album, String playlistNumber, CachedImage image) {
  	setImage(image);
    artistLine.setText(artist == null? "": artist);
    titleLine.setText(title == null? "": title);
    spacerLine.setText(tempo == null? "": tempo);
    albumLine.setText(album == null? "": album);
    if ( numberLine != null ) {
      numberLine.setText(playlistNumber);
      // The number line is shown only when it has text.
      numberLine.active = ! numberLine.isEmpty();
    }
  }
  
  public final void onActivate() {
    if ( !laidOut ) return;
    artistLine.onActivate();
    titleLine.onActivate();
    albumLine.onActivate();
    if ( numberLine != null ) {
      numberLine.onActivate();
    }
  }
   
  public final void onEvent(TextPosition position) { 
    // Without a height limit, only the image width is capped, at a third of the panel width.
    layoutRows( position, -1, false );
  }  
   
  public final void layoutRows( TextPosition position, int maxHeight, boolean shrinkAllRows )
  {
    laidOut = false;
    boolean laidOutNumber = numberLine != null && numberLine.active;
    TextItem reduceItem = null;
    int reduceIndex = 0;
    hasImage = image != null;
    boolean resizeImage = false;
    int imageWidth = 0;
    int imageHeight = 0;
    int textIndent = 0;
    if ( hasImage ) {
      imageWidth = image.getWidth2();
      imageHeight = image.getHeight2();
      int maxImageWidth = position.width / 3;
      int maxImageHeight = maxHeight == -1 ? imageHeight : maxHeight;
      if ( imageWidth > maxImageWidth || imageHeight > maxImageHeight ) {
        // The percentage comparison picks the side that overshoots more and scales the other side
        // to keep the aspect ratio; for example, width 240 caps the image at 80 wide, so a 160x120
        // image with no height limit becomes 80x60.
        if ( imageWidth * 100 / maxImageWidth > imageHeight * 100 / maxImageHeight ) {
          imageWidth = maxImageWidth;
          imageHeight = imageHeight * imageWidth / image.getWidth2();
        } else {
        	imageHeight = maxImageHeight;
        	imageWidth = imageWidth * imageHeight / image.getHeight2();
        }
        resizeImage = true;
      }
      // the text lines start right of the image
      textIndent = imageWidth + 4;
    }
    int y = position.cursorY;
    // Recalculate indexes
    spacerLine.updateIndex();
    albumLine.updateIndex();
    artistLine.updateIndex();
    titleLine.updateIndex();
    if ( numberLine != null ) {
      numberLine.updateIndex();
    }
    // The layout process may fail when fit on screen is not possible.
    // In such case, the image is left out first. After that the index
    // of one text item is lowered to one below its line count and the
    // layout is repeated.
    boolean reduce = false;
    // With showAlbum off, the album index is set to 0 before the first pass, and index 0 hides the
    // album at the check below.
    if ( Application.getInstance().config.getBoolean( "showAlbum", true ) == false )
    {
      reduceItem = albumLine;
      reduceIndex = 0;
      reduce = true;
    }
    while ( true )
    {
      if ( reduce ) {
        reduceItem.index = reduceIndex;
        reduce = false;
      }

      // Every pass restarts from the same top, so a retry replaces the previous placement.
      position.cursorY = y;
      if ( ! albumLine.isEmpty() && albumLine.index != 0 ) {
        int spaceLeft = 0;
        // the spacer holds the track number in front of the album
        if ( ! spacerLine.isEmpty() ) {
          spacerLine.active = true;
          spacerLine.onEvent(position);
          // The album starts after the spacer's first line plus 4 pixels, on the same row.
          spaceLeft = spacerLine.getFirstLineWidth() + 4;
        } else {
          spacerLine.active = false;
        }
        // then  album - fill the available width with it
        position.cursorY = y;
        albumLine.active = true;      
        albumLine.layout(position, spaceLeft);
        if ( ! albumLine.isFocusable() ) {
        	int alignment = albumLine.alignment;
          // and move spacer line correspondently
        	if ( alignment == Graphics.HCENTER ) {
        		// The spacer follows the album's first line; for example, a hit width of 200, a
        		// 120-wide line and centred alignment move it 40 to the right.
        		spacerLine.hitArea.left += (albumLine.hitArea.width - albumLine.getFirstLineWidth()) / 2;
        	} else if ( alignment == Graphics.RIGHT ) {
            spacerLine.hitArea.left += albumLine.hitArea.width - albumLine.getFirstLineWidth();          	
          }
        }
      } else {
        spacerLine.active = false;
        albumLine.active = false;
      }
      int textsStart = position.cursorY;
      titleLine.active = ! titleLine.isEmpty();
      artistLine.active = ! artistLine.isEmpty();
      if ( artistFirst ) {
      	if ( titleLine.active ) titleLine.layout(position, textIndent);
      	if ( artistLine.active ) artistLine.layout(position, textIndent);
      }	else {
      	if ( artistLine.active ) artistLine.layout(position, textIndent);
      	if ( titleLine.active ) titleLine.layout(position, textIndent);
      }
      if ( hasImage ) {
        int textsHeight = position.cursorY - textsStart;
        if ( imageHeight > textsHeight ) {
          int correction = ( imageHeight - textsHeight ) / 2;
          moveLines( correction );
          imageY = textsStart;
          position.cursorY = textsStart + imageHeight;
        } else {
          imageY = textsStart + ( textsHeight - imageHeight ) / 2;
        }
      }
      if ( laidOutNumber ) {
        numberLine.onEvent(position);
      }
      // On overflow the pass repeats after one cut. The image goes first, then artist or title
      // (whichever has more lines, with title checked first when artistFirst is set and title has
      // over one line), then the album, then a number line with over one line; if none of these
      // applies, the overflow is kept.
      if ( maxHeight != -1 && position.cursorY - y > maxHeight ) {
        if ( hasImage ) {
          hasImage = false;
          textIndent = 0;
          continue;
        }
        int titleLines = titleLine.getLineCount();
        int artistLines = artistLine.getLineCount();
        if ( artistFirst && titleLines > 1 ) {
          if ( titleLines > artistLines ) {
            reduceItem = titleLine;
            reduceIndex = titleLines - 1;
          } else {
            reduceItem = artistLine;
            reduceIndex = artistLines - 1;
          }
          reduce = true;
          continue;
        }
        if ( artistLines > 1 ) {
          if ( artistLines > titleLines ) {
            reduceItem = artistLine;
            reduceIndex = artistLines - 1;
          } else {
            reduceItem = titleLine;
            reduceIndex = titleLines - 1;
          }
          reduce = true;
          continue;
        }
        int albumLines = albumLine.getLineCount();
        if ( albumLines > 0 ) {
          reduceItem = albumLine;
          reduceIndex = albumLines - 1;
          reduce = true;
          continue;
        }
        if ( laidOutNumber ) {
          int numberLines = numberLine.getLineCount();
          if ( numberLines > 1 ) {
            reduceItem = numberLine;
            reduceIndex = numberLines - 1;
            reduce = true;
            continue;
          }
        }
      }
      break;
    }

    // Optionally spread the remaining height over the rows
    int texHeight = position.cursorY - y;
    // With shrinkAllRows the spare height is spread out: 30 spare with a number line moves
    // everything 10 down and the number 10 more, and without a number line everything moves 15.
    if ( maxHeight != -1 && shrinkAllRows && maxHeight > texHeight ) {
      if ( laidOutNumber ) {
        int albumOffset = ( maxHeight - texHeight ) / 3;
        moveAlbumBlock( albumOffset );
        moveNumber( albumOffset );
      } else {
        int albumOffset = ( maxHeight - texHeight ) / 2;
        moveAlbumBlock( albumOffset );
      }
      texHeight = maxHeight;
    }
    hitArea = new Rect( position.x, y, position.width, texHeight );
    // Resizes only when the image survived the fitting and needed scaling; otherwise the original
    // is kept.
    requestedImage = hasImage && resizeImage ? image.resize( imageWidth, imageHeight ) : image;
    laidOut = true;
  }

  private void moveAlbumBlock( int yDiff )
  {
    // Shifts artist, title, image, album, spacer and number together.
    moveLines( yDiff );
    if ( albumLine.hitArea != null ) {
      albumLine.hitArea.top += yDiff;
    }
    if ( spacerLine.hitArea != null ) {
      spacerLine.hitArea.top += yDiff;
    }
    moveNumber( yDiff );
  }

  private void moveLines( int yDiff )
  {
    if ( artistLine.hitArea != null )
    {
      artistLine.hitArea.top += yDiff;
    }
    if ( titleLine.hitArea != null )
    {
      titleLine.hitArea.top += yDiff;
    }
    // The image moves with the artist and title so they stay aligned.
    imageY += yDiff;
  }

  private void moveNumber( int yDiff )
  {
    if ( numberLine != null && numberLine.hitArea != null ) {
      numberLine.hitArea.top += yDiff;
    }
  }

  public final void paint(Graphics gc) {
    // The image is drawn at the panel's left edge, at the y computed during layout.
    if ( ! active || ! laidOut ) return;
     if ( hasImage && requestedImage != null) {
      gc.drawImage(requestedImage.getImage(), hitArea.left, imageY, Graphics.LEFT | Graphics.TOP);
    }
    artistLine.paint(gc);
    titleLine.paint(gc);
    albumLine.paint(gc);
    spacerLine.paint(gc);
    if ( numberLine != null ) {
      numberLine.paint(gc);
    }
  }
}
