/*
 * Shows a vertically scrolling list of ListItem rows on an MIDP Canvas. It adds a title banner, a
 * soft-key command bar, a scroll bar and an optional animated indicator. relayout stacks the items
 * through a shared ScrollState cursor and decides whether the list can scroll. Key presses, key
 * repeats and pointer events move the highlight by item type, or step the scroll offset by 20
 * pixels when no item can take focus. Optional side items are laid out beside the main items and
 * mirror their highlight. Two background threads exist: Animator advances the indicator, and
 * BannerTimer scrolls overflowing banner text and ticks the focused item every 500 ms. initialize
 * must run before painting, layout or command handling.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemScreen extends Canvas implements Paintable {
  /**
   * Rows in display order; each row's type field is the id used for selection, so getIndex,
   * selectItem and the focus finders all work in types rather than array positions.
   */
  public ListItem[]        items                = new ListItem[0];
  /**
   * Side rows such as radio buttons. relayout pairs them with items by array position, but
   * syncExtraItems indexes them by the partner item's type.
   */
  public ListItem[]        extraItems           = null;
  /**
   * Set by setExtraItems to the widest side row plus 4 pixels. relayout shifts the layout cursor
   * by this amount and moves each side row left by the same amount; 0 means no side column.
   */
  private int              contentHeight        = 0;
  /**
   * Cached canvas size, created lazily by getViewport and replaced by sizeChanged.
   */
  private Size             viewport             = null;
  /**
   * Cached layout cursor; setting it to null makes the next getLayout rebuild it from the current
   * frame and theme.
   */
  private ScrollState      layout               = null;
  /**
   * Animated indicator drawn near the bottom of the screen; Animator sets it when it starts and
   * clears it when it stops.
   */
  private ScrollingBanner  scrollIndicator      = null;
  private Animator         animator             = null;
  public ImagePanel        frame                = null;
  private CommandDispatcher         commandRouter        = null;
  /**
   * Counter used as the priority of each non-back label command, so commands added later get
   * larger priority numbers.
   */
  private int              nextCommandId        = 1;
  public boolean           inputEnabled         = true;
  /**
   * Holds the scroll offset, the scrollable range, the expandable flag and the scroll-bar drag
   * state.
   */
  private ScrollState2     scroll               = new ScrollState2();
  public TrackHeader       theme                = null;
  public ScrollingLabel    banner               = null;
  private SoftKeyBar       commandBar           = null;
  public String            title                = null;  
  /**
   * When true, up/down presses move focus immediately and a tap fires the item on press; when
   * false, focus moves on key release and a tap fires on pointer release.
   */
  public boolean           focusNavigation      = true;  
  private boolean          repeatEnabled        = true;
  /**
   * Set by keyRepeated and cleared after each release, so release handlers can skip a move that
   * repeats already made.
   */
  public boolean           keyRepeating = false;
  public boolean           indicatorVisible = true;

  /**
   * Drops the cached layout as well as all rows, so the next getLayout or relayout rebuilds it for
   * the new content.
   */
  public final void reset() {
    items = new ListItem[0];
    extraItems = null;
    scroll.setOffset(0);
    contentHeight = 0;
    layout = null;
  }
  /**
   * Grows the array by one and copies it on every call, so adding n rows costs O(n²) copies; a
   * null items array makes the call a no-op.
   */
  public final void addItem(ListItem listitem) {
    if(items == null)
      return;
    ListItem alistitem[] = new ListItem[items.length + 1];
    int i;
    for(i = 0; i < items.length; i++)
      alistitem[i] = items[i];
    alistitem[i] = listitem;
    items = alistitem;
  }
  /**
   * Returns the highlighted row's type, not its position, or -3 when no row is highlighted.
   */
  public final int getIndex() {
    ListItem listitem;
    listitem = getSelectedItem();
    if(listitem == null) return -3;
    return listitem.type;
  }
  /**
   * Finds the first highlighted row in array order; if several rows are highlighted, later ones
   * are ignored.
   */
  public final ListItem getSelectedItem() {
    if(items == null) return null;
    for(int i = 0; i < items.length; i++)
      if((items[i]).highlighted) return items[i];
    return null;
  }
  /**
   * Applies the flag to the main rows and then to the side rows; if items is null, it returns
   * before touching the side rows or repainting.
   */
  public void setInputEnabled(boolean flag) {
    inputEnabled = flag;
    if(items == null)
      return;
    for(int i = 0; i < items.length; i++)
      (items[i]).setActive(flag);
    if(extraItems != null)
      for(int i = 0; i < extraItems.length; i++) 
        extraItems[i].setActive(flag);
    requestRepaint();
  }

  // -3 means there is no item to move to
  private int findIndexBackward(boolean flag) {
    // With no row highlighted, the finder returns the last selectable row's type. Otherwise it
    // scans from the end, sets flag2 once it passes the highlighted row, and takes the next
    // selectable row above it.
    ListItem listitem;

    if(items == null) return -1;
    listitem = getSelectedItem();
    if(listitem == null) {
      for(int i = items.length - 1; i >= 0; i--)
        if((items[i]).selectable) return items[i].type;
      return -3;
    }
    int newIndex;
    int i = newIndex = listitem.type;
    boolean flag2 = false;
    for(int j = items.length - 1; j >= 0; j--)
      if(items[j] == listitem) flag2 = true;
      else if(flag2 && (items[j]).selectable) {
        i = items[j].type;
        break;
      }

    // No earlier row exists. If the list is scrolled down, it returns -3 so the caller scrolls up
    // first. It wraps to the last selectable row only when flag is set and the list cannot scroll.
    if(newIndex == i) {
        if(scroll.offset != 0) return -3;
        if(!scroll.expandable && flag) {
            for(int k = items.length - 1; k >= 0; k--)
              if((items[k]).selectable) return items[k].type;
            return i;
        }
        else
            return -3;
    }
    return i;
  }

  /**
   * Works like the backward finder in the other direction: with nothing highlighted it returns the
   * first selectable row's type, otherwise the type of the next selectable row after the
   * highlighted one; -1 means there are no rows.
   */
  public final int findIndexForward(boolean flag) {
    if(items == null) return -1;
    ListItem listitem = getSelectedItem();
    if(listitem == null) {
      for(int i = 0; i < items.length; i++)
        if((items[i]).selectable) return items[i].type;
      return -3;
    }
    int newIndex;
    int i = newIndex = listitem.type;
    boolean flag2 = false;
    for(int j = 0; j < items.length; j++)
      if(items[j] == listitem) flag2 = true;
      else if(flag2 && (items[j]).selectable) {
        i = items[j].type;
        break;
      }

    // Only the run of non-selectable rows at the end of the list is checked. The finder wraps to
    // the first selectable row only when flag is set and the list does not scroll.
    if(newIndex == i) {
        // text below the last selectable item still has to be scrolled into view
        for(int k = items.length - 1; k >= 0 && !(items[k]).selectable; k--)
          if(((items[k] instanceof TextLabel) || (items[k] instanceof TextLabel2)) && (isItemBelowView(items[k]))) return -3;

        if((scroll.expandable) || (!flag))
          return -3;
        for(int l = 0; l < items.length; l++)
          if((items[l]).selectable) return items[l].type;
        return i;
    }
    return i;
  }
  public final Size getViewport() {
    // Built from the canvas size on first use, so callers get the same Size object until
    // sizeChanged replaces it.
    if(viewport == null) viewport = new Size(getWidth(), getHeight());
    return viewport;
  }
  public void sizeChanged(int i, int j)  {
    // The frame is resized before relayout, because relayout and getLayout read the frame's offset
    // and preferred size.
    viewport = new Size(i, j);
    if(frame != null) frame.setSize(getViewport());
    relayout();
    super.sizeChanged(i, j);
  }
  
  public final void showBanner(String s)  {
    // A text that does not fit starts or resumes the BannerTimer, which scrolls the banner; a text
    // that fits lets the timer stop once no row has focus.
    if(banner == null) banner = new ScrollingLabel(theme);
    banner.setText(s);
    setBusyIndicator(banner.isTextOverflowing());
  }
  public final void setBannerImages(Image image, Image image1, int i, int j)  {
    if(banner != null)
      banner.setIcons(image, image1, i, j);
  }
  public final String getBannerText()  {
    // Requires a banner, which initialize or showBanner creates.
    return banner.text;
  }
  public final void selectItem(int i, boolean flag) {
    selectItemScrolling(i, flag, true);
  }
  /**
   * flag asks for a repaint and flag1 for scrolling the row into view. Both apply only when a
   * selectable row with type i exists. A call for the type that is already highlighted returns at
   * once.
   */
  public final void selectItemScrolling(int i, boolean flag, boolean flag1) {
    if(items == null)
      return;
    ListItem listitem = getSelectedItem();
    if(listitem != null && listitem.type == i)
      return;
    ListItem listitem1 = null;
    // Every selectable row with type i is highlighted and all others are cleared, so a type with
    // no selectable row, such as -3, leaves nothing highlighted.
    for(int j = 0; j < items.length; j++)
      if(items[j].type == i && (items[j]).selectable) {
        (items[j]).setHighlighted(true);
        listitem1 = items[j];
      }
      else {
        (items[j]).setHighlighted(false);
      }
    syncExtraItems();
    setFocusIndicator(listitem1);
    if(listitem1 != null) {
      if(flag1)
        scrollToItem(listitem1);
      if(flag)
        requestRepaint();
    }
  }
  public void setExtraItemSelected(int i, boolean flag)  {
    extraItems[i].setHighlighted(flag);      
  }
  /**
   * Mirrors each row's highlight onto extraItems[type]; for example, a highlighted row with type 2
   * highlights extraItems[2]. Types outside the array are skipped, and any exception from a side
   * row is ignored.
   */
  private void syncExtraItems()  {
    if((extraItems != null) && items.length > 0)
      try {
        for(int i = 0; i < items.length; i++) {
          int j = items[i].type;
          if(j >= 0 && j < extraItems.length)
            setExtraItemSelected(j, (items[i]).highlighted);
        }
      } catch(Exception exception) { }
  }
  /**
   * Turning the animation on twice keeps the running Animator. Turning it off repaints so that the
   * indicator disappears from the screen.
   */
  public final void setAnimating(boolean foo) {
    if(foo) {
      if(animator == null) {
        animator = new Animator();
        animator.start();
      }
    } else
      if(animator != null) {
        animator.stop();
        animator = null;
        requestRepaint();
      }
  }

  /**
   * Runs on its own thread and advances scrollIndicator one frame per delay milliseconds until
   * stop is called or the indicator is cleared.
   */
  private class Animator implements Runnable {
    public long delay = 100L;
    private boolean stopped = false;

    /**
     * The indicator, its position and its frame delay come from the "animation.gprs" spec in
     * PageFactory; the thread starts only after scrollIndicator is set, because run exits when it
     * is null.
     */
    public final void start() {
      AnimationSpec animationspec = (AnimationSpec)PageFactory.getInstance().getItem("animation.gprs");
      scrollIndicator = ScrollingBanner.create(animationspec, getContentX(), getAvailableHeight()); 
      scrollIndicator.setActive(true);
      delay = animationspec.delay;
      (new Thread(this)).start();
    }

    /**
     * Takes the same lock as the frame step in run, so once stop returns, no further frame is
     * advanced.
     */
    public final synchronized void stop() {
      stopped = true;
      scrollIndicator = null;
    }
    /**
     * The frame is advanced under the lock, but the synchronous repaint and the sleep happen
     * outside it, so stop is never blocked by painting.
     */
    public final void run()  {
      do  {
        synchronized(this) {
          if(stopped) return;
          if(scrollIndicator == null) return;
          stepAnimation();
        }
        repaintNow();
        try {
          Thread.sleep(delay);
        } catch(Exception exception) { }
      } while(true);
    }
  }

  /**
   * The listener cannot be replaced. The call only logs an error code, and the CommandDispatcher
   * installed by initialize stays in charge.
   */
  public final void setCommandListener(CommandListener commandlistener) {
    AppBase.logError(45000);
  }
 
  public final void setActionHandler(ResultHandler r) {
    // Needs commandRouter, which initialize creates.
    commandRouter.handler = r;
  }
  public final void setExtraItems(ListItem alistitem[]) {
    // An empty array clears contentHeight but keeps the side rows set earlier.
    if(alistitem.length == 0) {
      contentHeight = 0;
      return;
    }
    // Each side row is laid out once against a fresh layout cursor to measure its width. Null
    // entries are skipped. For example, widths 12 and 16 give a contentHeight of 20.
    extraItems = alistitem;
    int i = 0;
    ScrollState scrollstate = getLayout();
    for(int j = 0; j < extraItems.length; j++)
      if(extraItems[j] != null) {
        (extraItems[j]).handleEvent(scrollstate);
        i = Math.max(i, (extraItems[j]).bounds.width);
      }

    contentHeight = i + 4;
  }  
  public int getTopInset() {
    return theme.chunkCount;
  }
  /**
   * Nothing is drawn until rows and a theme exist, and nothing is drawn while UiManager is
   * painting a screen transition instead.
   */
  public void paint(Graphics g) {
    if(items == null) return;
    if(g == null)return;
    if(theme == null) return;
    if(UiManager.getInstance().paintTransition(this, g)) return;

    Point point = frame.getImageOffset();
    frame.paint(g);      
    Size size = getViewport();
    if(banner != null)
      banner.paint(g);
   
    // The clip covers the area below the top inset down to the bottom padding; because 2 is added
    // back, the default padding of 2 lets the clip reach the viewport bottom. For example, height
    // 320 with an inset of 30 and a frame posY of 0 gives clipY 30 and clipH 290.
    int clipY = getTopInset() + point.posY;
    int clipH = size.height - (clipY + getBottomPadding()-2);
    g.setClip(0, clipY, size.width, clipH);
    int scrollOff = scroll.offset;
    // Rows are drawn in content coordinates, so shifting by the scroll offset scrolls them. The
    // overlap test uses the same shifted top, so only visible rows are painted; rows without
    // bounds are always painted.
    g.translate(0, -scrollOff);

    // top of the visible area in content coordinates
    clipY+=scrollOff;

    // A NullPointerException from any row stops drawing the rest of the main rows, but the side
    // rows and overlays are still drawn.
    try {
      for(int i = 0; i < items.length; i++) {
        ListItem li;
        if((li = items[i]) != null)
          if(((li.bounds == null) || li.bounds.overlapsY(clipY, clipH)))
            li.paint(g);
      }

    }
    catch(NullPointerException nullpointerexception)  { }

    if(extraItems != null)
      for(int j = 0; j < extraItems.length; j++) {
        ListItem li;
        if((li = extraItems[j]) != null)
          if(((li.bounds == null) || li.bounds.overlapsY(clipY, clipH)))
            li.paint(g);
      }

    // The translation is undone before the command bar, scroll bar and indicator are drawn,
    // because these stay fixed on screen.
    g.translate(0, scrollOff);

    if(commandBar != null)
      commandBar.paint(g);
    scroll.paint(g);

    // The field is read once into a local, because the Animator thread may clear it between the
    // test and the paint.
    ScrollingBanner indicator = scrollIndicator;
    if(indicator != null && indicatorVisible) {
      indicator.setPosition(getContentX(), getAvailableHeight());
      indicator.paint(g);
    }
  }
  /**
   * Each part is created only on the first call, so a later call only swaps the theme.
   * super.setCommandListener is used because this class's override only logs an error.
   */
  public final void initialize(TrackHeader trackheader, ResultHandler r) {
    if(frame == null)
      frame = new ImagePanel(trackheader.label, trackheader.format, getViewport());
    theme = trackheader;
    if(commandRouter == null) {
      commandRouter = new CommandDispatcher(r);
      super.setCommandListener(commandRouter);
    }
    if(banner == null)
      banner = new ScrollingLabel(theme);
    if(commandBar == null)
      commandBar = UiManager.getInstance().createSoftKeyBar();
    // A soft-key bar draws its own commands, so the canvas switches to full screen only when
    // UiManager supplies one.
    if(commandBar != null)
      setFullScreenMode(true);
  }
  /**
   * Scrolls the smallest amount that makes the row visible. For example, a row with top 50 and a
   * content top of 30 at offset 40 would show at 10, so the offset becomes 20. A row bottom of 400
   * with a visible height of 300 at offset 0 gives an offset of 100.
   */
  public final void scrollToItem(ListItem listitem) {
    if(listitem == null)
      return;
    Bounds bounds = listitem.bounds;
    if(bounds == null)
      return;
    int top;
    int bottom = (top = bounds.y) + bounds.height;
    int topOfContent = getTopInset()+frame.getImageOffset().posY;
    int visibleHeight = getVisibleHeight();
    
    if(top - scroll.offset < topOfContent)
      scroll.setOffset(Math.max(0, -(topOfContent - top)));
    else
    if(bottom - scroll.offset > visibleHeight)
      scroll.setOffset(bottom - visibleHeight);
  }
  public final void addCommand(Command command) {
  }
  /**
   * A leading "<B>" marker is stripped from the label. When flag is set, the command gets type 2
   * (Command.BACK in MIDP) and priority 0; otherwise Command2 supplies the command type and the
   * counter supplies the priority.
   */
  public final void addLabelCommand(Object obj, boolean flag) {
    String s;
    s = Command2.shortLabelOf(obj);
    if(s.startsWith("<B>"))
      s = s.substring(3, s.length());
    Command command;
    if(flag)
      command = new Command(s, 2, 0);
    else
      command = new Command(s, Command2.priorityOf(obj), nextCommandId++);
    // The router maps the Command back to obj, so a command action can be resolved whether the
    // command sits on the soft-key bar or among the native commands.
    commandRouter.bind(command, obj);
    if(commandBar != null) {
      commandBar.addCommand(command);
      repaint();
      return;
    }
    super.addCommand(command);
  }
  /**
   * With a soft-key bar, every binding is released and the bar is emptied; without one, only this
   * screen's bindings are released.
   */
  public final void resetCommands() {
    if(commandBar != null) {
      if(commandRouter != null)
        commandRouter.unbind(null);
      commandBar.clearCommands();
      repaint();
      return;
    }
    if(commandRouter != null) {
      commandRouter.unbind(this);
    }    
  }
  /**
   * The cursor starts at the frame offset plus the theme's left margin and the top inset. Its
   * width excludes both theme margins, and its height excludes the insets and the soft-key bar.
   * For example, posX 0, offsetBase 4, offsetLimit 6 and width 240 give originX 4 and contentWidth
   * 230.
   */
  public final ScrollState getLayout() {
    if(layout == null) {
      Point point = frame.getImageOffset();
      Size size = frame.getPreferredSize();
      int originX = point.posX + theme.offsetBase;
      int scrollY = point.posY + getTopInset();
      int contentWidth = size.width - (theme.offsetBase + theme.offsetLimit);
      int bannerHeight = 0;
      if(commandBar != null)
        bannerHeight = commandBar.getFontHeight();
      int height = size.height - (getTopInset() + getBottomPadding()) - bannerHeight;
      layout = new ScrollState(originX, scrollY, contentWidth, height, size, point, getViewport(), bannerHeight);
    }
    // Every caller gets the vertical cursor rewound to the top, even when the cached layout is
    // reused.
    layout.scrollY = layout.posY;
    return layout;
  }
  public final void requestRepaint() {
    repaint();
  }
  /**
   * serviceRepaints makes the paint happen before the call returns, which the animation and tap
   * feedback rely on.
   */
  public void repaintNow() {
    requestRepaint();
    serviceRepaints();
  }
  // returns true if the scroll offset actually changed
  private boolean scrollStep(boolean flag) {
    // flag true moves up by decreasing the offset. Nothing changes unless the list is taller than
    // the visible area.
    if(scroll.expandable) {
      int i = scroll.offset;
      if(flag)
        scroll.setOffset(scroll.offset - 20);
      else
        scroll.setOffset(scroll.offset + 20);
      return scroll.offset != i;
    }
    return false;
  }
  public final int getScrollOffset() {
    return scroll.offset;
  }
  public final void setScrollOffset(int i) {
    scroll.setOffset(i);
  }
  /**
   * A zero-width viewport means the canvas is not sized yet, so the layout is skipped. The layout
   * is rebuilt first, because the frame may have changed.
   */
  public void relayout() {
    if(items == null) return;
    if(getViewport().width == 0) return;
    layout = null;
    ScrollState scrollstate = getLayout();

    Point point = frame.getImageOffset();
    int j = point.posX;
    int k = frame.getPreferredSize().width;
    banner.setBounds(point.posX, point.posY, k);
    boolean busy = banner.isTextOverflowing();
    setBusyIndicator(busy);

    // Moves the whole layout by the side-column width before any row is placed.
    if(contentHeight != 0 && extraItems != null)
      scrollstate.slideBy(contentHeight);

    if(commandBar != null)
      commandBar.handleEvent(scrollstate);
    scroll.handleEvent(scrollstate);
    int l = 0;
    // The medium plain font's line height is the reference used to centre image side rows on their
    // partner row.
    Font font = UiManager.getFont("mediumPlainFont");      
    for(int i1 = 0; i1 < items.length; i1++) {
      int i2 = scrollstate.scrollY;
      (items[i1]).handleEvent(scrollstate);
      if(items[i1] instanceof TextLabel2)
        ((TextLabel2)items[i1]).setClip(j, k);     

      // The side row at the same position is laid out right after its main row. Its index advances
      // whenever it is in range, even for a null entry, so the pairing stays positional.
      if(extraItems != null && l < extraItems.length && extraItems[l++] != null) {
        ListItem listitem = extraItems[l - 1];
        int j2 = scrollstate.scrollY;
        listitem.handleEvent(scrollstate);
        // k2 is the height the main row used and l2 the height the side row used; both are
        // measured from the shared cursor.
        int k2 = j2 - i2;
        int l2 = scrollstate.scrollY - j2;
        Bounds bounds = listitem.bounds;
        // The side row is moved back left by the side-column width, so it sits in the column that
        // the earlier shift reserved.
        bounds.x -= contentHeight;
        int m2;
        if(listitem instanceof ImageSprite2) {
          m2 = ((ImageSprite2)listitem).getHeight();
          if(listitem instanceof RadioButton)
            m2 = font.getHeight();
          // Centres the image on the font line. For example, a font height of 16 and an image
          // height of 12 give partner top + 2 + 1 = partner top + 3. A taller side row pushes its
          // main row down by half the difference.
          bounds.y = (items[i1]).bounds.y + (font.getHeight() - m2) / 2 + 1;
          if(m2 > l2)
            l2 = m2;
          if(l2 > k2) {
            Bounds bounds2 = (items[i1]).bounds;
            bounds2.y += (l2 - k2) / 2;
            (items[i1]).bounds = bounds2;
          }
        } else
          bounds.y = (items[i1]).bounds.y;
        // The cursor continues below whichever of the pair is taller. For example, with a row
        // start of 100, a main row ending at 116 and a side height of 20, the next row starts at
        // 120.
        scrollstate.scrollY = Math.max(j2, i2 + l2);
        listitem.bounds = bounds;
      }
    }

    // The list scrolls only if the last row's bottom passes the visible height; the range is then
    // set from that bottom and the visible height, and otherwise collapsed to zero. This needs the
    // last row to have bounds after layout.
    if(items.length > 0) {
      ListItem listitem1 = items[items.length - 1];
      int l1 = listitem1.bounds.y + listitem1.bounds.height;
      int j1 = getVisibleHeight();
      if(l1 <= j1) {
        scroll.expandable = false;
        scroll.setRange(0, 0);
      } else {
        scroll.expandable = true;
        scroll.setRange(l1, j1);
      }
    }
    setFocusIndicator(getSelectedItem());
  }
  /**
   * Brings the highlighted row back into view and re-runs sizeChanged if the canvas size no longer
   * matches the frame. It then restarts the banner and focus ticking that hideNotify stopped.
   */
  public void showNotify() {
    super.showNotify();
    ListItem listitem = getSelectedItem();
    if(listitem != null)
      scrollToItem(listitem);
    if(frame != null) {
      Size size = frame.size;
      if(size.width != getWidth() || size.height != getHeight())
        sizeChanged(getWidth(), getHeight());
    }
    if(banner != null) {
      boolean flag = banner.isTextOverflowing();
      setBusyIndicator(flag);
    }    
    setFocusIndicator(listitem);
  }
  /**
   * The height left for rows: the frame's preferred height minus the soft-key bar and the bottom
   * padding.
   */
  public final int getVisibleHeight() {
    int i = 0;
    if(commandBar != null)
      i = commandBar.getFontHeight();
    return frame.getPreferredSize().height - i - getBottomPadding();
  }
  private int getContentX()  {
    return Math.max(0, frame.getImageOffset().posX);
  }
  private int getAvailableHeight()  {
    Size size = getViewport();
    int i = size.height;
    if(commandBar != null)
      i -= commandBar.getFontHeight();
    return i;
  }
  /**
   * Converts the screen y into content coordinates. For example, a frame posY of 10, an offset of
   * 40 and a tap at 100 give a content y of 130. Returns the first selectable row spanning that y,
   * or null if x lies outside the content columns. The layout must already exist.
   */
  public final ListItem getItemAt(int i, int realy) {
    int realtop = frame.getImageOffset().posY - scroll.offset;  
    int j = realy - realtop;

    if(i < layout.originX || i >= layout.originX + layout.contentWidth)
      return null;
    ListItem listitem = null;
    for(int k = 0; k < items.length; k++)
      if((items[k]).selectable && (items[k]).bounds.containsY(j)) {
        listitem = items[k];
        break;
      }

    return listitem;
  }
  public void pointerDragged(int x, int y) 
  {
    // Pointer handling runs only while PlatformFlags.isAlwaysTrue is set; a drag only has an
    // effect while a scroll-thumb drag started by pointerPressed is in progress.
    if(PlatformFlags.isAlwaysTrue) {
    if(!inputEnabled)
      return;
    if(scroll.isDragging()) {
      if(scroll.dragTo(y))
        requestRepaint();
      return;
    }
    }
  }
  /**
   * The soft-key bar runs a command on release, and a thumb drag ends on release. In key-focus-off
   * mode, releasing over the already highlighted row fires it.
   */
  public void pointerReleased(int x, int y)  {
    if(PlatformFlags.isAlwaysTrue) {
    if(!inputEnabled) return;
    if(commandBar != null && handleCommandPointer(x, y, false))
      return;
    if(scroll.isDragging()) {
      scroll.resetDrag();
      return;
    }
    ListItem listitem;
    if(!focusNavigation && (listitem = getItemAt(x, y)) != null)
      for(int i = 0; i < items.length; i++)
        if((items[i]).highlighted && items[i] == listitem) {
          onFireReleased();
          return;
        }

    }  
  }
  /**
   * Checks targets in priority order: the soft-key bar first, then the scroll bar, then a row. A
   * press on the thumb starts a drag, and a press elsewhere on the track pages toward the touch
   * point.
   */
  public void pointerPressed(int x, int y) {
    if(PlatformFlags.isAlwaysTrue) {
    if(!inputEnabled)
      return;
    if(commandBar != null && handleCommandPointer(x, y, true))
      return;
    if(scroll.isOnTrack(x, y)) {
      if(scroll.isOnThumb(x, y))
        scroll.startDrag(y);
      else {
        scroll.resetDrag();
        scroll.scrollTowards(y);
        requestRepaint();
      }
      return;
    }
    scroll.resetDrag();
    ListItem listitem;
    // The tapped row becomes the only highlighted row, and the screen repaints at once before the
    // row fires in focus-navigation mode.
    if((listitem = getItemAt(x, y)) != null) {
      for(int i = 0; i < items.length; i++) {
        boolean flag = items[i] == listitem;
        items[i].setHighlighted(flag);
        if(flag)
          setFocusIndicator(items[i]);
      }

      syncExtraItems();
      repaintNow();
      if(focusNavigation)
        onFirePressed();
    }

    }    
  }
  /**
   * Takes effect from the next frame of the running Animator; without an animator the value is
   * discarded.
   */
  public final void setAnimationDelay(long l) {
    if(animator != null)
      animator.delay = l;
  }
  /**
   * Key codes without a game action map to 0, which no key switch handles, so such keys are
   * ignored.
   */
  public static int safeGameAction(Canvas canvas, int i) {
    try {
      return canvas.getGameAction(i);
    } catch(IllegalArgumentException illegalargumentexception) {
      return 0;
    }
  }
  private boolean handleCommandKey(int i, boolean flag) {
    return dispatchCommand(commandBar.commandForKey(i, flag), flag);
  }
  private boolean handleCommandPointer(int x, int y, boolean pressed) {
    return dispatchCommand(commandBar.commandAtPoint(x, y, pressed), pressed);
  }
  /**
   * A press only highlights the soft key and repaints; the command runs on release. A release that
   * hits no command clears the bar's pressed state and still returns false.
   */
  private boolean dispatchCommand(Command command, boolean pressed) {
    if(command != null) {
      if(!pressed)
        commandRouter.commandAction(command, this);
      repaint();
      return true;
    } else {
      if(!pressed) {
        commandBar.clearPressed();
        repaint();
      }
      return false;
    }
  }
  /**
   * The soft-key bar gets the key first. The game action values are the MIDP constants UP 1, LEFT
   * 2, RIGHT 5, DOWN 6 and FIRE 8.
   */
  public void keyPressed(int i) {
    if(!inputEnabled)
      return;
    if(commandBar != null && handleCommandKey(i, true))
      return;
    keyRepeating = false;
    switch(safeGameAction(this, i)) {
    case 2: // '\002'
      onLeftPressed();
      break;
    case 1: // '\001'
      onUpPressed();
      break;
    case 6: // '\006'
      onDownPressed();
      break;
    case 5: // '\005'
      onRightPressed();
      break;
    case 8: // '\b'
      onFirePressed();
      break;
    }
  }
  public void onRightPressed() {
  }
  public void onLeftPressed() {
  }

  public void onFirePressed() {
  }
  /**
   * In focus-navigation mode focus moves on press; the release handlers cover the other mode.
   */
  public void onDownPressed() {
    if(!inputEnabled)
      return;
    if(focusNavigation)
      moveFocus(true, false);
  }

  public void onUpPressed() {
    if(!inputEnabled)
      return;
    if(focusNavigation)
      moveFocus(false, false);
  }
  /**
   * Only up and down repeat, and they move focus with the repeat flag, so holding a key never
   * wraps around the list.
   */
  public void keyRepeated(int i) {
    if(!inputEnabled)
      return;
    keyRepeating = true;
    switch(safeGameAction(this, i)) {
    case 6: // '\006'
      onDownRepeated();
      break;
    case 1: // '\001'
      onUpRepeated();
      break;
    case 5: // '\005'
    case 2: // '\002'
      break;
    }
  }
  public void onDownRepeated() {
    if(!inputEnabled)
      return;
    if(repeatEnabled)
      moveFocus(true, true);
  }
  public void onUpRepeated()  {
    if(!inputEnabled)
      return;
    if(repeatEnabled)
      moveFocus(false, true);
  }
  public void keyReleased(int i)  {
    if(!inputEnabled)
      return;
    if(commandBar != null && handleCommandKey(i, false))
      return;
    switch(safeGameAction(this, i)) {
    case 2: // '\002'
      onLeftReleased();
      break;
    case 1: // '\001'
      onUpReleased();
      break;
    case 6: // '\006'
      onDownReleased();
      break;
    case 5: // '\005'
      onRightReleased();
      break;
    case 8: // '\b'
      onFireReleased();
      break;
    }
    // Cleared after dispatch, so the release handlers can still see whether repeats already moved
    // focus.
    keyRepeating = false;
  }
  public void onRightReleased()  {
  }
  public void onLeftReleased()  {
  }
  public void onFireReleased()  {
  }
  /**
   * Moves on release only when not in focus-navigation mode and no repeat has already moved focus
   * during this press.
   */
  public void onDownReleased()  {
    if(!inputEnabled)
      return;
    if(!focusNavigation && !keyRepeating)
      moveFocus(true, false);
  }
  public void onUpReleased()  {
    if(!inputEnabled)
      return;
    if(!focusNavigation && !keyRepeating)
      moveFocus(false, false);
  }
  public final String getStatus()  {
    return title;
  }
  public final boolean isActive()  {
    return false;
  }
  /**
   * Called only from the Animator while it holds its lock and after it has checked that the
   * indicator is present.
   */
  public void stepAnimation()  {
    scrollIndicator.advance();
  }
  /**
   * Compares the row's bottom, shifted by the scroll offset, with the visible height.
   */
  private boolean isItemBelowView(ListItem listitem)  {
    int i = getVisibleHeight();
    if(listitem.bounds.y + listitem.bounds.height - scroll.offset > i)
      return true;
    return false;
  }
  private BannerTimer bannerTimer;
  // flag: move down, flag1: triggered by key repeat
  private void moveFocus(boolean flag, boolean flag1) {
    // The finders are called with wrap disabled, so -3 means there is no further row in that
    // direction; the wrap happens below instead.
    int i = flag ? findIndexForward(false) : findIndexBackward(false);

    // In a scrolling list, focus may not jump to a row far off screen. A target more than 20
    // pixels beyond the visible edge is refused, so the list scrolls one step toward it instead.
    if(i != -3 && scroll.expandable) {
      ListItem listitem = null;
      for(int j = 0; j < items.length; j++)
        if((items[j]).type != i) continue;
        else {
          listitem = items[j];
          break;
        }

      if(listitem != null) {
        Bounds bounds = listitem.bounds;
        int k = scroll.offset;
        boolean flag2 = false;
        if(flag) 
        {
          // At the scroll end with the target already highlighted or with nothing highlighted,
          // flag2 marks that the edge is reached, so control falls through to the wrap below
          // instead of stepping.
          if(k == scroll.maxScroll() && (listitem.highlighted || getIndex() == -3)) {
            i = -3;
            flag2 = true;
          }
          else
            if(bounds.y > (getTopInset() + frame.getImageOffset().posY) + k + getVisibleHeight()+20)
              i = -3;
        }
        else
        {
          if (k==0 && (listitem.highlighted || getIndex() == -3))
          {
            i = -3;
            flag2 = true;
          }
          else
          if(bounds.y + bounds.height < (getTopInset() + frame.getImageOffset().posY) + k-20)
              i = -3;
        }

        // The target is out of reach but the edge is not reached yet, so the list takes one
        // 20-pixel step toward it and focus stays where it is.
        if(i == -3 && !flag2) {
          scrollStep(!flag);
          requestRepaint();
          return;
        }
      }
    }
    // With no target, a scroll step is tried first. Only when the offset cannot move and the move
    // is not a key repeat does focus wrap to the other end.
    if(i == -3) {
      if(scrollStep(!flag)) {
        requestRepaint();
        return;
      }
      if(flag1) {
        return;
      }
      // Moving up past the top jumps to the bottom and focuses the last selectable row. If that
      // row ends above the visible top, passing -3 leaves no row highlighted.
      if(!flag) {
        scroll.setOffset(scroll.maxScroll());
        ListItem listitem2 = null;
        for(int k1 = items.length - 1; k1 >= 0; k1--) {
          if(!(items[k1]).selectable)
            continue;
          listitem2 = items[k1];
          break;
        }

        if(listitem2 != null && scroll.expandable) {
          Bounds bounds1 = listitem2.bounds;
          int i2 = (getTopInset() + frame.getImageOffset().posY) + scroll.offset;
          if(bounds1.y + bounds1.height <= i2)
            listitem2 = null;
        }
        selectItemScrolling(listitem2 != null ? listitem2.type : -3, false, false);
      } else
      {
        // Moving down past the bottom jumps to the top. The loop has no break, so it ends on the
        // first selectable row in array order; that row is dropped if it starts below the visible
        // area.
        scroll.setOffset(0);
        ListItem listitem3 = null;
        for(int l1 = items.length - 1; l1 >= 0; l1--) {
          if(!(items[l1]).selectable)
            continue;
          listitem3 = items[l1];
        }

        if(listitem3 != null && scroll.expandable) {
          Bounds bounds2 = listitem3.bounds;
          int j2 = getTopInset() + frame.getImageOffset().posY + getVisibleHeight();
          if(bounds2.y > j2)
            listitem3 = null;
        }
        selectItemScrolling(listitem3 != null ? listitem3.type : -3, false, false);
      }
      requestRepaint();
      return;
    } else
    if(i != -1)
      selectItem(i, true);
  }
  /**
   * A timer is created only to show scrolling text; hiding the text on an existing timer may let
   * it stop if no row has focus.
   */
  public final void setBusyIndicator(boolean flag) {
    if(bannerTimer != null) {
        bannerTimer.setBannerVisible(flag);
    }
    else
    if(flag) {
        bannerTimer = new BannerTimer(flag);
    }
  }

  /**
   * Ticks every 500 ms on its own thread: it scrolls the banner while its text overflows and calls
   * onFocus on the focused row. It stops itself once it has neither task.
   */
  private class BannerTimer implements Runnable {
      private boolean stopped;
      private boolean bannerVisible;
      private ListItem focusedItem;
      private int interval;

      /**
       * The thread starts inside the constructor, so the timer is running as soon as it is
       * assigned to bannerTimer.
       */
      BannerTimer(boolean visible) {
          stopped = false;
          bannerVisible = false;
          focusedItem = null;
          interval = 500;
          bannerVisible = visible;
          (new Thread(this)).start();
      }

      public final void setFocusedItem(ListItem listitem) {
          focusedItem = listitem;
          if(!bannerVisible && listitem == null)
              stop();
      }

      public final void setBannerVisible(boolean flag1)  {
          bannerVisible = flag1;
          if(!flag1 && focusedItem == null)
              stop();
      }

      /**
       * The stop flag is checked after each sleep, so up to one interval can pass after stop
       * before the thread ends. An interrupted sleep logs an error and ends the thread.
       */
      public final void run()  {
          do  {
              try {
                  Thread.sleep(interval);
              }
              catch(Exception exception) {
                  AppBase.logError(742754273, exception);
                  return;
              }
              if(stopped)
                  return;
              if(bannerVisible)
                  banner.scroll();
              if(focusedItem != null)
                  focusedItem.onFocus();
              requestRepaint();
          }
          while(true);
      }

      /**
       * Clearing the outer reference lets the next setBusyIndicator or setFocusIndicator start a
       * fresh timer thread.
       */
      public final void stop()  {
          bannerTimer = null;
          stopped = true;
      }
  }

  /**
   * Stops the timer thread while the screen is hidden; showNotify starts a new one if needed.
   */
  public void hideNotify()  {
    if(bannerTimer != null)
      bannerTimer.stop();
    super.hideNotify();
  }
  /**
   * A row that is not interactive counts as no focus, so it gets no onFocus ticks, and a new timer
   * is created only for an interactive row.
   */
  public final void setFocusIndicator(ListItem listitem)  {
    if(listitem != null && !listitem.isInteractive())
      listitem = null;
    if (bannerTimer != null)    {
        bannerTimer.setFocusedItem(listitem);
    }
    else
    if(listitem != null)  {
        final ListItem focus = listitem;
        bannerTimer = new BannerTimer(false);
        bannerTimer.setFocusedItem(focus);
    }
  }
  /**
   * Subclasses may override this. paint, getLayout and getVisibleHeight all subtract it from the
   * usable height.
   */
  public int getBottomPadding() {
    return 2;
  }
  /**
   * Lets other Paintable users draw this screen with any Graphics through the normal paint path.
   */
  public final void paint2(Graphics canvas) {
    paint(canvas);
  }
}
