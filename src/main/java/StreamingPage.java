/*
 * Shows the progress of a download or preview: cover art and texts, a download bar with a
 * percentage, and a playback bar with times. onRegion() only stores byte counts. The periodic
 * tickTransition() turns those counts, and the position and duration from MediaPlayback2, into bar
 * and text updates, and swaps in the finish buttons once every byte has arrived. getLayout() must
 * run before tickTransition(), because it creates the bars and text items that the tick updates.
 * Commands go to the handler given at construction.
 */
import javax.microedition.lcdui.Canvas;

public final class StreamingPage extends MessageScreen implements RegionListener {

	private TrackInfoPanel messageView = null;
	private String title = null;
	private TextItem2 downloadBar = null;
	public ProgressBar2 downloadProgress = null;
	private String playText = null;
	private TextItem2 playBar = null;
	public ProgressBar2 playProgress = null;
	private TextItem chargedNote = null;
	private boolean doneShown = false;
	public boolean previewMode = false;
	public boolean layoutPending = false;
	private boolean bufferingSeen = false;
	public TextInputHandler listener = null;
	private int bytesDone = 0;
	private int bytesTotal = 0;

	/**
	 * Uses the page.streaming skin when it exists, otherwise page.message. The text is shown bold
	 * under the description.
	 */
	public StreamingPage(TextInputHandler handler, String titleTxt, String txt, String descriptionTxt, boolean previewDn) {
		super(titleTxt, null, null, (ProductDescriptor) SkinRegistry.getInstance().getResourceOr("page.streaming",
				"page.message"));

		messageView = new TrackInfoPanel(theme, true);
		messageView.setTexts(descriptionTxt, new StringBuffer().append("<B>").append(txt).toString(), null, null, null, null);

		listener = handler;
		super.setHandler(listener);
		previewMode = previewDn;
	}

	/**
	 * Only stores the values; tickTransition() applies them on its next run.
	 */
	public final void onRegion(int bytesReceived, int bytesTotal0, int kbitRate, int transferRate, boolean visible) {
		bytesDone = bytesReceived;
		bytesTotal = bytesTotal0;
		transitionVisible = visible;
	}

	public final void onSelect(CachedImage coverArtObj) {
		messageView.setImage(coverArtObj);
		// Clears the guard so relayout() really runs after the image changes the panel size.
		layoutPending = false;
		relayout();
		repaint();
	}

	public final void setEnabled(boolean enabled) {
	}

	public final void onAction(UiCommand command) {
		listener.handle(command);
	}

	/**
	 * layoutPending lets only the first call since the last sizeChanged() or onSelect() do the
	 * work. Both bars get the screen width less twice the download bar's left offset; for example
	 * 240 - 2 * 10 = 220.
	 */
	public final void relayout() {
		if (layoutPending)
			return;

		layoutPending = true;
		super.relayout();

		if (downloadProgress != null) {
			Rect progressBounds = downloadProgress.bounds;
			int width = getScreenSize().width - (2 * progressBounds.left);
			progressBounds.width = width;
			downloadProgress.bounds = progressBounds;

			Rect playBounds = playProgress.bounds;
			playBounds.width = width;
			playProgress.bounds = playBounds;
		}
	}

	public final void sizeChanged(int width, int height) {
		layoutPending = false;
		super.sizeChanged(width, height);
	}

	public final void getLayout() {

		MenuCanvas canvas = this;

		String labelTxt = null;

		canvas.addItem(messageView);

		super.addSpacer();

		if (previewMode) {
			title = Application.translate("preview.preparing");
		} else {
			title = Application.translate("download.preparing");
		}

		downloadBar = new TextItem2(theme, title, -1);
		downloadBar.visible = true;
		canvas.addItem(downloadBar);

		ParsedSettings progressStyle = (ParsedSettings) SkinRegistry.getInstance().getResource("streaming.progressBar");
		downloadProgress = new ProgressBar2(progressStyle);
		canvas.addItem(downloadProgress);

		super.addSpacer();

		playText = Application.translate("download.playProgressTxt");
		playBar = new TextItem2(theme, playText, -1);
		playBar.visible = true;

		// The play text and bar are always created, because tickTransition() updates them, but
		// they are added only when playback during download is on.
		boolean playWhile = Application.getInstance().config.getBoolean("playWhileDownload", true);
		if (playWhile) {
			canvas.addItem(playBar);
		}

		playProgress = new ProgressBar2(progressStyle);
		if (playWhile) {
			super.addItem(playProgress);
		}

		if (!previewMode) {

			labelTxt = Application.translate("download.playing");

			TextItem2 tipTxt = new TextItem2(theme, labelTxt);
			tipTxt.loadFont("mediumItalicFont");

			// An empty translation leaves its item off the screen.
			if (labelTxt.length() != 0)
				canvas.addItem(tipTxt);

			String tip = new StringBuffer().append(Application.translate("download.charged")).append("\n ").toString();

			chargedNote = new TextItem(theme, tip);

			if (tip.length() != 0)
				canvas.addItem(chargedNote);
		}

		showPlayPrompt();

		super.onStateChange(true);
	}

