/*
 * Text-entry page whose soft-key commands follow the state of its InputField and whose result goes
 * to the owning ResultHandler: okV when the user confirms non-empty text, cancelV on cancel. Key,
 * pointer and command events edit the field, after which syncExtraItems rebuilds the command
 * labels if the state changed.
 */
import javax.microedition.lcdui.Canvas;

public final class InputPage extends SubtitledPage implements ResultHandler {
  public Object data;

  private InputField textField;

  private Object targetValue; private Object cancelValue;

  private String title2;

  /**
   * -1 matches no state, so the first syncExtraItems always builds the commands.
   */
  private int lastState = -1;

  private ResultHandler callback = null;

  public InputPage(ResultHandler owner, String title, String msg, String iv, Object cancelV, Object okV) {
    super(title, msg + "\n ", null, (TrackHeader)PageFactory.getInstance().getItem("page.message"));
    targetValue = okV; cancelValue = cancelV; callback = owner; this.title2 = title;
    super.setActionHandler(this);
    TrackHeader myHeader = (TrackHeader)PageFactory.getInstance().getItem("page.message");
    textField = new InputField(iv, title2, myHeader, hasPointerEvents(), null);
    textField.setModeIndicator(! UiManager.hasKeypad()); addItem(textField);
    UiManager.getInstance().drawBackground(this, null); syncExtraItems(); indicatorVisible = false;
    setAnimating(true);
  }

  public final String getText() {
    return textField.text;
  }


  /**
   * Three states: empty text offers only cancel; text with the caret at the start offers options
   * and cancel; otherwise options and delete.
   */
  private void syncExtraItems() {
    Command2 command1, command3; boolean command1Identifier, command3Identifier;
    int newState = 0; if (textField.text.length() == 0) {
      newState = 0; // cancel only
      command1 = Command2.CANCEL; command1Identifier = true;
      command3 = null; command3Identifier = false;
    } else if (textField.caretPos == 0) {
      newState = 1;  // options + cancel
      command1 = Command2.JUKEBOX_OPTIONS; command1Identifier = false;
      command3 = Command2.CANCEL; command3Identifier = true;
    } else {
      newState = 2; // options + delete
      command1 = Command2.JUKEBOX_OPTIONS; command1Identifier = false;
      command3 = deleteCommand; command3Identifier = true;
    }
    // Commands are rebuilt only on a state change, not on every key.
    if (newState != lastState) {
      lastState = newState;
      resetCommands(); if (command1 != null) { addLabelCommand(command1, command1Identifier);
      }
      if (command3 != null) { addLabelCommand(command3, command3Identifier);
      }
    }
  }

  public final String getTitle() { return title2; }

  public final void keyReleased(int keyCode) {
    int action = ItemScreen.safeGameAction(this, keyCode);
    // The field gets the key first; FIRE confirms only when there is text.
    if (textField.handleKey(keyCode, action)) { syncExtraItems(); repaint(); return; }
    if (action == Canvas.FIRE) {
      if (textField.text.length() > 0) { accept(targetValue); return; }
    }
    super.keyReleased(keyCode);
  }

  public static final Command2 deleteCommand = new Command2("pl.cmd.deleteChar", 3);
  public final void accept(Object command) {
    if (command == deleteCommand) {
      textField.deleteBack(); syncExtraItems(); repaint(); return;
    }
    if (command == Command2.JUKEBOX_OPTIONS) {
      // The menu reports back to this page, so choosing targetValue reaches the callback at the
      // end of accept and choosing cancel sends cancelValue.
      Object[] options = {targetValue, Command2.CANCEL};
      UiManager.getInstance().showMenu(title2, options, this);
      return;
    }
    if (command == Command2.CANCEL) { callback.accept(cancelValue); return; }
    if (command == Command2.OPTIONS_BACK) {
      UiManager.getInstance().setCurrent2(this); return;
    }
    callback.accept(command);
  }

  public final void pointerPressed(int x, int y) {
    if (PlatformFlags.isAlwaysTrue) {
      // Taps inside the field move the caret; other taps go to the page.
      if (textField.bounds.contains(x, y)) {
        textField.moveCaretToX(x); repaint(); return;
      }
      super.pointerPressed(x, y);
    }
  }

  public final void showNotify() {
    super.showNotify();
    indicatorVisible = false; setAnimating(true);
  }
}
