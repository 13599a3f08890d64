/*
 * Lays out and paints a track summary: an optional image beside the artist, title, track number
 * and album labels, plus an optional extra label. setTrack or setTrackInfo fills the labels and
 * marks the layout stale. handleEvent or layoutWithHeight then places every label from the scroll
 * state and scales the image. When a target height is given, it repeatedly shrinks content until
 * the summary fits. paint and onFocus do nothing until a layout has finished.
 */
import javax.microedition.lcdui.Graphics;


public final class TrackView extends ListItem {


  private boolean compactLayout;

  private TextLabel2 artistText;
  private TextLabel2 titleText;
  private TextLabel2 albumText;
  private TextLabel2 trackNumberText;
  private TextLabel2 extraText;

  private Artwork scaledImage;
  public Artwork image;
  private boolean imageVisible;
  private int imageY;
  private int imageX;

  private boolean titleFirst;
  private boolean laidOut;



  /**
   * The flag decides whether the title or the artist is placed first. The track number label is
   * built from the same field as the album label but is left aligned. The extra label starts
   * collapsed.
   */
  public TrackView(TrackHeader t, AlignedField a1, AlignedField a2, AlignedField a3, AlignedField a4, boolean b) {

    this.titleFirst = b;

    this.artistText = new TextLabel2(t, a1, "artist");
    this.titleText = new TextLabel2(t, a2, "title");
    this.albumText = new TextLabel2(t, a3, "album");
    this.trackNumberText = new TextLabel2(t, a3, "");
    trackNumberText.setAlignment(Graphics.LEFT);
    if(a4 != null) {
      this.extraText = new TextLabel2(t, a4, "");
      ((ListItem) this.extraText).expandable = false;
    }
    this.selectable = false;
  }

  public TrackView(TrackHeader t, boolean b) {
    this(t, null, null, null, null, b);
  }



  /**
   * The layout is marked stale because the image size affects it. The scaled copy is only rebuilt
   * by the next layout.
   */
  public final void setImage(Artwork a) {
    scaledImage = a;
    image = a;
    laidOut = false;
  }



  /**
   * Gives "3/12" for number 3 of 12, "3." when the total is -1, and no track number when the
   * number is -1.
   */
  public final void setTrack(Track t, String s, Artwork a, boolean b) {
    String tno = null;
    int i;
    if((i = t.getTrackNumber()) != -1) {
      int total;
      if((total = t.getTrackTotal()) != -1) tno = "" + i + "/" + total;
        else tno = "" + i + ".";
    }
    setTrackInfo(t.artist, t.title, tno, t.album, s, a, b);
  }

  /**
   * Null strings become empty, so the later emptiness checks collapse those labels.
   */
  public final void setTrackInfo(String artist, String title, String trackNo, String album, String extra, Artwork image, boolean compactLayout) {
    this.compactLayout = compactLayout;
    
    // compact layout shows "title - artist" in the album line next to the image
    if(compactLayout && image != null) {
      album = ((title != null) ? title : "") + " - " + ((artist != null) ? artist : "");
      artist = title = trackNo = "";
    }

    setImage(image);
    artistText.setText((artist != null) ? artist : "");
    titleText.setText((title != null) ? title : "");
    trackNumberText.setText((trackNo != null) ? trackNo : "" );
    albumText.setText((album != null) ? album : "");

    if(extraText != null) {
      extraText.setText(extra);
      ((ListItem) extraText).expandable = !extraText.isEmpty();
    }
  }


  /**
   * Before a layout has finished, the labels are not positioned, so focus is ignored.
   */
  public final void onFocus() {
    if(!laidOut) return;
    artistText.onFocus();
    titleText.onFocus();
    albumText.onFocus();
    if(extraText != null) extraText.onFocus();
  }


  public final void handleEvent(ScrollState s) {
    layoutWithHeight(s, -1, false);
  }


