/*
 * Full-screen canvas showing a wheel image, a centre image, five icon buttons, an optional
 * playlist title strip with icon and status text, and a soft-key bar. The first resizeView call
 * builds every item from page-factory skin data, and later calls only resize the wheel and
 * recenter. centerView may shift the wheel, then layoutControls places every other control
 * relative to the wheel's image offset. Keys and pointer moves change focus through selectButton,
 * which refreshes the status icon and text; fire, a PLAY key release or a pointer release hands
 * the focused button's tag to the navigator's current page. Most state is static, so it outlives a
 * single instance, and initScreen must run before the screen is shown.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Player screen with the icon wheel and the current playlist title.
public final class PlayerScreen2
  extends Canvas implements CommandListener, Paintable {

  // disables scrolling
  public static boolean scrollDisabled = false;

  // When set, do not position wheel's Y,
  // centers all buttons instead.
  public static boolean centered = false;

  // elements currently on screen
  public static Vector items = new Vector();

  // player controls controller images
  public static ImagePanel wheel = null;
  public static ImageSprite2 background = null;
  public static ImageSprite2 centerImage = null;
  public static Size viewSize = null;
  public static ImageSprite playButton = null, nextButton = null, favButton = null, listButton = null,
      infoButton = null, focused = null;
  /**
   * Order matters for arrow keys: index 0 is reached with LEFT, 1 with UP, 2 with RIGHT and 3 with
   * DOWN.
   */
  public static ImageSprite[] buttons = null;

  /**
   * Null until the first resizeView; its being non-null is what sends later resizeView calls down
   * the resize-only branch, even on a new instance.
   */
  public static StreamHeader layout = null;

  public static Command exitCommand;
  private Command optionsCommand;

  // bottom playlist title controls
  public static ImageSprite2 playingIcon;
  public static ImageSprite2 playlistBg;
  public static DataRecord titles;
  /**
   * Set by layoutControls and read by paint to place the status text.
   */
  private static int textX = 0, textY = 0;
  private static Font textFont;
  public static String statusText;
  private static int textColor;
  private ResultHandler page;
  public SoftKeyBar menu;
  private boolean showHeader = true;

  /**
   * When false, initPlaylist creates neither playlistBg nor playingIcon, so layoutControls, paint
   * and setPlayingIcon check this flag before touching them.
   */
  private static boolean titlesVisible = true;

  private static boolean isTitlesVisible() {

    return titlesVisible;
  }

  public static void hideTitles() {

    titlesVisible = false;
  }

  private void centerView() {
    Image topButton = ImageCache.getImage(layout.copyright);

    PairHeaderReader footerBar = (PairHeaderReader) PageFactory.getInstance().getItem("player.image.buttonBackground");

    Image bottomButton = ImageCache.getImage(footerBar.labelA);

    // Y coordinates of topmost (top button) and bottom (bottom button) things

    int topObj = layout.offset + topButton.getHeight();
    int botObj = viewSize.height - bottomButton.getHeight();

    if (!scrollDisabled && (viewSize.width < wheel.image.getWidth() || topObj > botObj)) {
      // check if button bar fits screen.
      // if not fitting then conditions kick in and changes wheel
      // offset accordingly

      int centerX = (viewSize.width) / 2;
      int centerY = (viewSize.height - bottomButton.getHeight()) / 2;

      int centerObjX = (layout.size) + (topButton.getWidth()) / 2;
      int centerObjY = (layout.offset) + (topButton.getHeight()) / 2;

      // Caps centerY at the object centre, so the wheel is only ever shifted up or sideways, never
      // down.
      if (centerY > centerObjY) centerY = centerObjY;

      wheel.setOffset(centerX - (centerObjX), centerY - (centerObjY));

    }

    // Runs whether or not the wheel moved, so controls always follow the current offset.
    layoutControls();

  }

  private void addOptionsCommand() {
    // Entries are counted at the time of the call; the filesystem-scan entry is added
    // unconditionally in buildOptionsList.
    if (buildOptionsList().length > 0) {
      optionsCommand = new Command(AppBase.getString("player.cmd.options"), Command.ITEM, 1);
      addCommand(optionsCommand);
    }
  }

  /**
   * Sends commands to the soft-key bar when one exists, so they are drawn inside the full-screen
   * canvas; otherwise they go to the platform command menu. The bar must exist before commands are
   * added.
   */
  public void addCommand(Command cmd) {
    if (menu != null) {
      menu.addCommand(cmd);
    } else {
      super.addCommand(cmd);
    }
  }

  /**
   * Rebuilt on each call, so the menu reflects the current verbose, license and help-string state
   * whenever options open.
   */
  private static Object[] buildOptionsList() {
    Vector list = new Vector();

    // debug logging
    if (AppBase.isVerbose()) {
      list.addElement(Command2.DEBUG_LOGGING);
    }

    LicenseManager.getInstance();
    if (LicenseClock.isInitialized()
        && AppBase.getInstance().config.getBoolean("showDeleteSRL", false)
        && AppBase.getInstance().config.getBoolean("subscription", false)) {
      list.addElement(Command2.DEBUG_DELETE_SRL);
    }

    list.addElement(PlaylistController.scanFsCmd);

    // "Wheel guide" entry, only when the wheel page help is enabled
    if (AppBase.hasString("pageHelp.wheelPage")) {
      list.addElement(Command2.PAGE_HELP);
    }

    Object[] ret = new Object[list.size()];
    list.copyInto(ret);
    return ret;
  }

  /**
   * Options first draws the background with the play icon, then shows the menu with the stored
   * page as its result handler.
   */
  public void commandAction(Command c, Displayable s) {
    if (c == exitCommand) {
      Navigator.getInstance().close();
    } else if (c == optionsCommand) {
      UiManager.getInstance().drawBackground(null, titles.hint); // showing player icon...
      UiManager.getInstance().showMenu(AppBase.getString("options.title"), buildOptionsList(), page);
    }
  }

  /**
   * Only stores the handler page and the header-icon setting; building happens later in
   * initScreen.
   */
  public PlayerScreen2(ResultHandler page) {
    // store parent page use to open different data pages
    // when the user needs to choose an option
    this.page = page;

    showHeader = AppBase.getInstance().config.getBoolean("showHeaderIcon", true);

  }

  /**
   * Every ImageSprite except btn is switched to its alternate image, while btn shows its main
   * image and becomes focused. Wheel and ImageSprite2 items are skipped. If btn is not in items,
   * focused keeps its old value.
   */
  private void selectButton(ImageSprite btn) {
    // Items that are ImageSprite
    for (int i = 0; i < items.size(); i++) {
      Object it0 = items.elementAt(i);
      if (it0 instanceof ImageSprite == false) continue;
      ImageSprite it = (ImageSprite) it0;

      it.useAltImage = it != btn;

      // select button
      if (it == btn)
        focused = it;
    }

    updateStatus();
  }

  private static ImagePanel createWheel(Size viewSize) {
    TrackHeader cfg = (TrackHeader) PageFactory.getInstance().getItem("page.options");

    return new ImagePanel(layout.title, cfg.format, viewSize);
  }

  /**
   * resizeView runs before addCommand so the soft-key bar exists and receives both commands; the
   * exit command is created first because commandAction compares against it.
   */
  public void initScreen() {
    exitCommand = new Command(AppBase.getString("cmd.exit"), Command.EXIT, 0);

    resizeView(getWidth(), getHeight());

    addCommand(exitCommand);
    addOptionsCommand();

    setCommandListener(this);

  }

  /**
   * Returns true on the first build or when the size changed, which tells sizeChanged to repaint.
   */
  private boolean resizeView(int width, int height) {
    if (menu == null) {
      menu = UiManager.getInstance().createSoftKeyBar();
    }

    if (menu != null) {
      setFullScreenMode(true);
    }

    // load skin data if not loaded
    if (layout == null) {
      // rebuild the list of items on screen
      items.removeAllElements();

      // An exception is logged and the first branch still returns true; if layout was already
      // assigned, later calls take the resize-only branch.
      try {
        layout = (StreamHeader) PageFactory.getInstance().getItem("wheelPage");
        titles = (DataRecord) PageFactory.getInstance().getItem("SDAtitle");

        viewSize = new Size(width, height);

        items.addElement(wheel = createWheel(viewSize));

        // The literal string "null" in the skin data means no background image.
        if (!layout.author.equals("null")) {
          items.addElement(background = new ImageSprite2(ImageCache.getImage(layout.author)));
        }

        // Items paint in insertion order, so the wheel is drawn first, then background, centre
        // image and buttons above it.
        items.addElement(centerImage = new ImageSprite2(ImageCache.getImage(layout.copyright)));

        playButton = new ImageSprite
          (
            layout.comment, null, layout.count, layout.index, Command2.NONE, 0);
        items.addElement(playButton);

        nextButton = new ImageSprite
          (
            layout.label, null, layout.limit, layout.step, Command2.JUKEBOX_VERSION, 0);
        items.addElement(nextButton);

        favButton = new ImageSprite
          (
            layout.tag, null, layout.mode, layout.length,
            getPlaceholder(),
            0);
        items.addElement(favButton);

        listButton = new ImageSprite
          (
            layout.key, null, layout.type, layout.status,
            Command2.MY_TRACKS,
            0);
        items.addElement(listButton);

        infoButton = new ImageSprite
          (
            layout.note, null, layout.rank, layout.level,
            Command2.SETTINGS,
            0);
        items.addElement(infoButton);

        buttons = new ImageSprite[]{infoButton, nextButton, favButton, listButton};

        // add playlist strings, font name and colors
        initPlaylist();

        // recenter
        centerView();

        // select default button
        selectButton(playButton);
      } catch (Exception ex) {
        AppBase.logError(7542, ex);
      }

      // first size configuration
      return true;
    } else {
      boolean ret = false;

      // Only a real dimension change rebuilds the wheel size and recenters; selectButton below
      // runs on every call to refresh images and status.
      if (width != viewSize.width || height != viewSize.height) {
        ret = true;
        viewSize = new Size(width, height);
        wheel.setSize(viewSize);

        // recenter
        centerView();
      }

      // might changed in full screen mode
      selectButton(focused);
      return ret;
    }
  }

  // lays out controls which are not part of the Wheel
  // to match its actual position.
  private void layoutControls() {
    // Each position is a skin coordinate plus the wheel's image offset, so controls move with the
    // wheel.
    Point offset = wheel.getImageOffset();
    // update background!
    if (background != null) {
      background.setPosition(layout.version + offset.posX, layout.flags + offset.posY);
    }

    int ox = 0;
    int oy = 0;

    // if centered mode on then reposition center image,
    // create offset for all controls
    if (centered) {
      // place in center of screen
      offset = new Point(0, 0);
      // In centered mode the wheel offset is ignored; the centre image is centred in the area
      // above the title strip. Subtracting layout.size and layout.offset then makes each button's
      // skin coordinate relative to it. Example: width 240, image 80 wide gives ox 80, and with
      // layout.size 100 the buttons get ox -20.
      ox = (getWidth() - centerImage.getWidth()) / 2;

      int titleH = (isTitlesVisible() ? playlistBg.getHeight() : 0);
      int usableHeight = getHeight() - titleH;
      oy = (usableHeight - centerImage.getHeight()) / 2;
      centerImage.setPosition(ox, oy);

      // offset other controls
      ox -= layout.size;
      oy -= layout.offset;

    } else {
      centerImage.setPosition(layout.size + offset.posX, layout.offset + offset.posY);
    }

    playButton.setPosition(ox + layout.count + offset.posX, oy + layout.index + offset.posY);
    nextButton.setPosition(ox + layout.limit + offset.posX, oy + layout.step + offset.posY);
    favButton.setPosition(ox + layout.mode + offset.posX, oy + layout.length + offset.posY);
    listButton.setPosition(ox + layout.type + offset.posX, oy + layout.status + offset.posY);
    infoButton.setPosition(ox + layout.rank + offset.posX, oy + layout.level + offset.posY);

    // softbar on the bottom. Make sure it follows
    // wheel's offset
    int margin = Math.max(0, offset.posX);
    int SB_H = 0;
    if (menu != null) {
      SB_H = menu.getFontHeight();
      // The bar takes the bottom strip, one font height tall, inset by the margin on both sides.
      menu.setBounds(margin, viewSize.height - SB_H, viewSize.width - margin * 2, SB_H);
    }

    if (isTitlesVisible()) {
      // place playlist title and icon somewhere
      playlistBg.setPosition(margin, viewSize.height - playlistBg.getHeight() - SB_H);

      // Vertically centred in the strip: strip at y 250 and 30 high with a 16-high icon gives y
      // 257.
      playingIcon.setPosition
        (
          margin + titles.offset,
          playlistBg.bounds.y + playlistBg.bounds.height / 2 - playingIcon.getHeight() / 2
        );
      textX = margin + ((TrackHeader) PageFactory.getInstance().getItem("page.playlist")).startOffset;
      textY = (playlistBg.bounds.y + playlistBg.bounds.height / 2 - textFont.getHeight() / 2);
    }

  }

  private static Object getPlaceholder() {

    return Placeholders.get();
  }

  /**
   * A running transition paints instead of the screen. Otherwise items are drawn first, then the
   * status text, then the soft-key bar on top.
   */
  public void paint(Graphics g) {
    if (UiManager.getInstance().paintTransition(this, g)) return;

    if (g == null) return;

    for (int i = 0; i < items.size(); i++)
      ((ListItem) items.elementAt(i)).paint(g);

    if (statusText != null && isTitlesVisible()) {
      g.setFont(textFont);
      g.setColor(textColor);
      g.drawString(statusText, textX, textY, Graphics.LEFT | Graphics.TOP);
    }

    if (menu != null) {
      menu.paint(g);
    }
  }

  /**
   * Callers check menu for null before calling this.
   */
  private boolean handleKey(int key, boolean isPress) {
    Command cmd = menu.commandForKey(key, isPress);

    return handleCommand(cmd, isPress);
  }

  private boolean handlePointer(int x, int y, boolean isPress) {
    Command cmd = menu.commandAtPoint(x, y, isPress);

    return handleCommand(cmd, isPress);
  }

  /**
   * A press only repaints to show the pressed key; the command runs on release. A release with no
   * command clears the pressed state and returns false, so the caller goes on with its own key
   * handling.
   */
  private boolean handleCommand(Command cmd, boolean isPress) {
    if (cmd != null) {
      if (!isPress) {
        commandAction(cmd, this);
      }

      repaint();
      return true;
    } else {
      if (!isPress) {
        menu.clearPressed();
        repaint();
      }
      return false;
    }
  }

  /**
   * Requires focused to be non-null, which selectButton sets during the first build; the
   * instanceof test also skips a null current page.
   */
  private static void openCurrentPage() {
    ResultHandler l = Navigator.getInstance().current;

    if (l instanceof ResultHandler) {
      // pass the focused button's action to the current page
      l.accept(focused.tag);
    }
  }

  /**
   * Navigation acts on release. A key mapped to a command other than PLAY is consumed without a
   * repaint.
   */
  public void keyReleased(int key) {
    if (menu != null && handleKey(key, false)) return;

    if (UiManager.getKeyCommand(key) != null) {
      if (UiManager.getKeyCommand(key) == Command2.PLAY) {
        // soft key acts as the central "PLAY" button
        UiManager.getInstance().drawBackground(null, titles.hint); // showing player icon...
        openCurrentPage();
      }

      return;
    }
    int ga = ItemScreen.safeGameAction(this, key);
    switch (ga) {
      case Canvas.UP:
        // if current is previous then activate center button.
        if (focused == buttons[3]) selectButton(playButton);
        else
          selectButton(buttons[1]);

        break;

      case Canvas.LEFT:
        if (focused == buttons[2]) selectButton(playButton);
        else
          selectButton(buttons[0]);

        break;

      case Canvas.RIGHT:
        if (focused == buttons[0]) selectButton(playButton);
        else
          selectButton(buttons[2]);

        break;

      case Canvas.DOWN:
        if (focused == buttons[1]) selectButton(playButton);
        else
          selectButton(buttons[3]);

        break;

      // Shows the focused button's icon before its tag is handed to the current page.
      case Canvas.FIRE:
        // show the focused button's icon
        if (focused == nextButton) {
          UiManager.getInstance().drawBackground(null, titles.description);
        } else if (focused == favButton) {
          UiManager.getInstance().drawBackground(null, titles.unit);
        } else if (focused == playButton) {
          UiManager.getInstance().drawBackground(null, titles.hint);
        } else if (focused == listButton) {
          UiManager.getInstance().drawBackground(null, titles.format);
        } else if (focused == infoButton) {
          UiManager.getInstance().drawBackground(null, titles.suffix);
        }
        openCurrentPage();

        break;
    }

    repaint();
  }

  /**
   * Selects the first ImageSprite in items order whose bounds contain the point; the action waits
   * for release.
   */
  public void pointerPressed(int x, int y) {
    if (PlatformFlags.isAlwaysTrue) {
      if (menu != null && handlePointer(x, y, true)) return;

      for (int i = 0; i < items.size(); i++)
        if (items.elementAt(i) instanceof ImageSprite && ((ImageSprite) items.elementAt(i)).bounds.contains(x, y)) {
          // select button (same as fire key)
          selectButton((ImageSprite) items.elementAt(i));
          repaint();
          return;
        }
    }
  }

  /**
   * The hit test only gates the action; the tag run is that of focused, which the preceding press
   * set. It runs on a BackgroundTask rather than in the event call.
   */
  public void pointerReleased(int x, int y) {
    if (PlatformFlags.isAlwaysTrue) {
      if (menu != null && handlePointer(x, y, false)) return;

      for (int i = 0; i < items.size(); i++)
        if (items.elementAt(i) instanceof ImageSprite && ((ImageSprite) items.elementAt(i)).bounds.contains(x, y)) {
          // run the focused button's action on the current page
          if (Navigator.getInstance().current instanceof ResultHandler) {
            new BackgroundTask().start(Navigator.getInstance().current, focused.tag);
            return;
          }

          break;
        }

    }
  }

  /**
   * A PLAY key press only preselects the play button, and the action follows on release. Other
   * command keys are ignored here; unmapped keys go to the canvas default.
   */
  public void keyPressed(int keyCode) {
    if (menu != null && handleKey(keyCode, true)) return;

    // clear hints on any keypress
    UiManager.getInstance().resetIdleTimer();

    if (UiManager.getKeyCommand(keyCode) != null) {
      if (UiManager.getKeyCommand(keyCode) == Command2.PLAY) {
        // select "Play" button
        selectButton(playButton);
        repaint();
      }
    } else
      super.keyPressed(keyCode);
  }

  /**
   * playingIcon is highlighted so ImageSprite2 draws its altImage, which setPlayingIcon replaces.
   * It is added to items only when showHeader is set, yet it is still positioned and updated.
   */
  private void initPlaylist() {
    if (isTitlesVisible()) {
      playlistBg = new ImageSprite2(ImageCache.getImage(layout.summary));
      playingIcon = new ImageSprite2(ImageCache.getImage(titles.hint));
      playingIcon.setHighlighted(true);

      items.addElement(playlistBg);
      if (showHeader) {
        items.addElement(playingIcon);
      }

      loadFont();

      textColor = ((TrackHeader) PageFactory.getInstance().getItem("page.playlist")).blockCount;
    }
  }

  /**
   * For play, the playing text replaces the text setPlayingIcon just set when playback state is 2.
   * A focus outside the five buttons changes nothing.
   */
  private void updateStatus() {
    if (focused == playButton) {
      setPlayingIcon(titles.hint);

      // change text if playback is running
      if (MediaPlayback.getInstance().getState() == 2) {
        statusText = AppBase.getString("wp.ico_playing");
      }
    } else if (focused == nextButton) {
      setPlayingIcon(titles.description);
    } else if (focused == favButton) {
      setPlayingIcon(titles.unit);
    } else if (focused == listButton) {
      setPlayingIcon(titles.format);
    } else if (focused == infoButton) {
      setPlayingIcon(titles.suffix);
    }
  }

  /**
   * The text key drops the first character and the last four of resId, so "/icon.png" maps to
   * "wp.icon"; resId must be at least five characters long.
   */
  private void setPlayingIcon(String resId) {
    if (isTitlesVisible()) {
      ((ImageSprite2) playingIcon).altImage = ImageCache.getImage(resId);
      statusText = AppBase.getString("wp." + resId.substring(1, resId.length() - 4));
    }
  }

  public void sizeChanged(int width, int height) {
    super.sizeChanged(width, height);

    if (resizeView(width, height)) {
      // if true then repaint
      repaint();
    }
  }

  /**
   * The font is reloaded on every show. The size check is skipped before the first build, because
   * viewSize is still null then.
   */
  public void showNotify() {
    super.showNotify();

    loadFont();

    // If the canvas was just regaining focus
    // after a dialog, check if the size
    // has been changed in the meantime by a dialog.
    if (viewSize != null && (viewSize.width != getWidth() || viewSize.height != getHeight())) {
      // fires resizeView etc.
      sizeChanged(getWidth(), getHeight());
    }
  }

  /**
   * A configured wp.fixedFont name wins; otherwise the medium bold font is used.
   */
  private static void loadFont() {
    String fontName;

    if ((fontName = AppBase.getInstance().config.getString("wp.fixedFont")) == null) {
      textFont = UiManager.getFont("mediumBoldFont");
    } else {
      textFont = UiManager.getFont(fontName);
    }
  }

  /**
   * Paintable entry point; it draws exactly what paint draws.
   */
  public void paint2(Graphics g) {
    paint(g);
  }

  public boolean isActive() {
    return true;
  }
}
