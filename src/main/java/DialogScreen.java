/**
 * Shows a titled message with up to two commands and routes the user's choice to one Handler. When
 * the platform reports feature A, the commands go to showMessage and the superclass gets a null
 * handler. Otherwise they are stored and added as menu commands, primary first. The stored fields
 * stay null in the feature-A branch, so onLeftReleased and onRight then do nothing.
 */
public final class DialogScreen extends MessageScreen {
  private Handler listener = null;
  private UiCommand primaryCommand = null;
  private UiCommand secondaryCommand = null;

  public DialogScreen(String title, String message,
                      UiCommand primaryCommand, UiCommand secondaryCommand,
                      Handler listener, boolean primary) {
    super(title, message,
          Platform2.getInstance().supportsFeatureA() ? null: listener,
          (ProductDescriptor) SkinRegistry.getInstance().getResource("page.message"));
    setHandler(listener);
    this.listener = listener;

    if ( ! Platform2.getInstance().supportsFeatureA()) {
      if ( primaryCommand != null ) {
        this.primaryCommand = primaryCommand;
        addMenuCommand(primaryCommand, true);
      }
      if (secondaryCommand != null) {
        this.secondaryCommand = secondaryCommand;
        addMenuCommand(secondaryCommand, false);
      }
    } else {
      if ( primaryCommand == null && secondaryCommand == null) {
        return;
      } else if (primaryCommand != null && secondaryCommand != null) {
        // primary true gives position 0 and false gives 1; both commands are still passed in the
        // same order.
        int pos = primary ? 0 : 1;
        showMessage( primaryCommand, secondaryCommand, pos );
      } else if ( secondaryCommand == null ) {
        showMessage( primaryCommand, null, 0 );
      } else {
        showMessage( secondaryCommand, null, 0 );
      }
    }
  }

  public final void onLeftReleased() {
    if ( primaryCommand != null ) {
      listener.handle( primaryCommand );
    }
  }

  public final void onRight() {
    if ( secondaryCommand != null ) {
      listener.handle( secondaryCommand );
    }
  }

  public final void onAction( UiCommand action ) {
      listener.handle( action );
  }

  public final void keyPressed( final int keyCode ) {
	// Notifies the platform of a resume before the superclass handles the key.
	Platform2.getInstance().onResume();
	super.keyPressed( keyCode );
  }  
}
