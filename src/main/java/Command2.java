/*
 * Defines the commands the UI offers as shared constants, each holding a string-table key, an
 * optional shorter key and a MIDP command type. Labels are resolved through AppBase only when
 * asked for, so the current string table decides the text. The static helpers accept either a
 * Command2 or a plain String key, letting callers mix both kinds in one menu.
 */
import javax.microedition.lcdui.Command;

public class Command2
{
  /**
   * Some keys repeat, as in STREAMING_CANCEL and STREAMING_CANCEL_ALT or MSG_OK and MSG_OK_ALT;
   * each constant is still a separate object, and the MSG_OK pair also differs in command type.
   */
  public static final Command2
    BACK                    = new Command2( "back" ),
    NONE                    = new Command2( "" ),
    MY_TRACKS               = new Command2( "wp.cmd_mytracks" ),
    SETTINGS                = new Command2( "cmd.Settings" ),
    BACK_TO_WHEEL_PAGE      = new Command2( "cmd.backToWheelPage" ),
    BACK_TO_WHEEL_HOME      = new Command2( "cmd.backToWheelHome", "cmd.backToWheelHomeShort" ),
    NEXT_SONG               = new Command2( "player.cmd.nextSong" ),
    PREVIOUS_SONG           = new Command2( "player.cmd.previousSong" ),
    PLAY                    = new Command2( "player.cmd.play" ),
    PAUSE                   = new Command2( "player.cmd.pause" ),
    STOP                    = new Command2( "player.cmd.stop" ),
    BLANK                   = new Command2( "" ),
    VOLUME_UP               = new Command2( "player.cmd.volumePlus" ),
    VOLUME_DOWN             = new Command2( "player.cmd.volumeMinus" ),
    REPEAT_ON               = new Command2( "player.cmd.repeat.on" ),
    REPEAT_OFF              = new Command2( "player.cmd.repeat.off" ),
    RANDOM_ON               = new Command2( "player.cmd.random.on" ),
    RANDOM_OFF              = new Command2( "player.cmd.random.off" ),
    CANCEL                  = new Command2( "msg.cmd.cancel" ),
    MSG_BACK                = new Command2( "msg.cmd.back" ),
    MSG_OK                  = new Command2( "msg.cmd.ok",                   Command.OK ),
    MSG_EXIT                = new Command2( "msg.cmd.exit",                 Command.EXIT ),
    JUKEBOX_OPTIONS         = new Command2( "jukebox.cmd.options" ),
    JUKEBOX_SORT_TITLE      = new Command2( "jukebox.options.sort.title" ),
    JUKEBOX_SORT_ARTIST     = new Command2( "jukebox.options.sort.artist" ),
    JUKEBOX_RANDOM          = new Command2( "jukebox.options.random" ),
    JUKEBOX_VERSION         = new Command2( "jukebox.options.version" ),
    SHOP_OPTIONS            = new Command2( "shop.cmd.options" ),
    SHOP_BACK               = new Command2( "shop.cmd.back" ),
    SHOP_PLAYER_OPTIONS     = new Command2( "shop.options.player" ),
    OPTIONS_BACK            = new Command2( "options.cmd.back" ),
    OPTIONS_SELECT          = new Command2( "options.cmd.select",           Command.OK ),
    STREAMING_CANCEL        = new Command2( "streaming.button.cancel",      Command.CANCEL ),
    STREAMING_CANCEL_ALT    = new Command2( "streaming.button.cancel",      Command.CANCEL ),
    DOWNLOAD_DONE_PLAYER    = new Command2( "download.done.cmd.player" ),
    DOWNLOAD_DONE_SHOP      = new Command2( "download.done.cmd.shop" ),
    ERROR_DIALOG_OK         = new Command2( "errorDlg.cmd.ok",              Command.OK ),
    LW_MENU_SHOP            = new Command2( "lwMenu.shop" ),
    SHAZAM                  = new Command2( "cmd.shazam" ),
    DEBUG_LOGGING           = new Command2( "debug.logging" ),
    DEBUG_LOGGING_CLEAR     = new Command2( "debug.logging.clear" ),
    DEBUG_DELETE_SRL        = new Command2( "debug.deleteSRL" ),
    DOWNLOAD_TRACKS         = new Command2( "cmd.downloadTracks" ),
    PAGE_HELP               = new Command2( "pageHelp.cmd", Command.HELP ),
    SHOW_VOLUME_SCREEN      = new Command2( "cmd.showVolumeScreen" ),
    MSG_OK_ALT              = new Command2( "msg.cmd.ok" ),
    OK                      = new Command2( "cmd.ok",                       Command.OK ),
    EXIT                    = new Command2( "cmd.exit",                     Command.EXIT ),
    RETURN                  = new Command2( "cmd.return",                   Command.BACK ),
    PROGRESS                = new Command2( "cmd.progress" ),
    SHOW_PAGE               = new Command2( "cmd.showPage" );

  /**
   * These are string-table keys, not display text; shortLabel stays null unless the two-key
   * constructor is used.
   */
  public String
    label = null,
    shortLabel = null;

  /**
   * Holds a MIDP Command type constant; the single-key and two-key constructors leave it at
   * Command.ITEM.
   */
  public int
    priority = Command.ITEM;

  public Command2( String s ) {
    label = s;
  }

  public Command2( String s, int prio  ) {
    label = s;
    priority = prio;
  }

  public Command2( String label, String shortLabel  ) {
    this.label = label;
    this.shortLabel = shortLabel;
  }



  /**
   * Looks the key up on each call, so a changed string table shows up without rebuilding the
   * command.
   */
  public String getLabel() {
    return AppBase.getString( label );
  }

  public String getShortLabel() {
    // Falls back to the full label when no short key was given, which holds for every constant but
    // BACK_TO_WHEEL_HOME, or when the string table lacks the short key.
    if ( shortLabel == null || !AppBase.hasString( shortLabel ) ) {
      return getLabel();
    }
    else {
      return AppBase.getString( shortLabel );
    }
  }



  /**
   * Anything that is not a Command2 is cast to String and looked up as a key, so an argument of
   * another type throws ClassCastException.
   */
  public static final String labelOf( Object command ) {
    return ( command instanceof Command2 ) ? ((Command2) command).getLabel() : AppBase.getString( (String) command );
  }
  
  /**
   * Returns the unresolved key, e.g. "player.cmd.play" for PLAY; a String argument comes back
   * unchanged.
   */
  public static final String rawLabelOf( Object command ) {
    return ( command instanceof Command2 ) ? ((Command2) command).label : (String) command;
  }

  public static final String shortLabelOf( Object command ) {
    return ( command instanceof Command2 ) ? ((Command2) command).getShortLabel() : AppBase.getString( (String) command );
  }

  /**
   * Plain String commands always report Command.ITEM, matching the default of a Command2 built
   * without a type.
   */
  public static final int priorityOf( Object command ) {
    return ( command instanceof Command2 ) ? ((Command2) command).priority : Command.ITEM;
  }
  
}
