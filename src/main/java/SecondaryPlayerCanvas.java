/*
 * Draws a second display: a splash image while no player is shown, and otherwise a compact player
 * with background, transport buttons, a progress slider, a time row and track text. isClosed gates
 * all painting and is toggled by flipClosed and flipOpen. showPlayer loads images and layout specs
 * from PageFactory, builds the slider, the time row and the TrackView, and lays them out from the
 * bottom up. setTrack, setProgress and the other setters then update those views and repaint.
 * clearPlayer drops all of it, so showPlayer must run again before the setters are used. Key code
 * 0 is forwarded to the current PlayerScreen as key 35.
 */
import com.motorola.secondarydisplay.SecondaryDisplayCanvas;
import com.motorola.secondarydisplay.SecondaryDisplayGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SecondaryPlayerCanvas extends SecondaryDisplayCanvas {

	/**
	 * Painting happens only while this is true; it starts from PlatformBridge.isActive and then
	 * follows flipClosed and flipOpen.
	 */
	private boolean isClosed;
	private Image splashOuter;
	private Image splashTitle;
	private Image splashLogo;
	/**
	 * Set by showPlayer and cleared by clearPlayer; while false, paint draws only the splash.
	 */
	private boolean playerShown;
	/**
	 * White until showPlayer takes the color from the page header's format.
	 */
	private int bgColor = 0xFFFFFF;
	private Image playerBackground;
	private ProgressBarItem sliderView;
	private TextRowItem timeView;
	private TrackView playlistView;
	/**
	 * True when the SDC-smallSD app property is "true" in any case; selects the od.* specs and
	 * leaves out buttons, artwork and the license field.
	 */
	private boolean smallDisplay;
	private Image buttonBackground;
	private Image previousButton;
	private Image nextButton;
	private Image playButton;
	private Image pauseButton;



	public SecondaryPlayerCanvas(MIDlet midlet) {
		
		isClosed = PlatformBridge.getInstance().isActive();
		String smallSdProperty;
		if ((smallSdProperty = midlet.getAppProperty("SDC-smallSD")) != null && smallSdProperty.toLowerCase().equals("true")) {
			
			smallDisplay = true;
		}
		this.setMode(0);
	}
	
	/**
	 * Returns the main UI's current displayable only when it is a PlayerScreen, and null when
	 * UiManager has no instance.
	 */
	private static PlayerScreen findPlayerScreen() {
		
		UiManager ui;
		if ((ui = UiManager.getInstance()) == null) {
			
			return null;
		}
		Displayable displayable;
		if ((displayable = ui.currentScreen) instanceof PlayerScreen) {
			
			return (PlayerScreen) displayable;
		}
		return null;
	}
	
	public final void paint(SecondaryDisplayGraphics g) {
		
		if (!isClosed) {
			
			return;
		}
		MediaPlayback playback = MediaPlayback.getInstance();
		// The player is drawn only when playerShown is set and either a PlayerScreen is current or
		// playback exists in state 2 with an active playlist; with another screen current and
		// playback in state 3, the splash is drawn.
		if (findPlayerScreen() == null && (playback == null || playback.getState() != 2 || !PlaylistController.isActive()) || !playerShown) {
			
			paintSplash(g);
			return;
		}
		paintPlayer(g);
	}
	
	private void paintPlayer(SecondaryDisplayGraphics g) {
		
		int width = this.getWidth();
		int height = this.getHeight();
		
		g.setColor(bgColor);
		g.fillRect(0, 0, width, height);

		if (playerBackground != null) {
			
			g.drawImage(playerBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (buttonBackground != null) {
			
			// The strip is centered vertically on the play button, which sits on the bottom edge:
			// with height 160, a 40-pixel strip and a 30-pixel button, it starts at y 125.
			int y = buttonBackground.getHeight();
			g.drawImage(buttonBackground, 0, height - y + (y - playButton.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		if (!smallDisplay) {
			
			g.drawImage(previousButton, 0, height, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(nextButton, width, height, Graphics.BOTTOM | Graphics.RIGHT);
			// State 3 shows the play image; every other state shows the pause image.
			MediaPlayback playback = MediaPlayback.getInstance();
			switch (playback == null ? 3 : playback.getState()) {
			case 3: 
				
				g.drawImage(playButton, width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			default: 
				
				g.drawImage(pauseButton, width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			}
		}
		sliderView.paint(g);
		timeView.paint(g);
		Graphics scratch;
		Bounds listBounds;
		Image canvasBuffer;

		// The track info is drawn off-screen over the background, then copied in
		(scratch = (canvasBuffer = Image.createImage(
			(listBounds = playlistView.bounds).width, listBounds.height)).getGraphics()).translate(-listBounds.x, -listBounds.y);
		// The translate makes absolute coordinates land in the buffer, so drawing the background
		// at 0,0 copies only the part under listBounds; with bounds at (10,40), background pixel
		// (10,40) ends up at the buffer's origin.
		if (playerBackground != null) {
			
			scratch.drawImage(playerBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		// The TrackView paints at its own absolute bounds, which the translation maps into the
		// buffer.
		playlistView.paint(scratch);
		g.drawImage(canvasBuffer, listBounds.x, listBounds.y, Graphics.TOP | Graphics.LEFT);
	}
	
	private void paintSplash(SecondaryDisplayGraphics g) {
		
		// Images load only once; the fallback set is used when /splash_outer.png yields
		// ImageCache.emptyImage, and from then on a non-null splashTitle marks that choice.
		if (splashOuter == null) {
			
			splashOuter = ImageCache.getImage("/splash_outer.png");
			if (splashOuter == ImageCache.emptyImage) {
				
				splashOuter = ImageCache.getImage("/default_bg.png");
				splashTitle = ImageCache.getImage("/splash_title.png");
				splashLogo = ImageCache.getImage("/splash_logo.png");
			}
		}
		if (splashTitle != null) {
			
			paintSplashImages(g);
			return;
		}
		int width = this.getWidth();
		int height = this.getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.drawImage(splashOuter, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
	}
	
	private void paintSplashImages(SecondaryDisplayGraphics g) {
		g.drawImage(splashOuter, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Title and logo sit at fixed y offsets 62 and 143 and do not scale with the display
		// height.
		g.drawImage(splashTitle, 0, 62, Graphics.TOP | Graphics.LEFT);
		g.drawImage(splashLogo, 0, 143, Graphics.TOP | Graphics.LEFT);
	}

	public final void flipClosed() {
		
		// Both flip handlers repaint the main UI's current Canvas rather than this canvas.
		isClosed = true;
		repaintCurrent();
	}
	
	public final void flipOpen() {
		
		isClosed = false;
		repaintCurrent();
	}
	
	private static void repaintCurrent() {

		UiManager ui;
		if ((ui = UiManager.getInstance()) == null) {

			return;
		}
		Displayable displayable;
		if ((displayable = ui.currentScreen) instanceof Canvas) {

			((Canvas) displayable).repaint();
		}
	}
	
	public final void showPlayer(boolean radio) {
		
		// Must run before setTrack, setProgress and the other setters, which dereference the views
		// created here.
		playerShown = true;
		PageFactory factory = PageFactory.getInstance();
		int width = this.getWidth();
		int height = this.getHeight();

		TrackHeader header = (TrackHeader) PageFactory.getInstance().getItem(smallDisplay ? "page.od.player" : "page.player");
		bgColor = header.format;
		
		playerBackground = ImageCache.getImage(((ImageSpec) factory.getItem(smallDisplay ? "od.player.image.background" : "player.image.background")).path);
		// Button images load only on the large layout; on the small one they stay null and
		// paintPlayer skips them.
		if (!smallDisplay) {
			
			buttonBackground = ImageCache.getImage(((PairHeaderReader) factory.getItem("player.image.buttonBackground")).labelA);
			previousButton = ImageCache.getImage(((PairHeaderReader) factory.getItem("player.image.previous")).labelA);
			nextButton = ImageCache.getImage(((PairHeaderReader) factory.getItem("player.image.next")).labelA);
			playButton = ImageCache.getImage(((PairHeaderReader) factory.getItem("player.image.Play")).labelA);
			pauseButton = ImageCache.getImage(((PairHeaderReader) factory.getItem("player.image.Pause")).labelA);
		}
		sliderView = new ProgressBarItem(factory.getItem(smallDisplay ? "od.player.slider" : "player.slider")) {
			
			public final void paint(SecondaryDisplayGraphics g) {
				
				if (g == null) {
					
					return;
				}
				// Nothing is drawn while both values are 0.
				if (progress == 0 && total == 0) {
					
					return;
				}
				// progress is the divisor below: 0 becomes 240, and a value under total is raised
				// to total unless it is -100; these writes stay in the item's fields for later
				// paints.
				if (progress == 0) {
					
					progress = 240;
				}
				if (progress < total && progress != -100) {
					
					progress = total;
				}
				int x = bounds.x;
				int y = bounds.y;
				int w = bounds.width;
				int h = bounds.height;
				// The long cast keeps w * total from overflowing; for example w 100, total 30 and
				// progress 120 give offset 25, while progress 0 with total 480 becomes 240, then
				// 480, giving 100.
				int offset = (int) ((long) w * total / progress);
				if (metadata.checksum != -1) {
					
					g.setColor(metadata.checksum);
					// With an image, the whole bar is filled as a backdrop, and the image clipped
					// to offset is drawn over it afterwards.
					if (image != null) {
						
						g.fillRect(x, y, w, h);
					} 
					else if (offset > 0) {

						g.fillRect(x, y, offset, h);
					}
				}
				if (metadata.size != -1) {

					g.setColor(metadata.size);
					g.drawRect(x, y, w, h);
				}

				if (bufferProgress != 0) {
					
					// The part right of bufferOffset is filled in the last color set, which is the
					// border color when one exists; w 100, bufferProgress 60 and progress 120 fill
					// the right 50 pixels.
					int bufferOffset = (int) ((long) w * bufferProgress / progress);
					g.fillRect(x + bufferOffset, y, w - bufferOffset, h);
				}
				if (image != null && offset > 0) {
					
					// The image is clipped to the filled width, and never to more than its own
					// width.
					int clipWidth = Math.min(offset, image.getWidth());
					g.drawRegion(image, 0, 0, clipWidth, image.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			
		};
		timeView = new TextRowItem(factory.getItem(smallDisplay ? "od.player.mediaTime" : "player.mediaTime"), 2, false) {
			
			public final void paint(SecondaryDisplayGraphics g) {
				
				String text = this.text;
				// overrideText takes precedence; otherwise the suffix is appended after a space
				// or, when suffixWithSpace is false, replaces the text entirely.
				if (overrideText != null) {
					
					text = overrideText;
				} 
				else if (suffix != null) {
					
					if (suffixWithSpace) {
						
						text = new StringBuffer().append(text).append(" ").append(this.suffix).toString();
					} 
					else {

						text = suffix;
					}
				}
				int x = bounds.x;
				int y = bounds.y;
				int i;
				// Icons are drawn only when there is text; here i is the font height and
				// fontHeight the tallest icon height. Each icon is centered against the font
				// height and moves x right by its width plus iconGap, and the text then drops to
				// center on the tallest icon, so a 12-pixel font with a 16-pixel icon moves the
				// text down 2.
				if (icons.length > 0 && text.length() != 0) {
					
					i = font.getHeight();
					int fontHeight = 0;
					for (int j = 0; j < icons.length; j++) {
						
						if (icons[j] != null) {
							
							int h;
							if ((h = icons[j].getHeight()) > fontHeight) {
								
								fontHeight = h;
							}
							int r = y;
							if (i > h) {
								
								r += (i - h) / 2;
							}
							g.drawImage(icons[j], x, r, Graphics.TOP | Graphics.LEFT);
							x += icons[j].getWidth() + iconGap;
						}
					}
					if (i < fontHeight) {
						
						y += (fontHeight - i) / 2;
					}
				}
				if (text.length() != 0) {
					
					g.setFont(font);
					g.setColor(spec.count);
					int textX;
					// For HCENTER the anchor x is x plus half the width left after x, so
					// left 0, width 100 and icons ending at 20 give 60; RIGHT anchors at the right
					// edge, and any other alignment at x after the icons.
					drawText(g, text, 
						textX = (alignment == Graphics.HCENTER ? 
							(x + (bounds.x + bounds.width - x) / 2) : 
								(alignment == Graphics.RIGHT ? 
									(bounds.x + bounds.width) : 
										x)), 
						y, 
						Graphics.TOP | alignment
					);
				}
			}
			
			private void drawText(SecondaryDisplayGraphics g, String value, int x, int y, int anchor) {

				g.drawString(value, x, y, anchor);
			}
		};
		CachedMetadata displaySpec = (CachedMetadata) factory.getItem(smallDisplay ? "od.player.slider" : "player.slider");
		// bottomY is the top of the button row: height 160, strip 40 and button 30 give 160 - (40
		// - 5) = 125, the same y paintPlayer uses for the strip; without a strip it is the top of
		// the play button, and on the small layout it stays at the bottom edge.
		int bottomY = height;
		if (buttonBackground != null) {
			
			bottomY -= buttonBackground.getHeight() - (buttonBackground.getHeight() - playButton.getHeight()) / 2;
		} 
		else if (playButton != null) {
			
			bottomY -= playButton.getHeight();
		}
		Bounds sliderBounds;
		(sliderBounds = sliderView.bounds).x = displaySpec.width;
		sliderBounds.width = width - displaySpec.width * 2;
		// The slider sits 4 pixels above the button row; bottomY 125 and a slider height of 6 give
		// a top of 115.
		sliderBounds.y = bottomY - 4 - sliderBounds.height;
		sliderView.bounds = sliderBounds;
		StreamRecord timeSpec = (StreamRecord) factory.getItem(smallDisplay ? "od.player.mediaTime" : "player.mediaTime");
		Bounds timeBounds;
		(timeBounds = timeView.bounds).x = timeSpec.major;
		// The time row sits 2 pixels above the slider, with timeSpec.major as its side margins.
		timeBounds.y = sliderBounds.y - 2 - timeView.getPreferredHeight();
		timeBounds.width = width - timeSpec.major * 2;
		timeView.bounds = timeBounds;

		AlignedField artistField = (AlignedField) factory.getItem(smallDisplay ? "od.player.artist" : "player.artist");
		AlignedField titleField = (AlignedField) factory.getItem(smallDisplay ? "od.player.title" : "player.title");
		AlignedField albumField = (AlignedField) factory.getItem(smallDisplay ? "od.player.album" : "player.album");
		AlignedField audioField = smallDisplay ? null : (AlignedField) factory.getItem("player.license");
		playlistView = new TrackView(header, artistField, titleField, albumField, audioField, radio);
		// Must come after the time row's bounds are set, because layoutPlayer measures from
		// timeView.bounds.y.
		layoutPlayer();
	}

	private void layoutPlayer() {
		
		// Always reads page.player, including on the small layout.
		TrackHeader playerHeader = (TrackHeader) PageFactory.getInstance().getItem("page.player");
		int width = this.getWidth();
		int height = this.getHeight();
		int displayHeight = playerHeader.offsetBase;
		// The TrackView gets offsetBase as its left margin and the width minus both header
		// offsets; its height limit ends 2 pixels above the time row.
		int displayWith = width - (playerHeader.offsetBase + playerHeader.offsetLimit);
		int offset = height - 4;
		int totalHeight = timeView.bounds.y - 2;
		ScrollState viewState = new ScrollState(
				displayHeight, 2, displayWith, offset, 
				new Size(width, height), new Point(0, 0), 
				new Size(width, height), 0
		);
		playlistView.layoutWithHeight(viewState, totalHeight, true);
	}
	
	public final void setTrack(Track track, Artwork attachment, boolean isCurrent, Image position) {
		
		// Clears buffered progress, puts the position image in icon slot 1 of the time row, passes
		// artwork only on the large layout, then lays out again and repaints.
		sliderView.bufferProgress = 0;
		timeView.setIcon(position, 1);
		playlistView.setTrack(track, null, smallDisplay ? null : attachment, isCurrent);
		layoutPlayer();
		this.repaint();
	}
	
	public final void clearPlayer() {
		
		// After this, paint shows the splash, and the setters below must not run until showPlayer
		// rebuilds the views; only stopPlayback checks for null.
		playerShown = false;
		playerBackground = null;
		buttonBackground = null;
		previousButton = null;
		nextButton = null;
		playButton = null;
		pauseButton = null;
		sliderView = null;
		timeView = null;
		playlistView = null;
	}
	
	public final void setStatusText(String text) {
		
		timeView.setSuffix(text, false);
		this.repaint();
	}
	
	public final void setArtwork(Image attachment, int position) {
		
		timeView.setIcon(attachment, position);
		this.repaint();
	}
	
	public final boolean updateArtwork(Image attachment) {
		
		// Compares by reference and does not repaint; true means slot 1 changed and the caller
		// should repaint.
		if (timeView.getIcon(1) != attachment) {
			
			timeView.setIcon(attachment, 1);
			return true;
		}
		return false;
	}
	
	public final void resetPosition() {
		
		// Zeroes the time text and the slider, empties icon slot 1 and clears the TrackView image.
		timeView.setCountText(0, 0);
		timeView.setIcon(null, 1);
		sliderView.setProgress(0, 1);
		playlistView.setImage((Artwork) null);
		this.repaint();
	}
	
	public final void setSecondaryProgress(int progress) {
		
		// Paint divides this by the slider's progress field; 0 hides the buffered region.
		sliderView.bufferProgress = progress;
		this.repaint();
	}
	
	public final void setProgress(int current, int total) {
		
		timeView.setCountText(current, total);
		sliderView.setProgress(current, total);
		this.repaint();
	}
	
	public final void stopPlayback() {
		
		if (playlistView != null) {
			
			playlistView.onFocus();
		}
		this.repaint();
	}

	public final void keyPressed(int keyCode) {
			
		PlayerScreen screen;

		// Only key code 0 is handled, and only when a PlayerScreen is current; it is forwarded as
		// key 35.
		if (keyCode == 0 && (screen = findPlayerScreen()) != null) {
			
			screen.keyPressed(35);
		}
	}
	
	public final void keyRepeated(int keyCode) {

		PlayerScreen screen;
			
		// Repeats of key code 0 are forwarded the same way, as key 35.
		if (keyCode == 0 && (screen = findPlayerScreen()) != null) {
				
			screen.keyRepeated(35);
		}
	}
	
	public final void keyReleased(int keyCode) {

		PlayerScreen screen;

		// The release of key code 0 is forwarded as key 35, completing the press and repeat pair.
		if (keyCode == 0 && (screen = findPlayerScreen()) != null) {

			screen.keyReleased(35);
		}
	}
	
}
