import javax.microedition.lcdui.Graphics;

/**
 * Base screen showing a message with a button panel.
 */
public abstract class MessageScreen extends MenuCanvas {
	
	// ====== Private ========	
	/*
	 * Overlay shown on pointer devices.
	 */
	private Stateful overlay= null;

	/**
	 * Actual message panel for setting the buttons and command values for
	 * actions.
	 */
	public ButtonPanel messagePanel= null;
	
	/**
	 * Dispatches the chosen commands to onAction().
	 */
	private AsyncRunner actionQueue= new AsyncRunner();

	/**
	 * If true, the selected command is sent on pointer press and on fire;
	 * otherwise on pointer release and fire release.
	 */
	private static boolean pointerCommit= true;


	/**
	 * Handle users response either in press or release events.
	 */
	public static void setPointerCommit(boolean isPointerUsed) {
		pointerCommit= isPointerUsed; 
	}

	/**
	 * Constructor for the messageScreen. 
	 * @param aHeader title of the screen
	 * @param aMessage a text message to be shown, may be null
	 * @param aFlask handler of the screen
	 * @param aSkin skin of the screen
	 */
	public MessageScreen(String aHeader, String aMessage, Handler aFlask,
			ProductDescriptor aSkin) {
		initialize(aSkin, aFlask);
		if (hasPointerEvents()) {
			Platform2 platform= Platform2.getInstance();
			initLayout();
			backdrop.createBackground();
			overlay= platform.createBackground();
		}
		setTitle(aHeader);
		if (aMessage != null) {
			addItem(new TextItem(theme, aMessage));
		}
	}

	final public void addBlankLine() {
		Widget aWidget= new TextItem(theme, " ");
		aWidget.setFocused(false);
		aWidget.visible= false;
		addItem(aWidget);
	}

	public void paint(Graphics g) {
		super.paint(g);
	}
	
	public void pointerPressed(int aX, int aY) {
		if (overlay != null && overlay.isReady()) {
			refresh();
			return;
		}
		if (messagePanel != null && messagePanel.pressAt(aX, aY)) {
			refresh();
			if (pointerCommit && messagePanel.visible) {
				UiCommand cmd= messagePanel.selected;
				if (cmd != null) {
					if (dispatchAction(cmd)) {
						messagePanel.visible= false;
					}
				}
			}
		} else {
			super.pointerPressed(aX, aY);
		}
	}

	public void pointerReleased(int aX, int aY) {
		if (overlay != null && overlay.isVisible()) {
			repaint();
			return;
		}
		if (messagePanel != null && messagePanel.releaseAt(aX, aY)) {
			repaint();
			if (!pointerCommit && messagePanel.visible) {
				UiCommand cmd= messagePanel.selected;
				if (cmd != null) {
					if(dispatchAction(cmd)) {
						messagePanel.visible= false;
					}
				}
			}
		} else {
			super.pointerReleased(aX, aY);
		}
	}
	
	/**
	 * Forward the command to the invoke action.
	 */
	public abstract void onAction(UiCommand aCommand);
  
	final public void addMenuCommand(UiCommand command, boolean active) {
		if (overlay == null) {
			super.addMenuCommand(command, active);
		}
	}

	final public void setHandler(Handler target) {
		if (overlay != null) {
			return;
		}
		super.setHandler(target);
	}

	// ================== Public interface ======================

	public void onRight() {
		if (messagePanel != null) {
			messagePanel.selectSecondary();
			repaint();
		}
	}

	public void onLeft() {
		if (messagePanel != null) {
			messagePanel.selectPrimary();
			repaint();
		}
	}

	public void setEnabled(boolean aState) {
		super.setEnabled(aState);
	}

	public void showNotify() {
		if (messagePanel != null) {
			messagePanel.show();
		}
		super.showNotify();
	}


	private boolean dispatchAction(UiCommand cmd){
		return actionQueue.async(
 			new Handler() {
				final public void handle(UiCommand commandVal) {
					onAction(commandVal);
				}
			}, cmd
		);
	}

	final public void showMessage(UiCommand aLink, UiCommand aSecondaryLink,
			int alignment) {
			messagePanel= new ButtonPanel(
				(ProductDescriptor) SkinRegistry.getInstance().getResource("page.message"), 
				aLink, aSecondaryLink, alignment);
		messagePanel.setActive(!hasPointerEvents());
		addItem(messagePanel);
	}

	/**
	 * Get top inset of the component. 
	 * Top inset refers to area in pixels that can not 
	 * be used to draw graphic elements on the canvas.
	 *
	 * @return Size of the static top area of the component.
	 */
	final public int getTopInset() {
		if (overlay != null) {
			return (super.getTopInset() + overlay.getState());
		} else {
			return super.getTopInset();
		}
	}

	public void onFire() {
		if (messagePanel != null) {
			messagePanel.syncSelection();
			repaint();
			if (pointerCommit) {
				UiCommand resultCommand= messagePanel.selected;
				if (resultCommand != null) {
					dispatchAction(resultCommand);
				}
			}
		}
	}

	public void onFireReleased() {
		if (!pointerCommit && messagePanel != null) {
			UiCommand resultCommand= messagePanel.selected;
			if (resultCommand != null) {
				dispatchAction(resultCommand);
			}
		}
	}
	
	final public void dismissPanel() {
		if (messagePanel != null) {
			messagePanel.visible= false;
			messagePanel.active= false;
			messagePanel= null;
		}
	}
}
