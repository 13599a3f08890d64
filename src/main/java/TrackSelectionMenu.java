/*
 * Shows a list of options as a menu and passes the user's pick to a ResultHandler. Each option
 * becomes a row labelled with its command text. A pick can come from fire, the right key, the
 * select command, or keys 1 to 9 and 0 for the first ten options, while the left key reports the
 * back choice. Most of these paths clear the label commands before forwarding.
 */
import javax.microedition.lcdui.Canvas;

/**
 * 	TrackSelectionMenu
 */
public final class TrackSelectionMenu
	extends GroupedListField
	implements ResultHandler
{
	/** The options array. */
	private Object[] options = null;
	
	/** The object to notify */
	private ResultHandler listener = null;
	
	/** The choice when pressing the LEFT key. */
	private Object lastChoice = null;
	
	/** A context information object to store by creator. */
	public Object context = null;
	
	//	Implementation --------------------------------------------------------
	/**
	 * 	Constructor.
	 */
	public TrackSelectionMenu(
		String title,
		Object[] options,
		ResultHandler listener,
		Object context)
	{
		super.populate(
				(TrackHeader) PageFactory.getInstance().getItem("page.optionsG"),
				buildItems(options),
				title,
				listener);
		super.setActionHandler(this);
		focusNavigation = false;
		
		this.options = options;
		this.listener = listener;
		// lastChoice is what the left key reports; here it is always the back command.
		lastChoice = Command2.OPTIONS_BACK;
		this.context = context;
		
		super.addLabelCommand(Command2.OPTIONS_BACK, true);
		super.addLabelCommand(Command2.OPTIONS_SELECT, false);
		super.setInputEnabled(true);
		
		// Find initial entry
		int idx = findIndexForward(true);
		if (idx >= 0)
		{
			selectItem(idx, false);
		}
	}
	
	/**
	 * 	buildItems
	 */
	private static MenuItemData[] buildItems(Object[] options)
	{
		MenuItemData[] items = new MenuItemData[options.length];
		for (int i = 0; i < options.length; i++)
		{
			String name = Command2.labelOf(options[i]);
			if (name.startsWith("<B>"))
			{
				// A leading <B> tag is dropped so rows show plain text; rows are numbered from 1
				// to match the number keys.
				name = name.substring(3, name.length());
			}
			
			items[i] = new MenuItemData(name, null, null);
			items[i].index = i + 1;
		}
		
		return items;
	}
	
	/**
	 * 	getSeparator
	 *	@return	an empty String
	 */
	public String getSeparator()
	{
		return "";
	}
	
	/**
	 * 	onLeftReleased
	 */
	public void onLeftReleased()
	{
		resetCommands();
		
		listener.accept(lastChoice);
	}
	
	/**
	 * 	onRightReleased
	 */
	public void onRightReleased()
	{
		onFireReleased();
	}
	
	/**
	 * 	onFireReleased
	 */
	public void onFireReleased()
	{
		resetCommands();
		
		listener.accept(
			options[getIndex()]);
	}
	
	/**
	 * 	Called when the user selects an item.
	 *	@param	action	the selected item
	 */
	public void accept(Object action)
	{
		resetCommands();
		// The select command becomes the option under the cursor; any other command is passed on
		// unchanged.
		if (action == Command2.OPTIONS_SELECT)
		{
			listener.accept(
				options[getIndex()]);
		}
		else
		{
			listener.accept(action);
		}
	}
	
	/**
	 * 	keyPressed
	 */
	public void keyPressed(int keycode)
	{
		UiManager.getInstance().resetIdleTimer();
		super.keyPressed(keycode);
	}
	
	/**
	 * 	keyReleased
	 */
	public void keyReleased(int keycode)
	{
		if (keycode >= Canvas.KEY_NUM1 && keycode <= Canvas.KEY_NUM9)
		{
			// KEY_NUM1 maps to option 0, so key 3 picks the third option; keys past the option
			// count are ignored.
			int index = keycode - Canvas.KEY_NUM1;
			if (index >= 0 && index < options.length)
			{
				if (index < items.length)
				{
					resetCommands();
					super.addLabelCommand(options[index], true);
				}
				
				listener.accept(options[index]);
			}
		}
		else if (keycode == Canvas.KEY_NUM0)
		{
			// Key 0 selects the tenth entry
			if (9 < options.length)
			{
				// The option appears as a label command only when a row exists for it, but the
				// listener is told either way.
				if (9 < items.length)
				{
					resetCommands();
					super.addLabelCommand(options[9], true);
				}
				
				listener.accept(options[9]);
			}
		}
		else
		{
			super.keyReleased(keycode);
		}
	}
}
