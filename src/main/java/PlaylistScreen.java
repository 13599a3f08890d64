/*
 * Shows a playlist as a list of labelled rows with icons, optionally led by cover art, filtered by
 * an optional search field. navigate wires in the controller, playlist and commands, then
 * setCurrentSong rebuilds every row from playlist.search and selects the current track. Rows
 * before the first track are counted in itemOffset, which every conversion between list index and
 * tracks index subtracts. When fontMode is set through setLoading, rows carry RadioButtons for
 * multi-selection, and refresh starts an edit mode where up and down reorder tracks. Unhandled
 * commands go to the PlaylistController.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PlaylistScreen extends ItemScreen implements ResultHandler, PlaybackController {
	// number of leading list entries (cover art, spacer) before the first track
	private int itemOffset = 0;

	private ImageItem coverArt;
	private PlaylistController actionHandler;

	private Track currentTrack;
	private ValueItem playlist;
	private ImageSprite2[] listItems;
	private Object backTarget;
  private boolean fontMode = false;
  private boolean selectAll = true;

  private Object secondaryCommand;

	private char searchChar = '\0';

	/**
	 * Static, so the showFontSelection config value is read once and shared by every instance.
	 */
	private static Boolean fontSelectionEnabled = null;
	private Font listFont;

	private InputField searchField;
	private boolean searchOnTop = true;
	private Track[] tracks;

	/**
	 * True while the search text is empty or the caret is at its start, which is when the left
	 * soft key shows back rather than delete.
	 */
	private boolean emptyState = true;
	private final Command2 cancelCommand = new Command2("msg.cmd.cancel");
	private final Command2 okCommand = new Command2("msg.cmd.ok", 4);
	/**
	 * savedCommand and savedIndex hold the right soft-key command and the list index from when
	 * edit mode began, for exitSelectMode to restore.
	 */
	private Object savedCommand;
	private int savedIndex;
	private boolean editing = false;

	public final String getFilterText() {
		return (searchField != null) ? searchField.text : null;
	}

	public final ValueItem getQueue() {
		return playlist;
	}
	/**
	 * With a filter, the filtered tracks are wrapped in a FilteredTracksList that copies the
	 * playlist's style, so the controller sees the same formatting as the screen.
	 */
	public final ValueItem getSongList() {
		if (getFilterText() == null) {
			return playlist;
		}

		ValueItem vi = new FilteredTracksList(playlist.search(getFilterText()));
		vi.style = playlist.style;

		return vi;
	}
	/**
	 * The new playlist must be a Playlist; rows are rebuilt around the same current track.
	 */
	public final void setPlaylist(ValueItem _playlist) {
		playlist = _playlist;
		tracks = ((Playlist) playlist).tracks;

		showSong(currentTrack);
		repaint();
	}
	/**
	 * All fields are assigned before setCurrentSong runs, because it reads playlist, searchField
	 * and currentTrack. updateSoftKeys reads backTarget and secondaryCommand.
	 */
	public final void navigate(String bannerLabel, PlaylistController _controller, ValueItem _playlist, Track _track, Object _backAction, Object _fallbackAction, String filterBy) {
		secondaryCommand = _fallbackAction;
		actionHandler = _controller;
		playlist = _playlist;
		coverArt = null;
		currentTrack = _track;
		backTarget = _backAction;

		TrackHeader header = (TrackHeader) PageFactory.getInstance().getItem("page.playlist");
		listFont = UiManager.getFont(header.name);

		initialize(header, this);

		if (filterBy == null) {
			searchField = null;
		} else {
      searchField = new InputField(filterBy, bannerLabel, header, hasPointerEvents(), this);
			searchField.setModeIndicator(false);
			updateSearchBounds();
		}

		tracks = _playlist.search((searchField == null) ? null : searchField.text);

		searchChar = 0;
		banner.setMarker(searchChar);
		showBanner(ValueItem.stripBracketSuffix(bannerLabel));
		setInputEnabled(true);

		focusNavigation = false;

		resetCommands();
		updateSoftKeys();
		setCurrentSong(currentTrack);
		repaint();

		// With a search field the indicator is hidden and animation started, as showNotify also
		// does.
		if (searchField != null) {
			indicatorVisible = false;
			setAnimating(true);
		}
	}

	private void updateSearchBounds() {
		if (searchField != null) {
			searchField.setBounds(frame.getPreferredSize().width, frame.getImageOffset().posX, getHeight(), searchOnTop, super.getTopInset());
		}
	}

	/**
	 * Cover art is only ever scaled down, to the frame width and half the visible height; with 300
	 * px visible, an image taller than 150 px is shrunk.
	 */
	public final void relayout() {
		if (coverArt != null) {
			int coverHeight = getVisibleHeight() / 2;
			int coverWidth = frame.getPreferredSize().width;
			Artwork coverImage = coverArt.image;

			if ((coverImage != null) && ((coverImage.getWidth() > coverWidth) || (coverImage.getHeight() > coverHeight))) {
				coverArt.image = coverImage.scale(coverWidth, coverHeight);
			}
		}

		updateSearchBounds();
		super.relayout();
	}
	/**
	 * In fontMode every row gets a RadioButton padded by the list font height, whatever the track.
	 * Otherwise a category rating picks a fixed icon, and other tracks are tested in order:
	 * metadata not loaded, currently playing, unplayable, then license type.
	 */
	private ImageSprite2 createItemIcon(Track track) {
		if (fontMode) {
			if (fontSelectionEnabled == null) {
				fontSelectionEnabled = new Boolean(AppBase.getInstance().config.getBoolean("showFontSelection", false));
			}

			RadioButton button = new RadioButton(null);

			if (fontSelectionEnabled.booleanValue()) {
				button.setFont(listFont);
			}

			button.pad = listFont.getHeight();
			return button;
		}

    PageFactory factory = PageFactory.getInstance();

    switch (track.rating) {
      case 1: return new ImageSprite2("icon.list.mytracks", factory);
      case 6: return new ImageSprite2("icon.list.newtracks", factory);
      case 12: return new ImageSprite2("icon.list.mypaidtracks", factory);

      case 10: return new ImageSprite2("icon.list.genre", factory);
      case 3: return new ImageSprite2("icon.list.artist", factory);
      case 8: return new ImageSprite2("icon.list.album", factory);
      case 2: return new ImageSprite2("icon.list.playlist", factory);

      case 7: return new ImageSprite2("icon.list.pending", factory);
    }

    if (!track.isMetadataLoaded()) {
			return new ImageSprite2("icon.playlist.half", factory);
		}

    if (PlaylistController.getCurrentTrack() == track) {
      return new ImageSprite2("icon.playlist.play", factory);
		} else if (track.isUnplayable()) {
			return new ImageSprite2("icon.playlist.nplay", factory);
		} else if (track.hasLicenseType()) {
			if (track.isSubscriptionPlayback()) {
				return createIcon(track, factory, "icon.playlist.drmSubscrVideo", "icon.playlist.drmSubscr");
			} else if (track.isCounterLimited()) {
				return createIcon(track, factory, "icon.playlist.drmTrialVideo", "icon.playlist.drmTrial");
			} else {
				return createIcon(track, factory, "icon.playlist.drmVideo", "icon.playlist.drmTrack");
			}
		} else {
			return createIcon(track, factory, "icon.playlist.video", "icon.playlist.default");
		}
  }

  /**
   * Video tracks try pathA first and fall back to pathB if that sprite's constructor throws
   * IllegalArgumentException; other tracks always use pathB.
   */
  private static ImageSprite2 createIcon(Track track, PageFactory factory, String pathA, String pathB) {
    if (track.isVideo()) {
      try {
        return new ImageSprite2(pathA, factory);
      } catch (IllegalArgumentException e) {
        // fall back to pathB
      }
    }

    return new ImageSprite2(pathB, factory);
  }

	/**
	 * With itemOffset 2, list index 5 maps to tracks[3]. The cover and spacer rows, and any row
	 * past the tracks such as the empty-list message, give null.
	 */
	public final Track getCurrentSong() {
		int _position = getIndex();

		return (_position < itemOffset) ? null : (_position - itemOffset < tracks.length) ? tracks[_position - itemOffset] : null;
	}
	/**
	 * Delete, options, options-back and the edit-mode OK and cancel are handled here; everything
	 * else goes to the controller. Nothing happens before navigate has set actionHandler.
	 */
	public final void accept(Object action) {
		if (actionHandler == null) {
			return; // playlist not initialized
		}

		if (action == InputPage.deleteCommand) {
			if (searchField != null) {
				searchField.deleteBack();
				onSearchChanged();
			} else {
				repaint();
			}

			return;
		} else if (action == Command2.JUKEBOX_OPTIONS) {
			UiManager.getInstance().showMenu(getBannerText(), actionHandler.getCommands(this, getSongList(), getCurrentSong()), this);
			return;
		} else if (action == Command2.OPTIONS_BACK) {
			UiManager.getInstance().setCurrent2(this);
			return;
		}

		if ((action == okCommand) || (action == cancelCommand)) {
			exitSelectMode((action == okCommand));
			return;
		}

		actionHandler.accept(action);
	}
	/**
	 * reset() clears the list, so every row is rebuilt. v collects one icon per row, in step with
	 * addItem, so that listItems[i] belongs to row i. The current track's row is selected, or
	 * failing that the row findIndexForward(true) returns.
	 */
	public final void setCurrentSong(Track track) {
		reset();
		Vector v = new Vector();
		int currentIndex = -1;

		if (track != null) {
      if (fontMode && (track.rating == 12)) {
				// do not set "category" tracks
				track = null;
			}

			currentTrack = track;
		}

		try {
			String filterBy = (searchField == null) ? null : searchField.text;
			tracks = playlist.search(filterBy);

			// In mode 9 an existing cover image is reused, so rebuilding while searching does not
			// look up artwork again.
			if (playlist.position == 9) {
				Artwork cover = null;

				if (coverArt != null) {
					cover = coverArt.image;
				}

				if (cover == null) {
					// take the artwork of the first track that has one
					for (int i = 0; i < tracks.length; i++) {
						if (tracks[i].hasDuration() && ((cover = tracks[i].createTrack()) != null)) {
							break;
						}
					}
				}

				if (cover != null) {
					// Two blank icons stand for the cover and spacer rows and keep icon indices
					// aligned with row indices.
					v.addElement(new ImageSprite2());
					v.addElement(new ImageSprite2());

					coverArt = new ImageItem(cover);
					coverArt.advancesCursor = true;
					coverArt.centered = true;
					coverArt.selectable = false;

					addItem(coverArt);

					ListItem spacer = new SpacerItem(4);
					spacer.selectable = false;
					addItem(spacer);
				}
			}

			// itemOffset becomes 2 when cover art was added and 0 otherwise.
			itemOffset = v.size();
			TrackHeader page = super.theme;

			for (int i = 0; i < tracks.length; i++) {
				if (tracks[i] == currentTrack) {
					currentIndex = i + itemOffset;
				}

				v.addElement(createItemIcon(tracks[i]));

				String label = getItemLabel(i);
				TextLabel2 item = new TextLabel2(page, label, i + itemOffset);
			  item.maxLines = 2;
				item.selectable = true;

				if (fontMode && (tracks[i].rating == 12)) {
					item.selectable = false;
				}

        item.setActive(true);
				addItem(item);
			}

			listItems = new ImageSprite2[v.size()];
			v.copyInto(listItems);
			setExtraItems(listItems);

			// The empty-list message row has no entry in listItems and is shown only for a
			// Playlist2 with a "pl.isEmpty" string defined.
			if (tracks.length == 0) {
				if ((playlist instanceof Playlist2) && AppBase.hasString("pl.isEmpty")) {
					TextLabel2 item = new TextLabel2(page, AppBase.getString("pl.isEmpty"), 0);
					item.maxLines = 2;
					item.selectable = false;

					addItem(item);
				}
			}
		} catch (Exception e) {
			// Any failure is logged and the partly built list stays; a row is still selected
			// below.
			AppBase.logError(690, e);
		}

		if (currentIndex == -1) {
			currentIndex = findIndexForward(true);
		}

		if (currentIndex >= 0) {
			selectItem(currentIndex, true);
		}
	}
	public final void showSong(Track track) {
		setCurrentSong(track);
		relayout();

		scrollToItem(getSelectedItem());
		repaint();
	}

	/**
	 * Every icon after itemOffset must be a RadioButton, which holds only in fontMode; state[i]
	 * belongs to tracks[i].
	 */
	public final boolean[] getSelectionState() {
		boolean[] state = new boolean[listItems.length - itemOffset];

		for (int i = itemOffset; i < listItems.length; i++) {
			state[i - itemOffset] = ((RadioButton) listItems[i]).selected;
		}

		return state;
	}

	public final void setShuffle(boolean _shuffle) {
		RadioButton button;

		for (int i = itemOffset; i < listItems.length; i++) {
			button = (RadioButton) listItems[i];
			button.selected = _shuffle;
		}
	}

	/**
	 * Each button is set true only for the row holding track. A rating-12 match in fontMode sets
	 * the first track row's button instead and leaves the matching row's button unchanged.
	 */
	public final void removeSong(Track track) {
		Track[] tlist = tracks;
		RadioButton button;
		boolean select;

		for (int i = itemOffset; i < listItems.length; i++) {
			if (fontMode && (tlist[i - itemOffset].rating == 12) && (tlist[i - itemOffset] == track)) {
				button = (RadioButton) listItems[itemOffset];
				select = true;
			} else {
				button = (RadioButton) listItems[i];
				select = tlist[i - itemOffset] == track;
			}

			button.selected = select;
		}
	}

	public final boolean isPlaying() {
		return fontMode;
	}

  public final void setLoading(boolean _selectAll) {
	  fontMode = true;
		selectAll = _selectAll;
  }

  /**
   * The radio is updated only for a track row when selectAll is false; the base class is notified
   * in every case.
   */
  public final void setExtraItemSelected(int index, boolean selected) {
    if ((index >= itemOffset) && !selectAll) {
      ((RadioButton) listItems[index]).selected = selected;
    }

    super.setExtraItemSelected(index, selected);
  }

  public final void onRightReleased() {
    if (fontMode) {
      if (secondaryCommand != null) {
        accept(secondaryCommand);
      }
    } else {
      actionHandler.onItemSelected(this, getCurrentSong());
    }
  }
  /**
   * While editing, fire commits the edit. In fontMode with selectAll it toggles the radio under
   * the cursor; in fontMode without it, it sends the secondary command. Otherwise the controller
   * gets the selected track.
   */
  public final void onFireReleased() {
		if (editing) {
			exitSelectMode(true);
			return;
		}

    if (fontMode) {
      if (selectAll) {
				RadioButton button = (RadioButton) listItems[getIndex()];

				if (button != null) {
					button.selected = !button.selected;
					repaint();
				}

				return;
			} else if (secondaryCommand != null) {
				accept(secondaryCommand);
			}
    } else {
			actionHandler.onItemSelected(this, getCurrentSong());
		}
	}
	public final void onLeftReleased() {
		accept(backTarget);
	}

	/**
	 * Enters edit mode once; repeated calls while editing change nothing. OK takes over the right
	 * soft key, so fire or that key commits.
	 */
	public final void refresh() {
		if (editing == false) {
			editing = true;
			savedCommand = secondaryCommand;
			secondaryCommand = okCommand;
			savedIndex = getIndex();

			resetCommands();
			updateSoftKeys();
		}
	}
	/**
	 * Saving calls playlist.activate. Cancelling walks the track back one step at a time: saved
	 * index 5 and current 3 give step +1, with measure(3, 1) then measure(4, 1). The list is then
	 * rebuilt around the same track.
	 */
	private void exitSelectMode(boolean save) {
		if (editing) {
			editing = false;
			secondaryCommand = savedCommand;

			resetCommands();
			updateSoftKeys();

			if (save) {
				// to save the current playlist
				try {
					playlist.activate();
				} catch (Exception ex) {
					AppBase.logError(1074755, ex, "Could not save playlist");
				}
			} else {
				int index = getIndex();
				int offset = savedIndex - index;

				if (offset != 0) {
					Track track = getCurrentSong();

					for (int step = offset > 0 ? 1 : -1; index != savedIndex; index += step) {
						playlist.measure(index, step);
					}
					showSong(track);
				}
			}

			repaint();
		}
	}
	/**
	 * While editing, up and down presses and repeats move the track, and the matching release
	 * handlers skip the base behaviour.
	 */
	public final void onUpPressed() {
		if (editing) {
			moveTrack(-1);
			return;
		}

		super.onUpPressed();
	}
	public final void onDownPressed() {
		if (editing) {
			moveTrack(1);
			return;
		}

		super.onDownPressed();
	}
	public final void onDownRepeated() {
		if (editing) {
			moveTrack(1);
			return;
		}

		super.onDownRepeated();
	}
  public final void keyPressed(int keyCode) {
		UiManager.getInstance().resetIdleTimer();
		super.keyPressed(keyCode);
  }
	public final void onDownReleased() {
		if (editing == false) {
			super.onDownReleased();
		}
	}
	public final void onUpReleased() {
		if (editing == false) {
			super.onUpReleased();
		}
	}
	public final void onUpRepeated() {
		if (editing) {
			moveTrack(-1);
			return;
		}

		super.onUpRepeated();
	}
	/**
	 * The value measure returns is added to the old index to give the new selection. The scroll
	 * offset is saved and restored around the rebuild so the view does not jump before the
	 * selection is scrolled into view.
	 */
	private void moveTrack(int delta) {
		int index = getIndex();
		Track track = getCurrentSong();

		int offset = playlist.measure(index, delta);
		int ypos = getScrollOffset();

		setCurrentSong(track);
		selectItemScrolling(index + offset, false, false);
		relayout();

		setScrollOffset(ypos);
		scrollToItem(getSelectedItem());
		repaint();
	}

	/**
	 * The label depends on playlist.position. In mode 9, track 4 of disc 1 in a two-disc set
	 * titled X reads "4,1. X", a single disc gives "4. X", and track number -1 leaves the title
	 * alone.
	 */
	private String getItemLabel(int i) {
		Track track = tracks[i];
		int mode = playlist.position;

		if (mode == 3) {
			return track.artist;
		} else if (mode == 4) {
			return track.title;
		} else if (mode == 9) {
			int tnum = track.getTrackNumber();
			String title = track.title;

			if (tnum != -1) {
				int total = track.getDiscTotal();

				if (total > 1) {
					int discno = track.getDiscNumber();
					title = tnum + "," + discno + ". " + title;
				} else {
					title = tnum + ". " + title;
				}
			}

			return title;
		} else if (mode == 10) {
			return track.artist;
		} else {
			return track.formatDisplayName((playlist.style == 2));
		}
	}

  public PlaylistScreen(String title) {
    super.title = title;
  }
  /**
   * The search field is drawn over the list, but not while an animation runs.
   */
  public final void paint(Graphics g) {
    super.paint(g);

		if (UiManager.getInstance().isAnimating()) {
			return;
		}

		if (searchField != null) {
			searchField.paint(g);
		}
  }
	/**
	 * A search field at the bottom reserves its height plus 4 pixels below the list.
	 */
	public final int getBottomPadding() {
		return ((searchField != null) && (searchOnTop == false)) ? (super.getBottomPadding() + searchField.bounds.height + 4) : super.getBottomPadding();
	}

	public final void showNotify() {
		super.showNotify();

		if (searchField != null) {
			indicatorVisible = false;
			setAnimating(true);
		}
	}

	/**
	 * A search field on top pushes the list down by its height plus 1 pixel.
	 */
	public final int getTopInset() {
		int offset = super.getTopInset();

		if ((searchField != null) && searchOnTop) {
			offset += (searchField.bounds.height + 1);
		}

		return offset;
	}
	/**
	 * Soft keys are rebuilt only when the empty state flips. The list is then rebuilt with the new
	 * filter, keeping the current track when it still matches.
	 */
	private void onSearchChanged() {
		boolean newState = (searchField.text.length() == 0) || (searchField.caretPos == 0);

		if (newState != emptyState) {
			resetCommands();
			updateSoftKeys();
			emptyState = newState;
		}

		showSong(getCurrentSong());
		repaint();
	}
	/**
	 * The left key shows delete while there is text before the caret, cancel while editing, and
	 * back otherwise. The right key shows the secondary command if one exists, otherwise options.
	 */
	private void updateSoftKeys() {
		if ((searchField != null) && (searchField.text.length() != 0) && (searchField.caretPos != 0)) {
			addLabelCommand(InputPage.deleteCommand, true);
			emptyState = false;
		} else if (editing) {
			addLabelCommand(cancelCommand, true);
		} else {
			addLabelCommand(backTarget, true);
			emptyState = true;
		}

		if (secondaryCommand != null) {
			addLabelCommand(secondaryCommand, false);
		} else {
			addLabelCommand(Command2.JUKEBOX_OPTIONS, false);
		}
	}
  public final void setSelection(boolean[] selection) {
    selectAll = true;

    for (int i = itemOffset; i < listItems.length; i++) {
      RadioButton button = (RadioButton) listItems[i];

      button.selected = selection[i - itemOffset];
    }
  }
  public final ItemScreen getView() {
  	return this;
  }
	/**
	 * With a search field, keys it does not take go to the base class. Without one, a key yielding
	 * a letter jumps to the first row whose label starts with it, ignoring case. Up and down clear
	 * the banner marker, and keys yielding no character go to the base class.
	 */
	public final void keyReleased(int keyCode) {
		if (searchField != null) {
			if (searchField.handleKey(keyCode, safeGameAction(this, keyCode))) {
				onSearchChanged();
			} else {
				super.keyReleased(keyCode);
			}

			return;
		}

		UiManager ui = UiManager.getInstance();
		char firstChar = Character.toUpperCase(UiManager.nextChar(searchChar, keyCode));

		if (firstChar == 0) {
			int action = safeGameAction(this, keyCode);

			if ((action == Canvas.UP) || (action == Canvas.DOWN)) {
				searchChar = 0;

				if (banner.setMarker(searchChar)) {
					showBanner(banner.text);
				}

				repaint();
			}

			char key = ui.charFor(action, keyCode);

			if (key != 0) {
				firstChar = Character.toUpperCase(key);
			} else {
				super.keyReleased(keyCode);
			}
		}

		char searchFor = Character.toLowerCase(firstChar);

		if (searchFor != 0) {
			searchChar = Character.toUpperCase(searchFor);

			if (banner.setMarker(firstChar)) {
				showBanner(banner.text);
			}

			// jump to the first item whose label starts with the typed letter
			for (int i = 0; i < tracks.length; i++) {
				String itemLabel = getItemLabel(i);

				if ((itemLabel.length() != 0) && (Character.toLowerCase(itemLabel.charAt(0)) == searchFor)) {
					selectItem(i + itemOffset, false);
					break;
				}
			}

			repaint();
		}
	}
}
