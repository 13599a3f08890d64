import javax.microedition.lcdui.Graphics;

public final class ButtonPanel extends Widget {

	// ====== Private ======
	private ButtonItem primaryButton= null;//lhs
	private ButtonItem secondaryButton= null;//rhs
	private int buttonHeight= 15;
	private int sideMargin= 0;
	private int gap= 10;	

	private ProductDescriptor style= null;
	

	// ====== Public ======

	/** Copy of the position the panel was laid out at. */
	public TextPosition layout= null;

	/** Command of the selected button. */
	public UiCommand selected= null;


	/** 
	 * Create a button panel and initialize the buttons with the given
	 * commands.
	 *
	 * @param cmd0 command for left/button-1
 	 * @param cmd1 command for right/button-2, may be null
	 */
	public ButtonPanel(ProductDescriptor style, UiCommand cmd0, UiCommand cmd1, int flowType){	
		super(-3);
		this.style= style;
		initButtons(cmd0, cmd1);
	}
	
	final public void initButtons(UiCommand cmd0, UiCommand cmd1){
		//lhs
		primaryButton = new ButtonItem(style, cmd0);
		//rhs
		if(cmd1!= null){
			secondaryButton = new ButtonItem(style, cmd1);
		}

		visible= true;
		setFocused(true);
		enabled = true;
	}

	final public void paint(Graphics graphics) {
		if (graphics == null)
			return;
			
		if (active){
			primaryButton.paintButton(graphics);
			if (secondaryButton!= null)
				secondaryButton.paintButton(graphics);
		}
	}
	
	final public void selectPrimary() {
		selected= primaryButton.action;
		primaryButton.focused = true;
		primaryButton.pressed = true;
		if (secondaryButton!= null){
			secondaryButton.focused = false;
			secondaryButton.pressed = false;
		}
	}

	final public void selectSecondary() {
		if (secondaryButton!= null){
			selected= secondaryButton.action;
			secondaryButton.pressed = true;
			secondaryButton.focused = true;
			primaryButton.pressed = false;
			primaryButton.focused = false;			
		}else {
			selected= primaryButton.action;
			primaryButton.pressed = true;
			primaryButton.focused = true;
		}
	}

	/**
	 * Physical pressing.
	 */
	final public boolean pressAt(int x, int y){
		if(!visible){
			primaryButton.pressed = false;
			if(secondaryButton!= null){
				secondaryButton.pressed = false;
			}
			return false;
		}
		else
			return handlePointer(x, y, true);
	}
	
	final public boolean releaseAt(int x, int y){
		return handlePointer(x, y, false);
	}
	
	private boolean handlePointer(int x, int y, boolean press){
		if(primaryButton.hitTest(x, y)){
			if(press){
				selected= primaryButton.action;
			}
			selectPrimary();
			primaryButton.pressed = press;
			if(secondaryButton!= null)
				secondaryButton.pressed = false;			
			return true;
 		}else if(secondaryButton!= null && secondaryButton.hitTest(x, y)){
			if(press){
				selected= secondaryButton.action;
			}
			selectSecondary();
			primaryButton.pressed = false;
			secondaryButton.pressed = press;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Select the command of the pressed button.
	 */
	final public void syncSelection() {		
		if(primaryButton.pressed || secondaryButton == null){
			selected= primaryButton.action;
			primaryButton.pressed = true;
		}else{
			if(secondaryButton!= null && secondaryButton.pressed){
				selected= secondaryButton.action;
				secondaryButton.pressed = true;
			}
		}
	}

	final public void setActive(boolean activeness) {
		if (secondaryButton!= null) {
			primaryButton.focused = primaryButton.pressed && activeness;
			secondaryButton.focused = secondaryButton.pressed && activeness;
		}
	}

	/**
	 * Set the visibility of the panel.
	 */
	final public void show() {
		visible= true;
	}
	
	/**
	 * Lay out the buttons at the given position and advance it.
	 *
	 * @param tp next position in the flow
	 */
	final public void onEvent(TextPosition tp) {
		layout= tp.copy();

		// The basic sizes of buttons.
		Dimensions primarySize, secondarySize;	
		// Define the button sizes.
		if (secondaryButton!= null) {
			primarySize= primaryButton.getPreferredSize();
			secondarySize= secondaryButton.getPreferredSize();
			int primaryWidth= primarySize.width;
			int secondaryWidth= secondarySize.width;
			if (!primaryButton.useSingleImage){
				int maxWidth= primaryWidth > secondaryWidth? primaryWidth : secondaryWidth;				
				// Use equal widths when both buttons fit.
				if ((2*maxWidth + gap + 2*sideMargin) < tp.availableWidth){
					primaryWidth= maxWidth;
					secondaryWidth= maxWidth;
				}
			}

			// Secondary button on the right, primary to its left.
			secondaryButton.left= (tp.x + tp.width) - secondaryWidth - sideMargin;
			secondaryButton.top= tp.top;
			secondaryButton.width= secondaryWidth;
			secondaryButton.height= secondarySize.height;
			primaryButton.left= secondaryButton.left - primaryWidth - gap;
			primaryButton.top= secondaryButton.top;
			primaryButton.width= primaryWidth;
			primaryButton.height= primarySize.height;
		} else {	
			primarySize= primaryButton.getPreferredSize();
			primaryButton.left= (tp.x + tp.width) - primarySize.width - sideMargin;
			primaryButton.top= tp.top;
			primaryButton.width= primarySize.width;
			primaryButton.height= primarySize.height;
		}		
		// Keep the buttons above the bottom edge.
		if (primaryButton.top + primaryButton.height > tp.bottom - 2 - tp.bottomInset) {	
			int diff= primaryButton.top + primaryButton.height - tp.bottom + 2 + tp.bottomInset;
			primaryButton.top -= diff;
			if (secondaryButton!= null) 
				secondaryButton.top -= diff;
		}
		// Area that takes the pointer events.
		hitArea= new Bounds(primaryButton.left, primaryButton.top, tp.width, primaryButton.height);
		tp.advance(primaryButton.height);
	}	

	
}
