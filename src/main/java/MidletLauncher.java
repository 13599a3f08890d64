/*
 * Application subclass that adjusts shared UI and media settings around the base startup. The
 * constructor turns on show-all-first and auto start, and hides titles for style 128. startup,
 * after the base startup, copies playlist page values into the radio-button colors, disables
 * player scrolling and turns off MP4 and Lyrics3 tag reading.
 */
import javax.microedition.midlet.MIDlet;

public final class MidletLauncher extends AppBase2 {

	private static boolean started = false;

	private boolean autoStart = false;
	
    public MidletLauncher(MidletHost m, int style) {
    	super(m);
		MediaListModel.showAllFirst = true;
		autoStart = true;
		if (style == 128) {
			PlayerScreen2.hideTitles();
		}
    }
	
	public void applyLanguage(MIDlet m) {
		super.applyLanguage(m);
	}
	
	public void quit() {
		super.quit();
	}

	public void initScreens() {
		AppConfig cfg = AppBase.getInstance().config;
		LicenseClock.runOperation(3, cfg.dictionary.table, getFifoProperty());
	}

	/**
	 * The static flag lets only the first call in the process try; later calls return false. The
	 * result is true only if SMS is supported and the port named by the SMS-Port property opens.
	 */
	public boolean registerSmsPort() {
		if (started) {
			return false;
		}
		started = true;

		boolean opened = false;
		if (SmsPort.isSupported()) {

			try {
				SmsPort smsPort = new SmsPort();
				MIDlet m = (MIDlet) midlet;
				String sn = m.getAppProperty("SMS-Port");
				opened = smsPort.open(sn);
				MediaDownloadTask.textMode = true;
			} catch (Exception e) {
	            AppBase.logError(326378, e);
			}

		}
		return opened;
	}

	public void startup() {
		super.startup();
		PageFactory f = PageFactory.getInstance();
		TrackHeader tiv = (TrackHeader) f.getItem("page.playlist");
		// Uses the playlist item's length and flags values as the radio-button on and off colors.
		RadioButton.onColor = tiv.length;
		RadioButton.offColor = tiv.flags;
		PlayerScreen2.scrollDisabled = autoStart;
		TrackInfoFormatter.resetPlainStyle();
		if (AppBase.getInstance().config.getBoolean("workAroundPreviewLockedFiles", false)) {
			PreviewFileFixer.restoreLockedFiles();
		}
		MediaTagReader.setMp4Enabled(false);
		MediaTagReader.setLyrics3Enabled(false);
	}

	public void initBacklight() {
		// Without an outer display the base backlight setup runs; otherwise an outer display
		// painter is set up, plus an adapter on R2 firmware.
		if (!AppBase.getInstance().config.getBoolean("hasOuterDisplay", false)) {
			super.initBacklight();
		} else {
			(new OuterDisplayPainter()).initialize(midlet);
			if (PlatformFlags.isR2Firmware) {
				new SecondaryDisplayAdapter(midlet);
			}
		}
	}

	public Placeholders createDisplay(TitledOption o) {
		return new ShopController(o);
	}

}