	/**
	 * Runs repeatedly. A position past the duration raises the duration; for example position 95
	 * with duration 90 shows 95 / 95.
	 */
	public final void tickTransition() {

		downloadProgress.setProgress(bytesDone, bytesTotal);

		MediaPlayback2 pb = MediaPlayback2.getInstance();
		int dur = pb.getDurationSeconds();
		int pos = pb.getPositionSeconds();

		if (pos > dur) {
			dur = pos;
		}

		playProgress.setProgress(pos, dur);

		// Times are shown once the duration is known (not 0 or -1) or playback has moved.
		if ((dur != 0 && dur != -1) || pos != 0) {

			if (!bufferingSeen && pb.getState() == MediaPlayback2.STATE_PLAYING) {
				bufferingSeen = true;
			}

			playBar.text = new StringBuffer().append(playText).append(" ").append(Platform2.formatTime(pos)).append(
					" / ").append(Platform2.formatTime(dur)).toString();
		} else {
			playBar.text = playText;
		}

		StreamUtil.resetPowerTimer();

		if (bytesTotal > 0) {
			// Widened to long so bytesDone * 100 cannot overflow int on files over about 21 MB;
			// 512,000 of 2,048,000 gives 25.
			int percent = (int) (((long) bytesDone * 100) / bytesTotal);
			downloadBar.text = (new StringBuffer().append(title).append(" ").append(percent).append("%").toString());
		}

		// Runs once, when every expected byte has arrived; doneShown stops it from repeating, and
		// a zero total never counts as done.
		if (bytesDone == bytesTotal && !doneShown && bytesTotal != 0) {
			doneShown = true;
			downloadBar.loadFont("mediumBoldFont");

			if (chargedNote != null) {
				chargedNote.setText(Application.translate("download.done.msg2"));
				chargedNote.relayout();
			}

			downloadProgress.active = false;

			if (!previewMode) {
				if (super.messagePanel != null) {
					// The shop button is offered only when the handler reports it as valid.
					if (listener.isValid()) {
						super.messagePanel.initButtons(UiCommand.downloadDoneShopCmd, UiCommand.downloadDonePlayerCmd);
					} else {
						super.messagePanel.initButtons(UiCommand.downloadDonePlayerCmd, null);
					}

					super.messagePanel.onEvent(super.messagePanel.layout);

					chargedNote.setText(Application.translate("download.done.msg2"));
					chargedNote.relayout();
				} else {
					super.attachCommands();
					finishPlayback();
				}
			}
		}

		super.tickTransition();
	}

	/**
	 * Abort is a message button where the platform supports feature A, and a menu command
	 * otherwise.
	 */
	private void showPlayPrompt() {
		boolean backBtnAbort = Platform2.getInstance().supportsFeatureA();

		if (backBtnAbort) {
			super.showMessage(UiCommand.streamingCancelA, null, 0);
		} else {
			super.addMenuCommand(UiCommand.streamingCancelA, true);
		}
	}

	/**
	 * Adds the finish commands. When no command would be added, backToWheelHome is added so there
	 * is always a way out.
	 */
	private void finishPlayback() {
		boolean haveBtn = false;

		boolean exitApp = Application.getInstance().config.getBoolean("shutDownAtEndOfDLorPV", false);
		if (!exitApp) {

			boolean touchMode = Platform2.getInstance().isTouchEnabled();

			super.addMenuCommand(touchMode ? UiCommand.backToWheelHome : UiCommand.downloadDonePlayerCmd, true);

			haveBtn = true;
		}

		if (listener.isValid()) {
			super.addMenuCommand(UiCommand.downloadDoneShopCmd, true);
			haveBtn = true;
		}

		if (!haveBtn) {
			super.addMenuCommand(UiCommand.backToWheelHome, true);
		}
	}

	public final void refresh() {
		repaint();
	}

	public final void keyPressed(int keyCode) {
		// onResume() runs before the normal key handling on every key press.
		Platform2.getInstance().onResume();

		super.keyPressed(keyCode);
	}
}
