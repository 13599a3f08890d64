import java.util.Vector;

// A command handler to display a context menu and then handle the selected action
public final class OptionsCommandHandler implements ResultHandler {
    private ItemScreen screen = null;
    private Callback callback = null;
    private Object[] options = null;

    public OptionsCommandHandler(Object screen, Callback callback)
    {
        this(screen, callback, true, null);
    }

    private OptionsCommandHandler(Object screen, Callback callback,
        boolean showOptionsIcon, Object[] optionsMenu)
    {
        this.screen = (ItemScreen)screen;
        this.callback = callback;
        this.options = optionsMenu;

        // Update the UI
        this.screen.setActionHandler(this);
        this.screen.resetCommands();
        this.screen.addLabelCommand(Command2.SHOP_BACK, true);
        if (showOptionsIcon == true)
            this.screen.addLabelCommand(Command2.SHOP_OPTIONS, false);
        this.screen.setActionHandler(this);
    }

    public final void accept(Object command)
    {
        // Back
        if (command == Command2.SHOP_BACK)
        {
            if (callback.isActive()) {
                callback.confirmCancel();
            } else {
                accept(Command2.BACK_TO_WHEEL_HOME);
            }
            return;
        }

        // Options
        if (command == Command2.SHOP_OPTIONS)
        {
            // Create menu items
            Vector items = new Vector();
            boolean downloadDonePlayer = false;
            if (options != null)
            {
                for (int i = 0; i < options.length; i++)
                {
                    items.addElement(options[i]);
                    if (options[i] == Command2.DOWNLOAD_DONE_PLAYER)
                        downloadDonePlayer = true;
                }
            }

            // If we are running as a wheel-only app, add options specific to the wheel
            if (UiManager.getInstance().wheelOnly == true)
            {
                items.addElement(Command2.BACK_TO_WHEEL_HOME);
                items.addElement(Command2.LW_MENU_SHOP);
            } else
            {
                // Do not show the player options if the "Download done player" menu item is available
                if (downloadDonePlayer == false)
                    items.addElement(Command2.SHOP_PLAYER_OPTIONS);
            }

            // Display the menu
            Object[] theOptions = new Object[items.size()];
            items.copyInto(theOptions);

            UiManager.getInstance().showMenu(AppBase.getString("shop.options.title"), theOptions, this);
            return;
        }

        // Options screen back
        if (command == Command2.OPTIONS_BACK)
        {
            // Restore the item screen
            UiManager.getInstance().setCurrent2(screen);
            return;
        }

        // Options screen select
        if (command == Command2.OPTIONS_SELECT)
        {
            screen.onFirePressed();
            return;
        }

        // Options
        if (command instanceof TitledOption)
        {
            TitledOption option = (TitledOption)command;
            Navigator.getInstance().runOption(option);
            return;
        }

        // Handle player options
        if (command == Command2.SHOP_PLAYER_OPTIONS)
        {
            Navigator.getInstance().showHome();
            return;
        }
        
        // Exit application
        if (command == Command2.MSG_EXIT)
        {
            Navigator.getInstance().exit();
            return;
        }

        // Callbacks
        callback.accept(command);
    }
}
