import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public abstract class Platform2 {
  private static Platform2 instance = null;

  private static boolean featuresSet = false;

  private static int leftKey = 0;
  private static int rightKey = 0;
  private static int fireKey = 0;

  private static int upKey = 0;
  private static int downKey = 0;
  private static int clearKey = 0;

  public static boolean verbose = false;

  public static final Platform2 getInstance() {
    return instance;
  }

  public static void setInstance(Platform2 p) {
    instance = p;
  }

  public abstract RegionListener createItem(TextInputHandler c, String s1, String s2, String s3, boolean flag);
  public abstract PlayerListener2 createCanvas();
  public abstract Object getDisplay();
  public abstract void setDisplay(Object d);
  public abstract PlayerScreen2 createView(UiCommand cmd, Handler handler);

  /**
   * ts is seconds, split into digits by alternating mod 10 and mod 6: 754 gives "12:34" and 65
   * gives "1:05".
   */
  public static String formatTime(int ts) {
    int i1 = ts % 10;
    ts /= 10;
    int i2 = ts % 6;
    ts /= 6;
    int i3 = ts % 10;
    ts /= 10;
    int i4 = ts % 6;

    StringBuffer sb = new StringBuffer();

    if (i4 > 0) {
      sb.append(i4).append(i3).append(':').append(i2).append(i1);
    } else {
      sb.append(i3).append(':').append(i2).append(i1);
    }

    return sb.toString();
  }

  public abstract void showMenu(String s, UiCommand cmds[], Handler listener);

  /**
   * Default ignores title, l and r and shows a plain menu.
   */
  public void showMenuWithActions(String title, UiCommand items[], Handler listener, UiCommand l, UiCommand r) {
    showMenu("72372", items, listener);
  }

  public abstract void showDialog(Object obj, Object obj1, String s, TextInputHandler textinputhandler);
  public abstract void showPrompt(String title, String text, UiCommand left, UiCommand right, Handler listener, boolean flag);

  public abstract Object getResource(String key);

  public abstract void handleEvent(SearchListener li, SearchPage cmd);

  public boolean isTouchEnabled() {
    return false;
  }

  public void setListener(Handler l) {
  }

  public void setScreen(MenuCanvas mc, String imageRes) {
  }

  public Stateful createBackground() {
    return null;
  }

  public boolean hasExtendedUi() {
    return false;
  }

  public boolean hasExtendedInput() {
    return false;
  }

  public static boolean isSupported() {
    return true;
  }

  public static boolean isDebugBuild() {
    return false;
  }

  /**
   * Has effect only while the display is a MenuCanvas; setInstance must have been called.
   */
  public static void setMuted(boolean newMuteState) {
    if (getInstance().getDisplay() instanceof MenuCanvas)
    {
      ((MenuCanvas)getInstance().getDisplay()).onStateChange(newMuteState);
    }
  }

  public static void setPaused(boolean newPauseState) {
    if (getInstance().getDisplay() instanceof MenuCanvas)
    {
      ((MenuCanvas)getInstance().getDisplay()).setEnabled(newPauseState);
    }
  }

  public void onResume() {
  }

  /**
   * 0 never matches, so unset keys map to nothing. Codes are checked in this order, so a shared
   * code maps to the first match.
   */
  public static UiCommand menuForKey(int keyCode) {
    if (featuresSet && keyCode != 0) {
      if (keyCode == leftKey) {
        return UiCommand.previousSongCmd;
      } else if (keyCode == rightKey) {
        return UiCommand.playCmd;
      } else if (keyCode == fireKey) {
        return UiCommand.nextSongCmd;
      } else if (keyCode == upKey) {
        return UiCommand.stopCmd;
      } else if (keyCode == downKey) {
        return UiCommand.volumePlusCmd;
      } else if (keyCode == clearKey) {
        return UiCommand.volumeMinusCmd;
      }
    }
    return null;
  }

  public static void setKeyCodes(int leftKeyCode, int rightKeyCode, int fireKeyCode, int upKeyCode, int downKeyCode, int clearKeyCode) {
    // Mapping is enabled if left, right and fire are all set, or up is set, or down and clear are
    // both set. Otherwise it is disabled and the old codes stay unused.
    if ((leftKeyCode != 0 && rightKeyCode != 0 && fireKeyCode != 0) || upKeyCode != 0 || (downKeyCode != 0 && clearKeyCode != 0)) {
      Platform2.featuresSet = true;
      Platform2.leftKey = leftKeyCode;
      Platform2.rightKey = rightKeyCode;
      Platform2.fireKey = fireKeyCode;
      Platform2.upKey = upKeyCode;
      Platform2.downKey = downKeyCode;
      Platform2.clearKey = clearKeyCode;
    } else {
      Platform2.featuresSet = false;
    }
  }

  public static boolean isLowMemory() {
    return false;
  }

  public static boolean isSmallScreen() {
    return false;
  }

  public boolean hasVideoControl() {
    try {
      // forName returns a class or throws, so this is true exactly when VideoControl exists.
      if (Class.forName("javax.microedition.media.control.VideoControl") != null) {
        return true;
      }
    } catch (ClassNotFoundException e) {
    }

    return false;
  }

  /**
   * Each line becomes its own StringItem on its own row. On error, lines already appended stay.
   */
  public static void appendWrappedText(Form form, String text) {
    StringSplitter ss = new StringSplitter(StreamUtil.convertBrToNewlines(text), '\n');

    try {
      while (ss.hasMore()) {
        String line = ss.nextToken();
        boolean bold = false;
        boolean small = false;

        if (line.startsWith("<B>")) {
          line = line.substring("<B>".length());
          bold = true;
        }

        // Checked after "<B>", so both markers work only in the order "<B><S>".
        if (line.startsWith("<S>")) {
          line = line.substring("<S>".length());
          small = true;
        }

        javax.microedition.lcdui.Font font = getTextFont(bold, small);
        StringItem item = new StringItem(null, line);
        item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        item.setFont(font);
        form.append(item);
      }
    } catch (Exception e) {
      Application.logError(3423643, e);
    }
  }

  /**
   * Keeps the face of the static-text font and only adds bold or forces small size.
   */
  private static javax.microedition.lcdui.Font getTextFont(boolean isBold, boolean isSmall) {
    javax.microedition.lcdui.Font f = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FONT_STATIC_TEXT);

    if (!isBold && !isSmall) {
      return f;
    }

    int face = f.getFace();
    int style = f.getStyle();
    int size = f.getSize();

    if (isBold) {
      style |= javax.microedition.lcdui.Font.STYLE_BOLD;
    }

    if (isSmall) {
      size = javax.microedition.lcdui.Font.SIZE_SMALL;
    }

    return javax.microedition.lcdui.Font.getFont(face, style, size);
  }
}
