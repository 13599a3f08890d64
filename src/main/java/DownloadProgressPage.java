/** download progress page. */
public final class DownloadProgressPage
extends SubtitledPage
implements Surface
{
	/**
	 * Built in the constructor, so it exists before syncExtraItems adds it.
	 */
	public TrackView messageBox;
	private String statusText;
	private TextLabel statusLabel;
	public ProgressBar progressBar;
	private String playProgressText;
	public TextLabel playProgressLabel;
	public ProgressBar prefetchBar;
	/**
	 * Set by setRegion: bytesTotal -1 means the size is unknown, and 0 means nothing has been
	 * reported yet.
	 */
	private int bytesDone;
	private int bytesTotal;
	private boolean doneShown;
	public boolean preview;
	/**
	 * While true, relayout does nothing; setItem, sizeChanged and the Sony Ericsson branch clear
	 * it so the next relayout runs again.
	 */
	public boolean layoutPending;
	/**
	 * Once playback has reached player state 2 and then returns to no duration at position zero,
	 * the end flag blanks the play label for good.
	 */
	private boolean playedOnce;
	private boolean endMessageShown;
	public Callback downloadState;
	private TextLabel2 chargedNote;
	private String prefetchMessage;

	/** ctor. */
	public DownloadProgressPage(final Callback downloadState, final String albumTitle, final String trackTitle, final String topTitle, final boolean preview)
	{
		super(
			albumTitle, 
			null, 
			null,
			(TrackHeader) PageFactory.getInstance().getItemOr("page.streaming", "page.message"));
		// Stays null unless showPrefetchMsg is enabled.
		this.prefetchMessage = null;
		this.bytesTotal = 0;
		this.bytesDone = 0;
		this.downloadState = downloadState;
		this.preview = preview;
		messageBox = new TrackView(theme, true);
		messageBox.setTrackInfo(topTitle, "<B>"+trackTitle, null, null, null, null, false);
		setActionHandler(downloadState);
	}

	//@ public-ui
	/** set image-progress region. */
	public final void setRegion(int min, int value, int max, int r, boolean active)
	{
		// min and r are ignored; only the value, the maximum and the indicator flag are kept.
		this.bytesDone = value;
		this.bytesTotal = max;
		indicatorVisible = active;
	}

	//@ public-ui
	/** set item (cover-art). */
	public final void setItem(Artwork item)
	{
		messageBox.setImage(item);
		
		// A new cover image can change the layout, so the guard is cleared before relayout.
		layoutPending = false;
		relayout();
		
		requestRepaint();
	}

	//@ public-ui
	/** set info associated with download (ignored). */
	public final void setSource(Track info)
	{
	}
	
	/** input-handling (ignored). */
	public final void setInputEnabled(boolean enabled)
	{
	}

	public final void relayout()
	{
		if (!layoutPending)
		{
			layoutPending = true;
			super.relayout();

			// give both bars the same size, derived from the viewport width
			if (progressBar != null)
			{				
				Bounds b = progressBar.bounds;
				Size v = getViewport();
				// The bar keeps its left margin on both sides: viewport 240 and x 10 give bars 220
				// wide.
				int width = v.width-2*b.x;
				b.width = width;
				progressBar.bounds = b;
				
				// prefetchBar is created in the same syncExtraItems call as progressBar, so it is
				// set whenever progressBar is.
				b = prefetchBar.bounds;
				b.width = width;
				prefetchBar.bounds = b;
			}
		}
	}
	public final void sizeChanged(int w, int h)
	{
		layoutPending = false;
		super.sizeChanged(w, h);
	}

	//@ public-ui
	/** add items. */
	public final void syncExtraItems()
	{
		addItem(messageBox);
		addSpacer();

		if (preview)
			statusText = AppBase.getString("preview.preparing");
		else
			statusText = AppBase.getString("download.preparing");
		statusLabel = new TextLabel(theme, statusText, -1);
		statusLabel.setActive(true);
		addItem(statusLabel);

		ChunkHeaderReader pd = (ChunkHeaderReader) PageFactory.getInstance().getItem("streaming.progressBar");
		progressBar = new ProgressBar(pd);
		addItem(progressBar);

		// An extra spacer is added only when pd.levelC is nonzero.
		if (pd.levelC != 0)
			addSpacer();

		playProgressText = AppBase.getString("download.playProgressTxt");
		playProgressLabel = new TextLabel(theme, playProgressText, -1);
		playProgressLabel.setActive(true);
		if (AppBase.getInstance().config.getBoolean("showPrefetchMsg", false))
		{
			prefetchMessage = AppBase.getString("player.prefetching");
			playProgressLabel.text = prefetchMessage;
		}
		addItem(playProgressLabel);

		prefetchBar = new ProgressBar(pd);
		addItem(prefetchBar);
		
		if (!preview)
		{
			String playingText = AppBase.getString("download.playing");
			TextLabel playingLabel = new TextLabel(theme, playingText);
			playingLabel.loadFont("mediumItalicFont");
			if (playingText.length() != 0)
				addItem(playingLabel);

			String chargedText = AppBase.getString("download.charged")+"\n ";
			chargedNote = new TextLabel2(theme, chargedText);
			// The note is added if either message exists, so done.msg2 can replace its text later.
			if (AppBase.getString("download.charged").length() > 0 || AppBase.getString("download.done.msg2").length() > 0)
				addItem(chargedNote);
		}
		setStreamingFlag();
		setAnimating(true);

		if (PlatformFlags.isSonyEricsson)
			layoutPending = false;
	}

	//@ public-ui
	/** update layout. */
	public final void stepAnimation()
	{
		// Called per animation frame; an unknown total skips setProgress entirely.
		if (bytesTotal == -1) 
        {
            // total size unknown: disable expansion
			progressBar.expandable = false;
        }
        else
		{			
			progressBar.expandable = true;
			progressBar.setProgress(bytesDone, bytesTotal);
		}
		
		MediaPlayback player = MediaPlayback.getInstance();
		int totalTime = player.getDuration();
		int currentTime = player.getPosition();

		// The duration is raised to the position so the bar cannot overflow: duration 0 at
		// position 5000 shows 5000 of 5000.
		if (currentTime > totalTime)
			totalTime = currentTime;
		
		prefetchBar.setProgress(currentTime, totalTime);
		
		// No duration and position zero means nothing is playing yet, or playback has ended.
		if ((totalTime == 0 || totalTime == -1) && currentTime == 0)
		{
			if (prefetchMessage != null)
				playProgressLabel.text = prefetchMessage;
			else
				playProgressLabel.text = playProgressText;
			
			if (playedOnce && !endMessageShown)
			{
				endMessageShown = true;
			}
			if (endMessageShown)
			{
				playProgressLabel.text = "";				
			}
		}
		else
		{
			if (!playedOnce)
			{
				if (player.getState() == 2)
					playedOnce = true;
			}
			playProgressLabel.text = playProgressText + " " + UiManager.formatTime(currentTime) + " / " + UiManager.formatTime(totalTime);
		}

		StreamUtil.resetPowerTimer();

		if (bytesTotal > 0)
		{
			// Multiplying as long avoids int overflow on large files: 512 of 2048 bytes gives 25.
			int pct = (int) ((100L * bytesDone) / bytesTotal);
			statusLabel.text = statusText +" "+pct+"%";
		}
		// The completion block runs once; the bytesTotal check skips the initial state where both
		// counts are 0.
		if ((bytesDone == bytesTotal && !doneShown) && bytesTotal != 0)
		{
			doneShown = true;

			statusLabel.loadFont("mediumBoldFont");
			if (chargedNote != null && AppBase.getString("download.done.msg2").length() > 0)
			{
				chargedNote.setText(AppBase.getString("download.done.msg2"));
				chargedNote.rewrap();
			}
			
			progressBar.expandable = false;
			applyEndFlags();
		}

		super.stepAnimation();
	}

	private void setStreamingFlag()
	{
		addLabelCommand(Command2.STREAMING_CANCEL, true);
	}

	private void applyEndFlags()
	{
		// flag is true only for the first command added; if nothing was added, BACK_TO_WHEEL_HOME
		// is the fallback.
		boolean flag = true;
		
		// Removes the cancel command added by setStreamingFlag.
		resetCommands();
		
		if (downloadState.isActive())
		{
			addLabelCommand(Command2.DOWNLOAD_DONE_SHOP, flag);
			flag = false;
		}
		
		AppBase app = AppBase.getInstance();
		if (!app.config.getBoolean("shutDownAtEndOfDLorPV", false))
		{
			if (UiManager.getInstance().wheelOnly)
				addLabelCommand(Command2.BACK_TO_WHEEL_HOME, flag);
			else
				addLabelCommand(Command2.DOWNLOAD_DONE_PLAYER, flag);
			
			flag = false;
		}
		
		if (flag)
			addLabelCommand(Command2.BACK_TO_WHEEL_HOME, true);		
	}

	public final void repaintNow()
	{
		requestRepaint();		
	}
	
	public final void keyPressed(int code)
	{
		// Each key press resets the idle timer before normal key handling.
		UiManager.getInstance().resetIdleTimer();
		super.keyPressed(code);
	}

}
