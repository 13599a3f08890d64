import java.util.Vector;

/** Handles the shop-specific menu commands of a MenuCanvas and forwards all
	other commands to the navigator. */
public final class ShopMenuController implements Handler {
	/** The MenuCanvas instance to handle. */
	private MenuCanvas display = null;
	
	/** The TextInputHandler instance that is connected to the same
		MenuCanvas. */
	private TextInputHandler navigator = null;
	
	/** The additional UiCommands for the options menu. */
	private UiCommand[] additionalCommands = null;
	
	/** When set, touch devices keep the options command and list the shop
		target in the options menu. */
	private static boolean optionsFallback = false;

	/** A constructor for a ShopMenuController that modifies the given MenuCanvas
		to fit the platform and configuration. */
	public ShopMenuController (Object canvas, TextInputHandler navigator,
		UiCommand[] additionalCommands) {
		this (canvas, navigator, true, additionalCommands);
	}
	
	/** A constructor for a ShopMenuController that modifies the given MenuCanvas
		to fit the platform and configuration. */
	public ShopMenuController (Object canvas, TextInputHandler navigator) {
		this (canvas, navigator, true, null);
	}
	
	/** A superconstructor for a ShopMenuController that modifies the
		given MenuCanvas to fit the platform and configuration. */
	private ShopMenuController (Object canvas, TextInputHandler navigator,
		boolean parameted, UiCommand[] additionalCommands) {
		display = (MenuCanvas) canvas;
		this.navigator = navigator;
		this.additionalCommands = additionalCommands;
		display.setHandler (this);
		display.attachCommands ();
		display.addMenuCommand (UiCommand.shopBackCmd, true);
		
		if (parameted) {
			if (Platform2.getInstance ().isTouchEnabled () &&
				additionalCommands == null && optionsFallback == false)
				display.addMenuCommand (
					UiCommand.shopTouchCmd, false);
			else
				display.addMenuCommand (
					UiCommand.shopOptionsCmd, false);
		}
		
		display.setHandler (this);
	}

	/** Handles the given UiCommand if it is a shop command. Otherwise, the
		command is forwarded to the navigator. */
	public final void handle (UiCommand command) {
		if (command == UiCommand.shopBackCmd) {
			if (navigator.isValid ())
				navigator.getLayout ();
			else if (Platform2.getInstance ().isTouchEnabled ())
				handle (UiCommand.shopTouchCmd);
			else
				handle (UiCommand.shopOptionsCmd);
			
		} else if (command == UiCommand.shopOptionsCmd) {
			Vector extraCommands = new Vector ();
			boolean admin = false;
			int i;
			if (additionalCommands != null)
				for (i = 0; i < additionalCommands.length; i++) {
					extraCommands.addElement (additionalCommands [i]);
					if (additionalCommands [i] == UiCommand.downloadDonePlayerCmd)
						admin = true;
				}
			
			if (!Platform2.getInstance ().isTouchEnabled ()) {
				if (admin == false)
					extraCommands.addElement (UiCommand.shopPlayerCmd);
			} else {
				extraCommands.addElement (UiCommand.shopTouchCmd);
				if (optionsFallback)
					extraCommands.addElement (MenuTarget.SHOP);
			}
			
			UiCommand[] menuCommands = new UiCommand [extraCommands.size ()];
			extraCommands.copyInto (menuCommands);
			Platform2.getInstance ().showMenu (Application.translate (
				"shop.options.title"), menuCommands, this);
			
		} else if (command == UiCommand.optionsBackCmd) {
			Platform2.getInstance ().setDisplay (display);
			
		} else if (command == UiCommand.optionsSelectCmd) {
			display.onFire ();

		} else if (command instanceof LabeledText)
			AppManager.getInstance ().runChecked (
				(LabeledText) command);
			
		else if (command == UiCommand.shopPlayerCmd)
			AppManager.getInstance ().setRunning (true);

		else if (command == UiCommand.msgExitCmd) {
			AppManager manager = AppManager.getInstance ();
			manager.onActivate ();
		}
		else                   navigator.handle (command);
	}
}
