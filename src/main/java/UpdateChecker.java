/**
 * The UpdateChecker asks the user if he wants to download a new playlist.
 */
public final class UpdateChecker extends BackgroundTask implements Handler {
  private TextInputHandler player = null;
  private UpdateCommand updateInfo = null;

  public UpdateChecker(TextInputHandler player, UpdateCommand commands) {
    this.player = player;
    this.updateInfo = commands;
  }

  /**
   * Does nothing; the prompt is shown from cancel.
   */
  public final void execute()
  {  	
  }
  public final void handle(UiCommand action) {
    if ( action == UiCommand.buyConfirmYes ) {      
      // The yes choice passes the update's track strings to AppManager; any other command,
      // including the error prompt's OK, calls player.getLayout.
      AppManager.getInstance().handleArgs(updateInfo.tracks);
    } else {
      player.getLayout();
    }
  }
  public final void cancel() {
	  Platform2 platform = null;
    String title = null;
    String text = null;
    boolean single = false;
    UiCommand left = null;
  	UiCommand right = null;
    	    
  	String cannotLoad = null;
    if ( !AppManager.getInstance().canGoBack() ) {
      cannotLoad = Application.translate( "update.err.notSupported" );
    }
    // Checked after the back check, so when both fail the missing-URL message is shown; this check
    // fails on an empty array or an empty first entry.
    if ( updateInfo.tracks.length == 0 || updateInfo.tracks[0].length() == 0 ) {
      cannotLoad = Application.translate( "update.err.noUrl" );
    }
    
    
    // An error gives a single OK prompt; otherwise the playlist name is shown with No on the left
    // and Yes on the right, and this object handles the reply.
    if ( cannotLoad != null ) {
      platform = Platform2.getInstance();
      title = Application.translate( "update.err.title" );
      text = cannotLoad;
      single = true;
      left = UiCommand.msgOkCmd;
      right = null;      
    } else {
      platform = Platform2.getInstance();
      title = Application.translate( "update.title" );
      text = updateInfo.playlistName;
      single = false;
      left = UiCommand.buyConfirmNo;
      right = UiCommand.buyConfirmYes;                 
    }
    
    platform.showPrompt(title, text, left, right, this, single);
  }
}
