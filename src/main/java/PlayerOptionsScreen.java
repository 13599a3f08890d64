/*
 * Player screen that offers an Options command and, when it is chosen, hands the display to the
 * platform menu of option items, with the constructor's Handler receiving the pick. updateLayout
 * first scrolls the page so the wheel centre moves toward the middle of the options area when that
 * area is smaller than the page background. It then runs the superclass layout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The PlayerOptionsScreen contains the options that can be used
 * on the whole player at the moment when player screen is active.
 */
public final class PlayerOptionsScreen extends PlayerScreen {
	private Command optionsCommand = null;
  	private Handler listener;

  	public final void updateLayout() {
  		Image wheelImage = ImageCache.loadImage( wheelPage.wheelImageName );
  		SaveHeader saveHeader = (SaveHeader) SkinRegistry.getInstance().getResource ( "player.image.buttonBackground" );
  		Image background = ImageCache.loadImage( saveHeader.title );		
  		if ( pageOptions.width < page.background.getWidth() || pageOptions.height < page.background.getHeight() ) {
  			int x = pageOptions.width / 2;
  			// Example: a 240x300 area and a 40-high background give x 120 and y 130; a 200x200
  			// wheel at 20,50 has its centre at 120,150, so y stays 130 and the page scrolls by
  			// 0,-20.
  			int y = ( pageOptions.height - background.getHeight() ) / 2;
  			int wx = wheelPage.wheelX + wheelImage.getWidth() / 2;
  			int wy = wheelPage.wheelY + wheelImage.getHeight() / 2;
  			if ( y > wy ) y = wy;
  			page.scrollBy( x - wx, y - wy );
  		}  	
  	  super.updateLayout();
  	}
	
	
    public final void onShow() {
        if(getOptionItems().length > 0) {
        	// Created once and reused, because commandAction matches it by identity.
        	if ( optionsCommand == null ) {
        		optionsCommand = new Command( Application.translate( "player.cmd.options" ), Command.ITEM, 1 );
        	}
        	addCommand(optionsCommand);
        }
    }
    
    /**
     * Rebuilt on each call: debug logging in debug builds, the sync command every time, then help
     * only when the help key has a translation.
     */
    private UiCommand[] getOptionItems() {
      Vector items = new Vector();
      if ( Application.isDebug() ) {
        items.addElement( UiCommand.debugLoggingCmd );
      }
      items.addElement(PlaylistPlayer.syncCommand);

      if ( Application.hasTranslation( getHelpPageKey() ) ) {
        items.addElement( UiCommand.pageHelpCmd );
      }
      UiCommand[] options = new UiCommand[items.size() ];
      items.copyInto( options );
      return options;
    }

  public final void commandAction( Command command, Displayable displayable ) {
    if (command == defaultCommand) {
      super.commandAction(command, displayable);
    } else if (command == optionsCommand) {
    	Platform2.getInstance().setScreen((AppCanvas) null, sdaTitle.text);
    	Platform2.getInstance().showMenuWithActions( Application.translate("options.title"),
    			getOptionItems(), listener, UiCommand.backToWheelPage, UiCommand.optionsSelectCmd );
    }
  }
  
  public PlayerOptionsScreen(Handler listener)
  {
  	this.listener = listener;
  }

  public static String getHelpPageKey() {
    return "pageHelp.wheelPage";
  }
}
