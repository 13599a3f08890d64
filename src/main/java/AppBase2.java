import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * An application that uses a MIDlet as its starting point.
 **/

public abstract class AppBase2 extends Navigator {
	public MidletHost midlet = null;
	private boolean started = false;

	/**
	 * Sets the process-wide default volume before any screen exists.
	 */
	public AppBase2(MidletHost midlet) {
		this.midlet = midlet;

		MediaPlayback.setDefaultVolume( 100 );

		// The class lookup probes for the remote control API; when it is absent, any exception is
		// swallowed and the app runs without the remote key handler.
		try {
			Class.forName("com.motorola.extensions.RemoteControl");

			// We have Remote Control API
			new RemoteControlHandler().setListener( this );
			System.out.println( "RemoteControl handler installed" );
		}
		catch( Exception e ) {}
	}

	public final boolean canGoBack() {
		return true;
	}

	public final void openUrls( String[] args ) {
		midlet.launchJad(args);
	}

	public void initBacklight() {
		PanelScreen appDisplay = new PanelScreen();
		appDisplay.initialize( midlet );
		if ( PlatformFlags.isR2UFirmware ) {
			String settingName = "FlashBacklightDurationSec";
			appDisplay.setBacklightDuration( midlet.getAppProperty(settingName) );
		}
	}

	public abstract void initScreens();

	public abstract boolean registerSmsPort();

	public abstract Placeholders createDisplay(TitledOption o);

  public final void initPlugins()
  {
    new FifoPlayerFactory().configure( AppBase.getInstance().config.userSettings, getFifoProperty() != null );

    // On devices where isR2UFirmware is true, the ".apl" type is removed after the player properties
    // have been loaded.
    boolean useAacForPhone3g = PlatformFlags.isR2UFirmware;
    if (useAacForPhone3g)
    {
      CodecRegistry.getInstance().removeMimeType( ".apl" );
    }
  }

	public void startup() {
		// Guard so initialization runs only once; later calls return immediately.
		if (started) return;
		started = true;

		setInstance(this);
		StreamUtil.setDebug( true );

		String recordStore = midlet.getAppProperty( "MIDlet-useRecordStore" );
		// Only the exact value "true" resets file support; a missing attribute or any other value
		// leaves it unchanged. The reset must come before the storage is created.
		if ( recordStore != null && recordStore.equals( "true" ) ) {
			FileStorage.reset();
		}
		// applyLanguage opens the stored settings and sets the language before any config value below
		// is read.
		applyLanguage( midlet );
		// the font chosen on the settings page
		UiManager.fontSize = AppBase.getInstance().config.getUserInt( "fontSize", UiManager.fontSize );
		UiManager.boldFont = AppBase.getInstance().config.getUserBoolean( "boldFont", UiManager.boldFont );
		initBacklight();
		initScreens();
		initPlugins();
		{
			AppConfig config = AppBase.getInstance().config;
			// Unconfigured hard keys default to 0, and the last two key codes passed are always 0.
			int previousTrack = config.getInt( "hardkey.previousTrack", 0 );
			int playPause = config.getInt( "hardkey.playPause", 0 );
			int nextTrack = config.getInt( "hardkey.nextTrack", 0 );
			int stop = config.getInt( "hardkey.stop", 0 );
			UiManager.setKeyCodes( previousTrack, playPause, nextTrack, stop, 0, 0 );
		}

		Superdistribution.setDebugMode( AppBase.getInstance().config.getBoolean( "superdistribution", false ) );
		MediaPlayback player = MediaPlayback.getInstance();
		player.ready = AppBase.getInstance().config.getBoolean( "useFileURIplayback", false );

    // getAppProperty returns null when the JAD lacks the attribute, so the device type may be null.
    StreamLoader.defaultLocale = midlet.getAppProperty( "Midlet-deviceType" );
	}

	public void quit() {
		midlet.exit(true);
	}

	public String getFifoProperty() {
		String result= midlet.getAppProperty("Midlet-fifo");
		return (result != null && PlatformFlags.isR2UFirmware)? result : null;
	}

	public final void openPageWithCache(Callback player, String url, String title, String artist,
			String fileName, String extension, int bufferSeconds, int expectedLength, Vector vector) {
		startWorker(new MediaDownloadTask(player, url, title, artist, fileName, extension,
				bufferSeconds, expectedLength, vector));
	}

	public final void openDownload(Callback player, String url, String fileName, String title,
			String artist) {
		startWorker(new MediaDownloadTask(player, url, title, artist, fileName, null, -1, -1, null));
	}

  public final void openPage( Callback player, String location, String title,
                                 String artist, String format, int seconds, int size )
  {
    startWorker(
      new PreviewPlayer( player, location, title, artist, format, seconds, size ) );
  }

	public final void openDownloader(LicenseDownloader downloader) {
		startWorker(downloader);
	}

	/**
	 * Switches to the home state: true for the start view, false for the library view.
	 */
	public final void setRunning( boolean isRunning ) {
    startWorker( new PlaylistController( isRunning ) );
	}

	/**
	 * Enters the home state; the first entry also starts the SMS receiver.
	 */
	public final void enter() {
		setRunning(true);
		registerSmsPort();
	}

	public final void showHome() {
		setRunning(true);
	}

	public final void goBack() {
		setRunning(false);
	}

	/**
	 * The home state quits the application; any other state returns home.
	 */
	public final void close() {
		if (current instanceof PlaylistController) {
			exit();
		} else {
			showHome();
		}
	}

	public final void exit() {
		quit();
	}

	/**
	 * Opens the shop at the first of the given URLs.
	 */
	public final void openWheel(String[] urls) {
		runOption(new TitledOption("shop.defaultTitle", true, urls[0]));
	}

	/**
	 * A memory card was inserted or removed: the library is shown again and rescanned.
	 */
	public final void onRootChanged(String root) {
		if (current instanceof PlaylistController) {
			((PlaylistController) current).showPlaylistAndRescan();
		}
	}

	public final Placeholders createWorker(TitledOption option) {
		return createDisplay(option);
	}

	public final String getOption(String key) {
		return AppBase.getInstance().config.getString(key);
	}

	public final String localize(String id) {
		return AppBase.getString(id);
	}

	public final void refresh() {
		if (UiManager.getInstance().currentScreen instanceof Canvas) {
			((Canvas) UiManager.getInstance().currentScreen).repaint();
		}
	}

	public final void showPage(Callback callback, String title, String left, String middle, String right, int anchor, int warn) {
		UiManager.getInstance().showDialog(title, middle, left, right, callback);
	}

	public final void showList(Callback listener, String title, String left, String middle, String right, String oftenUsed, int activeIndex, int warn, Vector elements) {
		Object[] items = new Object[elements.size()];
		elements.copyInto(items);
		UiManager.getInstance().showMenu(title, items, listener);
	}

	public final void showDialog(Callback listener, String title, String left, String middle, String right) {
		UiManager.getInstance().showDialog(title, middle, left, right, listener);
	}

    public void applyLanguage(MIDlet m) {
		// The dictionary is loaded once, for the stored language, instead of English first.
		AppConfig.setLoadDictionary( false );
		FileStorage platform = new FileStorage( this );
		platform.initialize( m );

		AppBase.getInstance().config.setLanguage( AppBase.getInstance().getLanguage() );
	}
}
