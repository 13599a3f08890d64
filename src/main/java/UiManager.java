import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * The UI platform: holds the MIDlet, the current screen of its lcdui Display, the busy state of
 * that screen, the backlight flash, fonts, key mapping and the formatting of times. PanelScreen
 * is the concrete one; it registers itself in initialize.
 */
public abstract class UiManager {
  private static UiManager instance = null;

  private static boolean featuresSet = false;

  private static int leftKey = 0;
  private static int rightKey = 0;
  private static int fireKey = 0;

  private static int upKey = 0;
  private static int downKey = 0;
  private static int clearKey = 0;

  public static boolean verbose = false;

  /** Key codes of the text keys: the key that gives a space and the key that toggles the case. */
  private static int spaceKey = Canvas.KEY_STAR;
  private static int modeKey = Canvas.KEY_POUND;

  /** Key code that deletes the character before the caret (BACK_SPACE, also the C key of many phones). */
  private static final int backspaceKey = -8;

  /** Key code that deletes the character at the caret; 0 never matches, so this keypad has none. */
  private static final int deleteKey = 0;

  /** Multi-tap characters of the keys 0 to 9. */
  private static final String[] keyChars = { " 0", ".,?!'\"-()@/:_1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

  /** Size (Font.SIZE_*) and boldness the user chose for the text fonts; see getFont. */
  public static int fontSize = Font.SIZE_MEDIUM;
  public static boolean boldFont = false;

  /** The skin's "mapToSmallFont" flag, read once. */
  private static Boolean smallFontFlag = null;

  public MIDlet midlet = null;

  /** The Displayable last made current through setCurrent2. */
  public Displayable currentScreen = null;

  /**
   * Set when the program runs as the wheel-only application: it starts on the wheel home page and
   * its pages lead back there instead of to the player. PanelScreen, the one UiManager of this
   * program, runs it so.
   */
  public boolean wheelOnly = true;

  /** Key code of the space key as text, the default of the "hardkey.spaceChar" setting. */
  public String defaultSpaceChar = String.valueOf(spaceKey);

  /**
   * -1 disables the flash; only positive values are used.
   */
  private int backlightSeconds = -1;

  public static final UiManager getInstance() {
    return instance;
  }

  public static void register(UiManager p) {
    instance = p;
  }

  public abstract Surface createDialog(Callback c, String s1, String s2, String s3, boolean flag);
  public abstract Object createItem(String name);
  public abstract void setCurrent2(Object d);
  public abstract Object createTransition(Object target, ResultHandler handler);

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

  public abstract void showMenu(String s, Object cmds[], ResultHandler listener);

  public abstract void showDialog(Object obj, String s, Callback callback);
  public abstract void showDialog(String title, String text, Object left, Object right, ResultHandler listener);

  /**
   * The "mapToSmallFont" skin flag is read once; a missing resource or any error sets it to false.
   * The medium fonts take the size the user chose (fontSize), the plain and italic ones also the
   * chosen boldness (boldFont).
   */
  public static Font getFont(String paramString) {
    if (smallFontFlag == null) {
      try {
        if (PageFactory.getInstance().contains("mapToSmallFont")) {
          ImageSpec flag = (ImageSpec) PageFactory.getInstance().getItem("mapToSmallFont");
          smallFontFlag = new Boolean(flag.path.equals("true"));
        } else {
          smallFontFlag = new Boolean(false);
        }
      } catch (Exception e) {
        smallFontFlag = new Boolean(false);
      }
    }
    // While the flag is set, every name gets the small plain font.
    if (smallFontFlag.booleanValue()) {
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    int chosenStyle = boldFont ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
    if (paramString.equals("mediumPlainFont")) {
      return Font.getFont(Font.FACE_PROPORTIONAL, chosenStyle, fontSize);
    }
    if (paramString.equals("mediumBoldFont")) {
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize);
    }
    if (paramString.equals("smallPlainFont")) {
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    if (paramString.equals("smallBoldFont")) {
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    if (paramString.equals("mediumItalicFont")) {
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC | chosenStyle, fontSize);
    }
    if (paramString.equals("largeBoldFont")) {
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }
    // Unknown names are logged and fall back to medium plain.
    AppBase.logError(3561, paramString);
    return Font.getFont(Font.FACE_PROPORTIONAL, chosenStyle, fontSize);
  }

  public abstract void pushScreen(ResultHandler handler);

  public abstract void drawBackground(Object page, String key);

  public SoftKeyBar createSoftKeyBar() {
    return null;
  }

  /**
   * True when the device has a full keyboard, so that no case indicator is needed.
   */
  public static boolean hasKeypad() {
    return false;
  }

  public static boolean isDisplayOn() {
    return true;
  }

  /**
   * Lets the platform paint the screen instead, e.g. during a transition; true when it did.
   */
  public boolean paintTransition(Object source, Object graphics) {
    return false;
  }

  /**
   * Has effect only while the current screen is an ItemScreen; register must have been called.
   */
  public static void setBusy(boolean newBusyState) {
    if (getInstance().currentScreen instanceof ItemScreen)
    {
      ((ItemScreen)getInstance().currentScreen).setAnimating(newBusyState);
    }
  }

  public static void setInteractive(boolean newInputState) {
    if (getInstance().currentScreen instanceof ItemScreen)
    {
      ((ItemScreen)getInstance().currentScreen).setInputEnabled(newInputState);
    }
  }

  /**
   * Called on every key press and screen change; flashes the backlight, seconds become
   * milliseconds, e.g. 5 gives a 5000 ms flash.
   */
  public void resetIdleTimer() {
    if (this.backlightSeconds > 0) {
      Display.getDisplay(this.midlet).flashBacklight(this.backlightSeconds * 1000);
    }
  }

  /**
   * Unparseable input is ignored and the previous duration stays.
   */
  public final void setBacklightDuration(String paramString) {
    try {
      this.backlightSeconds = Integer.parseInt(paramString);
      System.out.println(new StringBuffer().append("backlightFlashDurationSec: ").append(this.backlightSeconds).toString());
      return;
    } catch (Exception localException) {}
  }

  /**
   * 0 never matches, so unset keys map to nothing. Codes are checked in this order, so a shared
   * code maps to the first match.
   */
  public static Command2 getKeyCommand(int keyCode) {
    if (featuresSet && keyCode != 0) {
      if (keyCode == leftKey) {
        return Command2.PREVIOUS_SONG;
      } else if (keyCode == rightKey) {
        return Command2.PLAY;
      } else if (keyCode == fireKey) {
        return Command2.NEXT_SONG;
      } else if (keyCode == upKey) {
        return Command2.STOP;
      } else if (keyCode == downKey) {
        return Command2.VOLUME_UP;
      } else if (keyCode == clearKey) {
        return Command2.VOLUME_DOWN;
      }
    }
    return null;
  }

  public static void setKeyCodes(int leftKeyCode, int rightKeyCode, int fireKeyCode, int upKeyCode, int downKeyCode, int clearKeyCode) {
    // Mapping is enabled if left, right and fire are all set, or up is set, or down and clear are
    // both set. Otherwise it is disabled and the old codes stay unused.
    if ((leftKeyCode != 0 && rightKeyCode != 0 && fireKeyCode != 0) || upKeyCode != 0 || (downKeyCode != 0 && clearKeyCode != 0)) {
      UiManager.featuresSet = true;
      UiManager.leftKey = leftKeyCode;
      UiManager.rightKey = rightKeyCode;
      UiManager.fireKey = fireKeyCode;
      UiManager.upKey = upKeyCode;
      UiManager.downKey = downKeyCode;
      UiManager.clearKey = clearKeyCode;
    } else {
      UiManager.featuresSet = false;
    }
  }

  /**
   * Sets the key codes of the space key and of the case key (e.g. 35 '#' and 42 '*').
   */
  public final void setHardkeyChars(int spaceKeyCode, int modeKeyCode) {
    spaceKey = spaceKeyCode;
    modeKey = modeKeyCode;
    defaultSpaceChar = String.valueOf(spaceKeyCode);
  }

  /**
   * Same with the key codes as text, as the settings hold them; an unparseable pair is ignored.
   */
  public final void setHardkeyChars(String spaceKeyCode, String modeKeyCode) {
    try {
      setHardkeyChars(Integer.parseInt(spaceKeyCode.trim()), Integer.parseInt(modeKeyCode.trim()));
    } catch (Exception e) {}
  }

  /** Key code of the case key as text, the default of the "hardkey.modeChar" setting. */
  public final String defaultModeChar() {
    return String.valueOf(modeKey);
  }

  public static int getCaseToggleKey() {
    return modeKey;
  }

  public static int getBackspaceKey() {
    return backspaceKey;
  }

  public static int getClearKey() {
    return deleteKey;
  }

  /**
   * Multi-tap: the character that follows last (in either case) on the key, or the key's first
   * character when last is not on it; the space key gives a space; 0 for keys that carry no characters.
   */
  public static char nextChar(char last, int keyCode) {
    if (keyCode == spaceKey) {
      return ' ';
    }
    if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
      return '\u0000';
    }
    String chars = keyChars[keyCode - Canvas.KEY_NUM0];
    return chars.charAt((chars.indexOf(Character.toLowerCase(last)) + 1) % chars.length());
  }

  /**
   * The character a key types by itself (full keyboards send the character as key code); 0 for
   * game keys and for keys without one.
   */
  public char charFor(int gameAction, int keyCode) {
    if (gameAction != 0 || keyCode < ' ') {
      return '\u0000';
    }
    return (char) keyCode;
  }

  /**
   * True while a narrow (outer) display is in use.
   */
  public boolean isNarrowScreen() {
    return false;
  }

  /**
   * True while a screen transition is running.
   */
  public boolean isAnimating() {
    return false;
  }

  public boolean canPlayVideos() {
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
    Tokenizer ss = new Tokenizer(StreamUtil.convertBrToNewlines(text), '\n');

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
      AppBase.logError(3423643, e);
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
