/*
 * Vertical scroll bar widget. onEvent stores the text area bounds and derives the touch area and
 * page step. setRange and setPosition clamp position to 0..range-visibleSize and recompute the
 * thumb, which paint draws in one of two skin styles. Touch code tests isInTrack and isOnThumb,
 * then either pages with pageTowards or drags with startDrag, dragTo and clearDrag. With a nonzero
 * range, onEvent must come before setRange, because updateThumb reads bounds.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends Widget {
  private int range = 0;
  private int visibleSize = 0;
  private SettingsRecord scrollStyle = null;

  public int position = 0;
  private TextPosition bounds = null;
  private Rect thumbArea = null;
  private int step = 10;

  private int thumbTop = 0;
  private int thumbHeight = 0;

  /**
   * Sentinel that marks "not dragging" in dragStart.
   */
  private int NO_INDEX = -1;
  private int dragStart = NO_INDEX;
  private int thumbOffset = NO_INDEX;

  public ScrollBar() {
    super();
    scrollStyle = (SettingsRecord) SkinRegistry.getInstance().getResource("scrollbar");
    // The hit area takes its width from the skin's rows value and has a fixed height of 100.
    hitArea = new Rect(0, 0, scrollStyle.rows, 100);
    active = false;
  }

  public final int getMaxPosition() {
    return range - visibleSize;
  }

  public final void onEvent(TextPosition textRect) {
    bounds = textRect;
    // The touch area is padding wide at the right edge; the smaller of the two right-edge x values
    // is used.
    int x = textRect.right - scrollStyle.padding;
    int y = textRect.y;
    int width = scrollStyle.padding;
    int height = textRect.height;
    int altX = (textRect.x + textRect.width) - scrollStyle.padding;

    if (altX < x) {
      x = altX;
    }

    thumbArea = new Rect(x, y, width, height);
    // One page step is three lines of the medium bold font.
    step = (((Font) Platform2.getInstance().getResource("mediumBoldFont")).getHeight() * 3);
    updateThumb();
  }

  public final void setRange(int totalSize, int shown) {
    range = totalSize;
    visibleSize = shown;
    setPosition(position);
  }

  public final void paint(Graphics g) {
    if (!active || bounds == null) {
      return;
    }

    // The drawn bar is rows wide and sits columns in from the right edge.
    int x = bounds.right - scrollStyle.rows - scrollStyle.columns;
    int y = bounds.y;
    int width = scrollStyle.rows;
    int height = bounds.height;
    int altX = (bounds.x + bounds.width) - scrollStyle.rows - scrollStyle.columns;

    if (altX < x) {
      x = altX;
    }

    // The skin's visible flag chooses a rounded outline and thumb; otherwise a white square track
    // with a square thumb is drawn.
    if (scrollStyle.visible) {
      int arc = width;
      g.setColor(scrollStyle.colorOne);
      g.drawRoundRect(x, y, width, height - 1, arc, arc);
      width += 1;

      g.setColor(scrollStyle.colorTwo);
      g.fillRoundRect(x, thumbTop, width, thumbHeight, arc, arc);
    } else {
      g.setColor(0xffffff);
      g.fillRect(x + 1, y + 1, width - 2, height - 2);

      g.setColor(scrollStyle.colorOne);
      g.drawRect(x, y, width - 1, height - 1);
      x += 1;
      width -= 2;

      g.setColor(scrollStyle.colorTwo);
      g.fillRect(x, thumbTop, width, thumbHeight);
    }
  }

  private void updateThumb() {
    if (range == 0) {
      thumbTop = 0;
      thumbHeight = 0;
      return;
    }

    // Positions are scaled to per-mille of range. For example, with range 1000, visibleSize 250,
    // position 300 and bounds y 0, height 200: top is 300 and bottom is 750, so thumbTop is 61,
    // thumbHeight is 200-1-151 = 48, and the thumb's height does not depend on position.
    int top = 1000 * position / range;
    int bottom = 1000 * (range - visibleSize) / range;

    thumbTop = bounds.y + bounds.height * top / 1000 + 1;
    int altThumbBottom = bounds.y + (bounds.height * bottom / 1000) + 1;
    thumbHeight = bounds.y + bounds.height - 1 - altThumbBottom;
  }

  public final boolean isInTrack(int x, int y) {
    if (!active || bounds == null) {
      return false;
    }

    return thumbArea.contains(x, y);
  }

  public final boolean isOnThumb(int x, int y) {
    if (isInTrack(x, y)) {
      if (y >= thumbTop && y < (thumbTop + thumbHeight)) {
        return true;
      }
    }

    return false;
  }

  public final void pageTowards(int y) {
    // Pages one step toward y, judged against the thumb's middle.
    if (y < (thumbTop + (thumbHeight / 2))) {
      setPosition(position - step);
    } else {
      setPosition(position + step);
    }
  }

  public final void clearDrag() {
    dragStart = NO_INDEX;
  }

  public final void startDrag(int y) {
    dragStart = y - bounds.y;
    thumbOffset = thumbTop - bounds.y;
  }

  public final boolean isDragging() {
    return dragStart != NO_INDEX;
  }

  public final void setPosition(int index) {
    // When visibleSize is at least range, the upper bound is zero or less, so position becomes 0.
    position = Math.max(Math.min(index, range - visibleSize), 0);
    updateThumb();
  }

  public final boolean dragTo(int y) {
    int originalPos = position;
    // diff is the thumb's new top offset from the track top. For example, with height 200 and
    // thumbHeight 48, track is 150; diff 75 with range-visibleSize 750 gives position 375.
    int diff = y - bounds.y - dragStart + thumbOffset;
    int track = bounds.height - 2 - thumbHeight;
    if (track <= 0) {
      return false;
    }
    setPosition(diff * (range - visibleSize) / track);

    // Returns true only when the position actually changed.
    return (originalPos != position);
  }
}