  /**
   * A targetHeight of -1 means no limit, and one pass is made. With a limit, each pass lays out
   * from the same top; if the result is too tall, one thing is removed and the pass repeats. The
   * order of removal is: the image, a line of title or artist, a line of album, a line of extra
   * text, and finally merging title and artist. shouldStretch spreads any spare height afterwards.
   */
  public final void layoutWithHeight(ScrollState s, int targetHeight, boolean shouldStretch) {
    laidOut = false;

    boolean extraTextVisible = (extraText != null) && ((ListItem) extraText).expandable;

    int iw = 0, ih = 0, maxw, maxh;
    int imgW = 0, imgH = 0, labeloffs = 0;
    boolean createImage = false;

    imageVisible = (image != null);
    if(imageVisible) {
      iw = image.getWidth();
      ih = image.getHeight();
      // The image may use a third of the remaining width and its own height, or the target height
      // when one is given.
      maxw = (s.remainingWidth / 3);
      maxh = ih;
      if(targetHeight != -1) maxh = targetHeight;

      if(compactLayout) {
        // Compact layout allows up to 150 pixels of width and reserves one label line below the
        // image.
        maxw = (s.remainingWidth < 150) ? s.remainingWidth : 150;
        maxh -= trackNumberText.getLineHeight();
      }

      if(maxw <= 0 || maxh <= 0) imageVisible = false;
      else {

        // Oversize images shrink to the tighter limit and keep their aspect ratio. For example,
        // 200x100 into 80x80 gives ratios 250 and 125, so the width wins and the result is 80x40.
        if(iw <= maxw && ih <= maxh) {
          imgW = iw;
          imgH = ih;
        } else {
          int diffW = (iw * 100) / maxw;
          int diffH = (ih * 100) / maxh;
          if(diffW > diffH) {
            imgW = maxw;
            imgH = (imgW * ih) / iw;
          } else {
            imgH = maxh;
            imgW = (imgH * iw) / ih;
          }
          createImage = true;
        }
        labeloffs = imgW + 4;
      }
    }

    boolean found = false;
    int origScroll2 = s.scrollY;

    // Caps the number of passes, so the loop ends even if no step shrinks the content.
    int assertCount = 100;
    int lc, prevArtistLC = -2, prevTitleLC = -2, prevAlbumLC = -2, prevExtraLC = -2;
    trackNumberText.resetMaxLines();
    artistText.resetMaxLines();
    titleText.resetMaxLines();
    albumText.resetMaxLines();
    if(extraText != null) extraText.resetMaxLines();
    // The configuration can hide the album by allowing it zero lines.
    if(!AppBase.getInstance().config.getBoolean("showAlbum", true)) albumText.maxLines = 0;
    
    // lay out repeatedly, shrinking the content until it fits the target height
    while(assertCount-- > 0 && !found) {

      // Every pass restarts from the item's top, so earlier passes leave no offset.
      s.scrollY = origScroll2;

      if(!albumText.isEmpty() && albumText.maxLines != 0) {
        int albumOffset = 0;
        if(!trackNumberText.isEmpty()) {
          ((ListItem) trackNumberText).expandable = true;
          trackNumberText.handleEvent(s);
          // The album text starts 4 pixels after the first line of the track number.
          albumOffset = trackNumberText.getFirstLineWidth() + 4;
        } else {
          trackNumberText.bounds = new Bounds(0, 0, 1, 1);
          ((ListItem) trackNumberText).expandable = false;
        }

        s.scrollY = origScroll2;
        ((ListItem) albumText).expandable = true;
        albumText.layout(s, albumOffset);

        // When the album's first line is centred or right-aligned, the track number moves so it
        // stays just before that line. For example, width 100 with a 60-wide centred line shifts
        // it by 20.
        if(!albumText.isInteractive()) {
          int al = albumText.alignment;
          if(al == Graphics.HCENTER) trackNumberText.bounds.x += (albumText.bounds.width - albumText.getFirstLineWidth()) / 2;
          else if(al == Graphics.RIGHT) trackNumberText.bounds.x += albumText.bounds.width - albumText.getFirstLineWidth();
        }
      } else {
        ((ListItem) albumText).expandable = false;
        ((ListItem) trackNumberText).expandable = false;
      }

      int origScroll = s.scrollY;

      ((ListItem) titleText).expandable = !titleText.isEmpty();
      ((ListItem) artistText).expandable = !artistText.isEmpty();
      if(titleFirst) {
        if(((ListItem) titleText).expandable) titleText.layout(s, labeloffs);
        if(((ListItem) artistText).expandable) artistText.layout(s, labeloffs);
      } else {
        if(((ListItem) artistText).expandable) artistText.layout(s, labeloffs);
        if(((ListItem) titleText).expandable) titleText.layout(s, labeloffs);
      }

      // lc is the height used by title and artist. If the image is taller, those labels are
      // centred against it and the scroll jumps to the image bottom; otherwise the image is
      // centred against the labels.
      if(imageVisible) {
        lc = s.scrollY - origScroll;
        if(imgH > lc) {
          shiftDown((imgH - lc) / 2);
          imageY = origScroll;
          s.scrollY = origScroll + imgH;
        } else {
          imageY = origScroll + (lc - imgH) / 2;
        }
      }

      if(extraTextVisible) extraText.handleEvent(s);


      // Stops when there is no limit or the content fits within the target height.
      if(targetHeight == -1 || (s.scrollY - origScroll2) <= targetHeight) break;



      // The first shrink step drops the image and returns its width to the labels.
      if(imageVisible) {
        imageVisible = false;
        labeloffs = 0;
        continue;
      }

      // Takes a line from whichever of title and artist has more lines, the artist on a tie. The
      // prev counts stop a cut from repeating when it changed nothing.
      int artistLC = artistText.getLineCount();
      int titleLC = titleText.getLineCount();
      if(artistLC != prevArtistLC || titleLC != prevTitleLC) {
        if(titleLC > 1) {
          if(titleLC > artistLC) { titleText.maxLines = titleLC - 1; prevTitleLC = titleLC; continue; }
          else { artistText.maxLines = artistLC - 1; prevArtistLC = artistLC; continue; }
        } else if(artistLC > 1) {
          if(artistLC > titleLC) { artistText.maxLines = artistLC - 1; prevArtistLC = artistLC; continue; }
          else { titleText.maxLines = titleLC - 1; prevTitleLC = titleLC; continue; }
        }
      }


      // Next the album loses one line per pass, down to zero, until a cut no longer changes its
      // count.
      if(((ListItem) albumText).expandable && (lc = albumText.getLineCount()) > 0 && lc != prevAlbumLC) {
        albumText.maxLines = lc - 1;
        prevAlbumLC = lc;
        continue;
      }


      // Then the extra label loses lines but always keeps at least one.
      if(extraTextVisible && (lc = extraText.getLineCount()) > 1 && lc != prevExtraLC) {
        extraText.maxLines = lc - 1;
        prevExtraLC = lc;
        continue;
      }




      // last resort: merge title and artist into one line
      if(((ListItem) titleText).expandable && ((ListItem) artistText).expandable) {
        if(titleFirst) { titleText.setText(titleText.text + " - " + artistText.text); artistText.setText(""); }
        else { artistText.setText(artistText.text + " - " + titleText.text); titleText.setText(""); }
        continue;
      }

      // Nothing is left to shrink, so the current layout is accepted even if it is too tall.
      found = true;
    }

    int fh = s.scrollY - origScroll2;

    // Spare height is shared out. For example, 30 spare pixels move all labels down 10 and the
    // extra label 20 in total when it is shown, or all labels down 15 without it.
    if((targetHeight != -1) && shouldStretch && targetHeight > fh) {
      if(extraTextVisible) {
        int offs = (targetHeight - fh) / 3;
        shiftAll(offs);
        shiftExtra(offs);
      } else {
        shiftAll((targetHeight - fh) / 2);
      }
      fh = targetHeight;
    }


    bounds = new Bounds(s.posX, origScroll2, s.remainingWidth, fh);

    // The image is only rescaled when it was kept and exceeded its limits; otherwise the original
    // is drawn.
    if(imageVisible && createImage) scaledImage = image.scale(imgW, imgH);
      else scaledImage = image;

    // Compact layout centres the image in the remaining width.
    if(imageVisible && compactLayout) {
      imageX = (s.remainingWidth - scaledImage.getWidth()) / 2;
    } else imageX = 0;

    laidOut = true;
  }



