import javax.microedition.midlet.MIDlet;

/**
 * An application that uses a MIDlet as its starting point.
 **/

public abstract class AppMidlet extends AppManager {
	public GameMidlet midlet = null;
	private boolean started = false;
	public boolean enabled;

	/**
	 * Sets process-wide defaults for platform name, volume, library views and playlist cache
	 * before any screen exists.
	 */
	public AppMidlet(GameMidlet midlet, boolean enabled) {
		this.midlet = midlet;
		this.enabled = enabled;

		PlatformInfo.setPlatformName(  "TMO");
		MediaPlayback2.setDefaultVolume( 100 );
		LibraryList.showRecent = true;
		LibraryList.showAlbums = true;
		LibraryList.showFolders = true;

		PlaylistCache.setEnabled(true);
		PlaylistCache.setReloadAll( false );
		GenericListDocument.includeOddItem = true;

		// The class lookup probes for the remote control API; when it is absent, any exception is
		// swallowed and the app runs without the remote key handler.
		try {
			Class.forName("com.motorola.extensions.RemoteControl");

			// We have Remote Control API
			new RemoteKeyHandler().setNavigator( this );
			System.out.println( "RemoteControl handler installed" );
		}
		catch( Exception e ) {}
	}

	public final boolean canGoBack() {
		return true;
	}

	public final void handleArgs( String[] args ) {
		midlet.launchJad(args);
	}

	public final void initFlashBacklight() {
		AppDisplay appDisplay = new AppDisplay();
		appDisplay.start( midlet );
		if ( PlatformInfo.isLdUDevice() ) {
			String settingName = "FlashBacklightDurationSec";
			appDisplay.setBacklightDuration( ((MIDlet) midlet).getAppProperty(settingName) );
		}
	}

	public abstract void createMainScreen();

  public static void initPlugins()
  {
    new MediaPlayerLoader().initProperties( Application.getInstance().config.properties );

    // On devices where isLdUDevice is true, the ".apl" type is removed after the player properties
    // have been loaded.
    boolean useAacForPhone3g = PlatformInfo.isLdUDevice();
    if (useAacForPhone3g)
    {
      MediaTypeRegistry.getInstance().removeMimeType( ".apl" );
    }
  }

	public void initialize() {
		// Guard so initialization runs only once; later calls return immediately.
		if (started) return;
		started = true;

		setInstance(this);
		StreamUtil.setDebug( true );
		// initShop opens the stored settings and sets the language before any config value below
		// is read.
		initShop();

		String recordStore = ((MIDlet) midlet).getAppProperty( "MIDlet-useRecordStore" );
		// Only the exact value "true" resets file support; a missing attribute or any other value
		// leaves it unchanged.
		if ( recordStore != null && recordStore.equals( "true" ) ) {
			StoragePlatform.resetFileSupport();
		}
		initFlashBacklight();
		createMainScreen();
		initPlugins();
		{
			Settings config = Application.getInstance().config;
			// Unconfigured hard keys default to 0, and the last two key codes passed are always 0.
			int previousTrack = config.getInt( "hardkey.previousTrack", 0 );
			int playPause = config.getInt( "hardkey.playPause", 0 );
			int nextTrack = config.getInt( "hardkey.nextTrack", 0 );
			int stop = config.getInt( "hardkey.stop", 0 );
			Platform2.setKeyCodes( previousTrack, playPause, nextTrack, stop, 0, 0 );
		}

		MediaPlayerFactory.setEnabled( Application.getInstance().config.getBoolean( "superdistribution", false ) );
		MediaPlayback2 player = MediaPlayback2.getInstance();
		player.loaded = Application.getInstance().config.getBoolean( "useFileURIplayback", false );

    // getAppProperty returns null when the JAD lacks the attribute, so userAgent may be null.
    Downloader.userAgent = ((MIDlet) midlet).getAppProperty( "Midlet-deviceType" );
	}

	public final void onActivate() {
		midlet.exit(true);
	}

	public final void openWithExtra(TextInputHandler player, String extra,
                                  String title, String url, String shopUrl) {
		// extra must not be null; names ending in ".sdc" start a download, anything else a license
		// download.
		if (extra.endsWith(".sdc"))
    {
			switchState(new DownloadController(player, extra, title, url, shopUrl));
		} else {
			switchState(new LicenseDownloader(extra, title, url));
		}
	}

  public final void open( TextInputHandler player, String title,
                                 String location, String extraInfo )
  {
    switchState(
      new PreviewPlayer( player, title, location, extraInfo ) );
  }

	/**
	 * The argument is ignored; every call switches to the playlist screen.
	 */
	public final void setRunning( boolean isRunning ) {
    switchState( new PlaylistScreen() );
	}

    public final void initShop() {
    Settings.setLoadEnglish( false );
	 	// A missing attribute gives null, which is passed on as the shop URL.
	 	String shopUrl = ((MIDlet) midlet).getAppProperty( "Midlet-shop" );
		Settings.setShopUrl(shopUrl);
		StoragePlatform platform = new StoragePlatform();
		platform.openSettings();

		String lang = (String) Application.getInstance().config.serverProperties.get("language");
		Application.getInstance().config.setLanguage(lang);
	}
}