  public final void paint(javax.microedition.lcdui.Graphics g) {
    if(!expandable || !laidOut) return;

    if(imageVisible && scaledImage != null)
      g.drawImage(scaledImage.getImage(), bounds.x + imageX, imageY, Graphics.TOP | Graphics.LEFT);

    artistText.paint(g);
    titleText.paint(g);
    albumText.paint(g);

    trackNumberText.paint(g);

    if(extraText != null) extraText.paint(g);
  }




  /**
   * Moves the title and artist labels and the image down by d. The bounds objects are changed in
   * place and assigned back.
   */
  private void shiftDown(int d) {
    Bounds b;
    if((b = artistText.bounds) != null) { b.y += d; artistText.bounds = b; }
    if((b = titleText.bounds) != null) { b.y += d; titleText.bounds = b; }
    imageY += d;
  }

  private void shiftExtra(int d) {
    Bounds b;
    if(extraText != null && (b = extraText.bounds) != null) { b.y += d; extraText.bounds = b; }
  }
  
  /**
   * Moves every label and the image by d.
   */
  private void shiftAll(int d) {
    shiftDown(d);
    Bounds b;
    if((b = albumText.bounds) != null) { b.y += d; albumText.bounds = b; }
    if((b = trackNumberText.bounds) != null) { b.y += d; trackNumberText.bounds = b; }
    shiftExtra(d);
  }

}
