import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Drives playback of the active playlist and the browsing of the music library. UI commands go
 * through accept to a single worker thread, and player events arrive through playerUpdate.
 */
public class PlaylistController extends AbstractWorker implements ResultHandler, Runnable, PlayerListener {

  /** holds active playlist */
  public static ValueItem activeList = null;
  /** currently loaded library */
  public static MediaListModel loadedList = null;

  /** the currently playing (and selected) track */
  public static Track currentTrack = null;

  /**
   * Set while a threaded playback run is active, and cleared through setWorkerThread.
   */
  private Thread playerThread = null;

  public PlayerScreen playerView = null;

  public PlaybackController playlistView = null;

  public Superdistribution currentLoader = null;

  /**
   * Set while a command from accept runs. It is read and cleared under the lock on this.
   */
  public Thread workerThread = null;

  /** plays tracks on a separate thread instead of the caller's */
  private static boolean useThreads = true;

  private static boolean autoPlay = true;

  public static boolean autoPlayEnabled = true;

  private boolean closed = false;

  /**
   * Command to repeat after a radio failure prompt. It is cleared when used.
   */
  private Object pendingRetry = null;

  private static boolean preloadWarned = false;

  /**
   * True when the player screen is the target view, false when the playlist view is. See
   * updateViewState.
   */
  private boolean autoAdvance = true;

  /** Rescan file system */
  public static final Command2 scanFsCmd = new Command2("pl.cmd.scanFS");

  /** Sent by the settings page when the language changed. */
  public static final Command2 langCmd = new Command2("dummy_language");

  public static final Command2 trackInfoCmd = new Command2("ti.title");

  public static final Command2 homeCmd = Command2.BACK_TO_WHEEL_PAGE;

  public static final Command2 shopCmd = Command2.LW_MENU_SHOP;

  private static final Command2 retryCommand = new Command2("msg.cmd.yes");

  private static final Command2 cancelCommand = new Command2("msg.cmd.ok");
  public static final Command2 cancelCommandAlt = new Command2("msg.cmd.cancel");
  public static final Command2 okCommand = new Command2("cmd.ok", 4);

  /** first playlist scan sync */
  public static final Command2 rescanCommand = new Command2("dummy_syncPlaylist");

  private static final Command2 noCommand = new Command2("msg.cmd.no");
  public static final Command2 noCommandAlt = new Command2("msg.cmd.no");

  private static final Command2 yesCommand = new Command2("msg.cmd.yes");

  /** Library commands of the playlist view's options menu. */
  public static final Command2 backCommand = new Command2("back");
  public static final Command2 filterCommand = new Command2("pl.cmd.filter");
  public static final Command2 newPlaylistCommand = new Command2("pl.cmd.newPlaylist");
  public static final Command2 renamePlaylistCommand = new Command2("pl.cmd.renamePlaylist");
  public static final Command2 deletePlaylistCommand = new Command2("pl.cmd.deletePlaylist");
  public static final Command2 addToPlaylistCommand = new Command2("pl.cmd.addToPlaylist");
  public static final Command2 removeFromPlaylistCommand = new Command2("pl.cmd.removeFromPlaylist");
  public static final Command2 reorderCommand = new Command2("pl.cmd.reorder");
  public static final Command2 hideTracksCommand = new Command2("pl.cmd.hideTracks");
  public static final Command2 deleteCommand = new Command2("jukebox.options.delete");
  public static final Command2 selectDoneCommand = new Command2("cmd.done", 4);
  private static final Command2 nameOkCommand = new Command2("msg.cmd.ok", 4);
  private static final Command2 deletePlaylistYes = new Command2("msg.cmd.yes");

  /**
   * Track awaiting delete confirmation, or null until a prompt is shown.
   */
  private Track deleteEntry = null;

  /**
   * Path of a track to make current at startup. It is cleared after one lookup.
   */
  private static String pendingPath = null;

  private static final Command2 endOfMediaCommand = new Command2("EOS");

  public Query renderer = null;

  /**
   * Static, so the first-start handling happens once per process.
   */
  private static boolean startedOnce = false;
  public Object pendingCommand = null;

  /** Lists opened below the library root, the shown one last. */
  private Vector listStack = new Vector();

  /** The settings page while it is shown. */
  private OptionsPage optionsPage = null;

  /** The check-box view of a selection and the command that started it. */
  private PlaybackController selectView = null;
  private Object selectPurpose = null;

  /** The name entry page, the command that opened it and the playlist it renames. */
  private InputPage namePage = null;
  private Object namePurpose = null;
  private PlaylistItem nameTarget = null;

  /** Playlists offered by the "add to playlist" menu and the tracks to add. */
  private Object[] playlistChoices = null;
  private Track[] tracksToAdd = null;

  public static void setActiveList(final ValueItem list) {
    PlaylistController.activeList = list;
  }

  /**
   * Compares by reference, not by path.
   */
  public static boolean isCurrent(final Track track) {
    if (track == PlaylistController.currentTrack) {
      return true;
    }
    return false;
  }

  /**
   * Opens a player for the loader's track. With MediaPlayback ready and the loader not a DRM
   * wrapper, it opens by locator; otherwise it reads the file through a stream. Every failure
   * leaves as a DrmException.
   */
  private Artwork openTrack(Superdistribution playerFactory, String mimeType, int fileSize) throws DrmException {
    Artwork img = null;

    MediaPlayback mgr = MediaPlayback.getInstance();
    if (mgr.ready && !playerFactory.isSupported()) {
      img = playerFactory.context.createTrack();
      mgr.open(playerFactory.context.path, mimeType, this, fileSize);
    } else {
      try {
        FileStore str = AppBase.getInstance().openStorage(playerFactory.context.path);
        img = playerFactory.playForImage(str, mimeType, this, fileSize, playerFactory.context.path);
      } catch (Exception ex) {
        // Non-DRM failures are wrapped with error code 5, which errorMessage turns into the key
        // "err.5". toString stands in when the message is null or empty.
        throw Superdistribution.wrapException(ex);
      }
    }
    return img;
  }

  public void playTrack(final Track track) {
    // Only one playback run happens at a time. While playerThread is set, further calls are
    // dropped, not queued. The inline branch never sets playerThread, so it is never blocked.
    if (playerThread == null && track != null) {

      autoAdvance = true;

      if (useThreads) {
        playerThread = new Thread(new Runnable() {
          public final void run() {
            // progress marker reported when playback fails
            int code = 'A';
            try {
              currentTrack = track;
              code = 'B';
              // An incomplete track, when resuming downloads is enabled, goes to loadTrack, which
              // starts the download worker instead of playing.
              if (!currentTrack.isMetadataLoaded() && AppBase.getInstance().config.isDifferentialDownloadEnabled()) {
                code = 'C';
                loadTrack(currentTrack);
                setWorkerThread(PlaylistController.this, null);
                // The return skips the setWorkerThread call after the outer catch, so playerThread
                // is cleared here first. Otherwise every later playTrack call would be ignored.
                return;
              }

              code = 'D';
              try {
                UiManager platform = UiManager.getInstance();

                // The player is only torn down when it is neither started nor ready, so a ready or
                // running player survives a repeated call.
                if ((MediaPlayback.getInstance().getState() != 2)
                    && (MediaPlayback.getInstance().getState() != 3)) {
                  code = 'E';
                  stopPlayer();
                }

                playerView = ensurePlayerView();

                code = 'F';
                if (isAutoPlay(PlaylistController.this) && platform.currentScreen != playerView && PlaylistController.autoPlayEnabled) {
                  code = 'G';
                  UiManager.getInstance().setCurrent2(playerView);
                  onEvent(playerView);
                }

                code = 'H';
                showMedia(null);

                code = 'I';
                if (!isAutoPlay(PlaylistController.this) && platform.currentScreen == playerView && PlaylistController.autoPlayEnabled) {

                  if (platform.currentScreen != getPlaylistView(PlaylistController.this).getView()) {
                    UiManager.getInstance().setCurrent2(getPlaylistView(PlaylistController.this).getView());
                  }

                  code = 'J';
                  getPlaylistView(PlaylistController.this).setCurrentSong(currentTrack);
                  onEvent(getPlaylistView(PlaylistController.this));
                }

                code = 'K';
                try {
                  code = 'L';
                  openCurrent(PlaylistController.this);
                } catch (DrmException ex) {
                  AppBase.logError(0x03A2, ex);
                  if (currentLoader != null) {
                    currentLoader.release();
                  }
                  currentLoader = null;
                  throw ex;
                }

                code = 'M';
                if (getPlaylistView(PlaylistController.this) != null) {
                  getPlaylistView(PlaylistController.this).showSong(currentTrack);
                }
              } catch (DrmException error) {
                boolean radioAvailable = false;
                try {
                  LicenseClock.getInstance().release();
                  radioAvailable = true;
                } catch (DrmException e) {
                }
                // The track is marked unplayable only when the radio check passed, so next and
                // previous skip it.
                if (radioAvailable) {
                  currentTrack.markCoverChecked();
                }

                boolean exists = false;

                try {
                  exists = AppBase.getInstance().exists(currentTrack.path);
                } catch (Exception error2) {
                  exists = false;
                }

                // A missing file offers retry, which handleCommand turns into a scanFsCmd
                // rescan.
                if (!exists) {
                  UiManager.getInstance().showDialog(AppBase.getString("playlist.err.title"),
                                           AppBase.getString("playlist.err.noFile"), noCommandAlt,
                                           getRetryCommand(), PlaylistController.this);
                } else {

                  String freeMsg = null;
                  // With no radio, the dedicated message wins over the generic one when its
                  // translation exists.
                  if(!radioAvailable && AppBase.hasString("err.DrmNeedsRadio")){
                     freeMsg = AppBase.getString("err.DrmNeedsRadio");
                  }

                  if (freeMsg == null) {
                    freeMsg = errorText(PlaylistController.this, error);
                  }
                  UiManager.getInstance().showDialog(AppBase.getString("playlist.err.title"),
                                           freeMsg, null, okCommand, PlaylistController.this);
                }
                if (getPlaylistView(PlaylistController.this) != null) {
                  getPlaylistView(PlaylistController.this).setCurrentSong(currentTrack);
                }
                // Clearing autoAdvance makes later prompt dismissals return to the playlist
                // view.
                setAutoPlay(PlaylistController.this, false);
              }
            } catch (Throwable error) {
              AppBase.logError(0x03A3, error, " " + (char) code);
              UiManager.getInstance().showDialog(AppBase.getString("playlist.err.title"),
                                       AppBase.getString("playlist.err.player") + " " + error,
                                       null, okCommand, PlaylistController.this);
            }
            setWorkerThread(PlaylistController.this, null);
          }
        });
        playerThread.start();
      } else {
        // Same sequence, run inline on the caller's thread when useThreads is off. Keep both
        // branches in step when changing either one.
        new Runnable() {
          public final void run() {
            // progress marker reported when playback fails
            int code = 'A';
            try {
              currentTrack = track;
              code = 'B';
              if (!currentTrack.isMetadataLoaded() && AppBase.getInstance().config.isDifferentialDownloadEnabled()) {
                code = 'C';
                loadTrack(currentTrack);
                setWorkerThread(PlaylistController.this, null);
                return;
              }

              code = 'D';
              try {
                UiManager platform = UiManager.getInstance();

                if ((MediaPlayback.getInstance().getState() != 2)
                    && (MediaPlayback.getInstance().getState() != 3)) {
                  code = 'E';
                  stopPlayer();
                }

                playerView = ensurePlayerView();

                code = 'F';
                if (isAutoPlay(PlaylistController.this) && platform.currentScreen != playerView && PlaylistController.autoPlayEnabled) {
                  code = 'G';
                  UiManager.getInstance().setCurrent2(playerView);
                  onEvent(playerView);
                }

                code = 'H';
                showMedia(null);

                code = 'I';
                if (!isAutoPlay(PlaylistController.this) && platform.currentScreen == playerView && PlaylistController.autoPlayEnabled) {

                  if (platform.currentScreen != getPlaylistView(PlaylistController.this).getView()) {
                    UiManager.getInstance().setCurrent2(getPlaylistView(PlaylistController.this).getView());
                  }

                  code = 'J';
                  getPlaylistView(PlaylistController.this).setCurrentSong(currentTrack);
                  onEvent(getPlaylistView(PlaylistController.this));
                }

                code = 'K';
                try {
                  code = 'L';
                  openCurrent(PlaylistController.this);
                } catch (DrmException ex) {
                  AppBase.logError(0x03A2, ex);
                  if (currentLoader != null) {
                    currentLoader.release();
                  }
                  currentLoader = null;
                  throw ex;
                }

                code = 'M';
                if (getPlaylistView(PlaylistController.this) != null) {
                  getPlaylistView(PlaylistController.this).showSong(currentTrack);
                }
              } catch (DrmException error) {
                boolean radioAvailable = false;
                try {
                  LicenseClock.getInstance().release();
                  radioAvailable = true;
                } catch (DrmException e) {
                }
                if (radioAvailable) {
                  currentTrack.markCoverChecked();
                }

                boolean exists = false;

                try {
                  exists = AppBase.getInstance().exists(currentTrack.path);
                } catch (Exception error2) {
                  exists = false;
                }

                if (!exists) {
                  UiManager.getInstance().showDialog(AppBase.getString("playlist.err.title"),
                                           AppBase.getString("playlist.err.noFile"), noCommandAlt,
                                           getRetryCommand(), PlaylistController.this);
                } else {

                  String freeMsg = null;
                  if(!radioAvailable && AppBase.hasString("err.DrmNeedsRadio")){
                     freeMsg = AppBase.getString("err.DrmNeedsRadio");
                  }

                  if (freeMsg == null) {
                    freeMsg = errorText(PlaylistController.this, error);
                  }
                  UiManager.getInstance().showDialog(AppBase.getString("playlist.err.title"),
                                           freeMsg, null, okCommand, PlaylistController.this);
                }
                if (getPlaylistView(PlaylistController.this) != null) {
                  getPlaylistView(PlaylistController.this).setCurrentSong(currentTrack);
                }
                setAutoPlay(PlaylistController.this, false);
              }
            } catch (Throwable error) {
              AppBase.logError(0x03A3, error, " " + (char) code);
              UiManager.getInstance().showDialog(AppBase.getString("playlist.err.title"),
                                       AppBase.getString("playlist.err.player") + " " + error,
                                       null, okCommand, PlaylistController.this);
            }
            setWorkerThread(PlaylistController.this, null);
          }
        }
        .run();
      }
    }
  }

  /** Plays the track chosen in the player's song selection. */
  public final void play(final Track track) {
    MediaPlayback.getInstance().release();
    playTrack(track);
  }

  private void requestDelete(final Track track) {
    if (track != null && track.rating == 0) {
      promptDeleteTrack(track);
    }
  }

  /**
   * Sets the static autoPlay, which all instances share.
   */
  public PlaylistController(final boolean autoPlay) {
    PlaylistController.autoPlay = autoPlay;
  }

  public final Query getRenderer() {
    if (renderer == null) {
      renderer = new Query(CodecRegistry.getInstance().mimeTypes);
    }
    return renderer;
  }

  /**
   * Startup flow. It loads the library when none is loaded or it is empty, then plays, shows the
   * playlist or shows the home view, depending on wheelOnly. Errors end in a prompt carrying the
   * step letter.
   */
  public final void halt() {
    // progress marker reported when startup fails
    int code = 'A';
    try {
      if (loadedList == null || loadedList.library.tracks.length == 0) {
        UiManager.getInstance().showDialog(AppBase.getString("jukebox.title"),
                                 AppBase.getString("jukebox.starting"), null, null, null);
        code = 'B';
        createPlaylist();
        code = 'C';
        if (AppBase.getInstance().config.getBoolean("preloadDRM", false)) {
          warnNoPreloadDrm();
        }
      }

      code = 'D';
      // With the wheel as home the program never starts playing on its own.
      if (UiManager.getInstance().wheelOnly) {
        autoPlay = false;
      }

      if (activeList.tracks.length == 0) {
        // While the app manager is busy, nothing is shown for an empty list.
        if (Navigator.getInstance().isModal()) {
          return;
        }
        if (UiManager.getInstance().wheelOnly) {
          code = 'E';
          UiManager.getInstance().pushScreen(this);
        } else {
          code = 'F';
          showNoTracks();
        }
      } else {
        // The remembered path restores the current track only when none is set, and is used once.
        if (pendingPath != null && currentTrack == null) {
          Track[] tracks = activeList.tracks;

          for (int j = 0; j < tracks.length; j++) {
            if (tracks[j].path.equals(pendingPath)) {
              currentTrack = tracks[j];
              break;
            }
          }
          pendingPath = null;
        }

        if (!UiManager.getInstance().wheelOnly) {
          code = 'J';
          playFirstTrack();
        } else {
          code = 'G';
          if (AppBase.getInstance().config.getBoolean("preloadPlayerGUI", false)) {
            playerView = ensurePlayerView();
          }
          if (playlistView == null && AppBase.getInstance().config.getBoolean("preloadPlaylistGUI", false)) {
            code = 'H';
            playlistView = createPlaylistView(this, activeList, currentTrack);
          }

          code = 'I';
          if (!Navigator.getInstance().isModal()) {
            UiManager.getInstance().pushScreen(this);
          }

          // With the wheel as home the first track becomes current without playing.
          if (currentTrack == null && activeList.tracks.length > 0) {
            currentTrack = activeList.tracks[0];
          }
        }
      }
    } catch (Throwable ex) {
      // The message is the described error, a dash and the step letter, such as "...-D". The ok
      // button appears only when activeList exists.
      UiManager.getInstance()
          .showDialog(AppBase.getString("playlist.err.title"), StreamUtil.describeError(ex, 0x03A4) + '-'
                      + (char) code, Command2.MSG_EXIT,
                      activeList != null ? PlaylistController.okCommand : null, this);
      AppBase.logError(0x03A4, ex);
    }
  }

  private void playFirstTrack() {
    // autoPlay is consumed once. Later calls show the playlist view instead of playing.
    if (autoPlay) {
      autoPlay = false;
      // Only the first automatic start in the process sets skipStart.
      if (!startedOnce) {
        startedOnce = true;
        MediaPlayback.skipStart = true;
      }
      if (currentTrack != null) {
        playTrack(currentTrack);
      } else {
        playTrack(activeList.tracks[0]);
      }
    } else {
      playlistView = createPlaylistView(this, activeList, currentTrack);
    }
  }

  public void execute() {
    // Runs once. closed is never reset here, so a closed player stays closed.
    if (closed) {
      return;
    }
    closed = true;
    // Playback stops before the views are reset and their references dropped.
    stopPlayer();

    if (playerView != null) {
      playerView.resetViews();
    }

    playlistView = null;
    playerView = null;
    workerThread = null;
    playerThread = null;
  }

  /**
   * The key is "err." plus the code, so code 12 gives "err.12". A non-empty detail goes on a new
   * line in parentheses.
   */
  private static String errorMessage(DrmException ex) {
    String msg = AppBase.getString("err." + ex.errorCode);
    if (ex.detail != null && ex.detail.length() > 0) {
      msg = msg + "\n(" + ex.detail + ")";
    }
    return msg;
  }

  private boolean checkRadio(Object pendingCommand) {
    try {
      LicenseClock.getInstance().release();
      return true;
    } catch (DrmException ex) {
      // Remembered so that choosing cancelCommand on the prompt re-runs the command.
      // cancelCommandAlt just returns to the current view.
      pendingRetry = pendingCommand;
      String fileName = null;
      // Code 12 gets its own message when that translation exists.
      if (ex.errorCode == 12 && AppBase.hasString("err.shoppingNeedsRadio")) {
        fileName = AppBase.getString("err.shoppingNeedsRadio");
      }
      if (fileName == null) {
        fileName = errorMessage(ex);
      }
      UiManager.getInstance().showDialog(AppBase.getString("playlist.err.title"), fileName, cancelCommand,
                               cancelCommandAlt, this);
      return false;
    }
  }

  private static void warnNoPreloadDrm() {
    // Warns once per process.
    if (preloadWarned) {
      return;
    }
    preloadWarned = true;
    System.err.println("no preload DRM classes");
  }

  /**
   * Created lazily and kept until execute drops it.
   */
  public PlayerScreen ensurePlayerView() {
    if (playerView == null) {
      playerView = (PlayerScreen) UiManager.getInstance().createTransition(homeCmd, this);
    }
    return playerView;
  }

  /**
   * Always returns null. The result is passed as progress view to load and reload.
   */
  public static SplashCanvas getPlayerSettings() {
    return null;
  }

  /** runs the command on a worker thread unless one is already busy */
  public final void accept(final Object command) {
    // Only one worker runs at a time. A command that arrives while workerThread is set is dropped,
    // including one issued from inside a running command. pendingCommand is set under the same
    // lock that run uses to clear workerThread.
    synchronized (this) {
      if (workerThread != null) {
        return;
      }
      pendingCommand = command;
      workerThread = new Thread(this);
      workerThread.start();
    }
  }

  public void onEvent(final Object event) {
  }

  public void playerUpdate(final Player player, final String event, final Object eventData) {
    // End of media advances like NEXT_SONG, but passes false to nextPlayable instead of true.
    if (event.equals(PlayerListener.END_OF_MEDIA)) {
      accept(endOfMediaCommand);
    } else if (event.equals(PlayerListener.VOLUME_CHANGED) && playerView != null) {
      PlayerScreen view = playerView;
      view.extendRepaintDeadline();
      view.refresh(false);
    }
  }

  public final void run() {
    try {
      handleCommand(pendingCommand);
    } catch (Throwable ex) {
      AppBase.logError(0x03A9, ex, Command2.labelOf(pendingCommand) + " " + Command2.rawLabelOf(pendingCommand));
    }

    // Cleared under the lock even when the command failed, so accept takes new commands again.
    synchronized (this) {
      workerThread = null;
    }
  }

  /** called in worker thread */
  public void handleCommand(final Object uiCommand) throws Throwable {
    // Commands are matched by identity, not by label. retryCommand and yesCommand share
    // "msg.cmd.yes", and noCommand and noCommandAlt share "msg.cmd.no", yet each reaches a
    // different branch.
    Object command = uiCommand;

    if (addToChosenPlaylist(command)) {
      return;
    } else if (command == Command2.NONE) {
      if (activeList.tracks.length == 0) {
        showNoTracks();
        return;
      }
      autoAdvance = true;
      if (currentTrack != null) {
        playTrack(currentTrack);
      } else {
        playTrack(activeList.tracks[0]);
      }

    } else if (command == Command2.MY_TRACKS) {
      if (activeList.tracks.length == 0) {
        showNoTracks();
        return;
      }
      showLibrary();

    } else if (command == Command2.BLANK) {
      if (currentLoader != null) {
        currentLoader.release();
      }
      currentLoader = null;

      MediaPlayback.getInstance().release();
      playTrack(currentTrack);

      if (playerView != null) {
        playerView.onModeChanged(1, false);
      }

    } else if (command == Command2.BACK_TO_WHEEL_PAGE) {
      if (optionsPage != null) {
        optionsPage.save();
        loadedList.showArtists = optionsPage.isShowArtists();
        loadedList.showNewTracks = optionsPage.isNewTracksShown();
        loadedList.rebuildItems();
        optionsPage = null;
      }
      UiManager.getInstance().pushScreen(this);

    } else if (command == backCommand) {
      goBack();

    } else if (command == Command2.PLAY) {
      if (currentTrack == null) {
        if (activeList.tracks.length > 0) {
          currentTrack = activeList.tracks[0];
        } else {
          showNoTracks();
          return;
        }
      }

      autoAdvance = true;
      try {
        if (MediaPlayback.getInstance().getState() == 3) {
          if (!currentTrack.isMetadataLoaded() && AppBase.getInstance().config.isDifferentialDownloadEnabled()) {
            try {
              loadTrack(currentTrack);
            } catch (Exception ex) {
              AppBase.logError(0x03A5, ex);
            }
          } else {
            MediaPlayback.getInstance().start();
          }
        } else {
          playCurrent();
        }
      } catch (DrmException ex) {
        AppBase.logError(0x03A6, ex);
      }

      if (playerView != null) {
        // onModeChanged takes a slot and a flag: 1 is play or pause (true when paused), 2 is
        // repeat, 3 is random and 4 is stop.
        playerView.onModeChanged(1, false);
      }

      updateViewState();

    } else if (command == Command2.PAUSE) {
      MediaPlayback.getInstance().stop();

      if (playerView != null) {
        playerView.onModeChanged(1, true);
      }

      updateViewState();

    } else if (command == Command2.STOP) {
      if (currentLoader != null) {
        currentLoader.release();
      }
      currentLoader = null;

      MediaPlayback.getInstance().release();

      if (playerView != null) {
        playerView.onModeChanged(4, false);
      }

    } else if (command == endOfMediaCommand && currentLoader instanceof PlayerWrapper
        && ((PlayerWrapper) currentLoader).complete && ((PlayerWrapper) currentLoader).contentType != null) {
      // Only the public part of an unlicensed track played: its licence is offered from the
      // licence URL the container names.
      MediaPlayback.getInstance().release();
      Navigator.getInstance().openDownloader(new LicenseDownloader(new Callback() {
        public void accept(Object arg) {}
        public void confirmCancel() {}
        public void deliver(String first, String second, String third) {}
        public boolean isActive() { return false; }
      }, ((PlayerWrapper) currentLoader).contentType, null, currentTrack.title, currentTrack.artist));

    } else if (command == Command2.NEXT_SONG || (command == endOfMediaCommand)) {
      MediaPlayback.getInstance().release();
      playTrack(activeList.nextPlayable(currentTrack, command == Command2.NEXT_SONG, false));

    } else if (command == Command2.PREVIOUS_SONG) {
      MediaPlayback.getInstance().release();
      playTrack(activeList.previousPlayable(currentTrack, true, false));

    } else if (command == Command2.VOLUME_UP) {
      MediaPlayback.getInstance().setVolume(MediaPlayback.getDefaultVolume() + 10);

    } else if (command == Command2.VOLUME_DOWN) {
      MediaPlayback.getInstance().setVolume(MediaPlayback.getDefaultVolume() - 10);

    } else if (command == Command2.DOWNLOAD_TRACKS || command == shopCmd) {
      if (checkRadio(command)) {
        Navigator.getInstance().showDefault();
      }

    } else if (command instanceof TitledOption) {
      if (checkRadio(command)) {
        Navigator.getInstance().runOption((TitledOption) command);
      }

    } else if (command == Command2.MSG_EXIT || command == Command2.EXIT) {
      Navigator.getInstance().exit();

    } else if (command == Command2.JUKEBOX_RANDOM) {
      // Sort modes are 1 for title, 2 for artist and 3 for random.
      sortShownList(3);

    } else if (command == Command2.JUKEBOX_SORT_TITLE) {
      sortShownList(1);

    } else if (command == Command2.JUKEBOX_SORT_ARTIST) {
      sortShownList(2);

    } else if (command == Command2.REPEAT_ON) {
      Playlist.setPlayRepeat(true);
      if (playerView != null) {
        playerView.onModeChanged(2, true);
      }
      updateViewState();

    } else if (command == Command2.REPEAT_OFF) {
      Playlist.setPlayRepeat(false);
      if (playerView != null) {
        playerView.onModeChanged(2, false);
      }
      updateViewState();

    } else if (command == Command2.RANDOM_ON) {
      Playlist.setPlayRandom(true);
      if (playerView != null) {
        playerView.onModeChanged(3, true);
      }
      updateViewState();

    } else if (command == Command2.RANDOM_OFF) {
      Playlist.setPlayRandom(false);
      if (playerView != null) {
        playerView.onModeChanged(3, false);
      }
      updateViewState();

    } else if (command == Command2.JUKEBOX_VERSION) {
      showAbout();

    } else if (command == Command2.SETTINGS) {
      optionsPage = OptionsPage.open(this);

    } else if (command == langCmd) {
      // the root entries carry their names in the chosen language
      loadedList.rebuildItems();

    } else if (command == Command2.PAGE_HELP) {
      UiManager.getInstance().showDialog(AppBase.getString("pageHelp.title"),
          AppBase.getString(optionsPage != null ? optionsPage.getStatus() : "pageHelp.wheelPage"),
          optionsPage != null ? Command2.OPTIONS_BACK : Command2.BACK_TO_WHEEL_PAGE, null, this);

    } else if (command == Command2.OPTIONS_BACK) {
      // back from a menu goes to the screen it was opened on
      Object shown = UiManager.getInstance().currentScreen;
      if (shown instanceof TrackSelectionMenu) {
        playlistChoices = null;
        UiManager.getInstance().setCurrent2(((TrackSelectionMenu) shown).context);
      } else if (optionsPage != null) {
        UiManager.getInstance().setCurrent2(optionsPage);
      } else {
        handleCommand(okCommand);
      }

    } else if (command == Command2.DEBUG_DELETE_SRL) {
      LicenseManager.getInstance().removeLicense();
      UiManager.getInstance().pushScreen(this);

    } else if (command == trackInfoCmd) {
      Track track = (autoAdvance || playlistView == null) ? currentTrack : playlistView.getCurrentSong();
      if (track != null) {
        UiManager.getInstance().showDialog(AppBase.getString("ti.title"), new TrackInfoFormatter().format(track),
                                 okCommand, null, this);
      }

    } else if (command == noCommand || command == okCommand
               || command == cancelCommandAlt || command == noCommandAlt) {
      if (autoAdvance && playerView != null) {
        UiManager.getInstance().setCurrent2(playerView);
      } else {
        if (playlistView == null) {
          playlistView = createPlaylistView(this, activeList, currentTrack);
        }
        UiManager.getInstance().setCurrent2(playlistView.getView());
      }

    } else if (command == cancelCommand) {
      // repeat the command that was waiting for the radio, else fall back to ok
      if (pendingRetry != null) {
        // pendingRetry is cleared before re-dispatch, so it runs at most once.
        command = pendingRetry;
        pendingRetry = null;
      } else {
        command = okCommand;
      }
      handleCommand(command);

    } else if (command == yesCommand) {
      // deleteEntry was set by promptDeleteTrack when the prompt was shown.
      deleteTrack(deleteEntry);

    } else if (command == rescanCommand || command == scanFsCmd) {
      if (activeList != null) {
        // setBusy brackets the reload, true before and false after.
        UiManager.setBusy(true);
        try {
          // reload returns the current track for the reloaded library. Only scanFsCmd passes true
          // as the last argument, which reads every file again instead of the cache.
          currentTrack = loadedList.reload(currentTrack, getRenderer(), getPlayerSettings(), command == scanFsCmd);
          activeList = loadedList.getAllTracks();
          listStack.removeAllElements();
        } finally {
          UiManager.setBusy(false);
        }

        // the library is shown again after a rescan the user asked for, or when it is on screen
        if (command == scanFsCmd || (playlistView != null && UiManager.getInstance().currentScreen == playlistView.getView())) {
          showList(loadedList, currentTrack);
        }
      }

    } else if (command == deleteCommand) {
      requestDelete(playlistView != null ? playlistView.getCurrentSong() : currentTrack);

    } else if (command == Command2.SHAZAM) {
      return;

    } else if (command == Command2.DEBUG_LOGGING) {
      UiManager.getInstance().showDialog("Logging", AppBase.getInstance().getLog(),
                               Command2.BACK_TO_WHEEL_PAGE, Command2.DEBUG_LOGGING_CLEAR, this);

    } else if (command == Command2.DEBUG_LOGGING_CLEAR) {
      AppBase.getInstance().clearLog();
      UiManager.getInstance().pushScreen(this);

    } else if (command == retryCommand) {
      // Retry from the missing-file prompt rescans the file system.
      handleCommand(scanFsCmd);

    } else if (!handleLibraryCommand(command)) {
      // Unknown commands are only logged.
      AppBase.logError(0x03A8, Command2.labelOf(command) + " " + Command2.rawLabelOf(command));
    }
  }

  private void updateViewState() {
    // autoAdvance picks the target screen: true for the player view, false for the playlist view.
    // Nothing changes if that view is null or already shown.
    if (autoAdvance && playerView != null && UiManager.getInstance().currentScreen != playerView) {
      UiManager.getInstance().setCurrent2(playerView);
    } else if (!autoAdvance && playlistView != null && UiManager.getInstance().currentScreen != playlistView.getView()) {
      UiManager.getInstance().setCurrent2(playlistView.getView());
    }
  }

  public void createPlaylist() throws Exception {

    // After this activeList is the list of all tracks of the library.
    loadedList = new MediaListModel();
    loadedList.loadLibrary(getRenderer(), getPlayerSettings(), false);
    activeList = loadedList.getAllTracks();
  }

  public static Playlist getCurrentList() {
    return activeList;
  }

  public static ItemHolder getRootList() {
    return loadedList.library;
  }

  /** True while a library is loaded and a list is chosen for playing. */
  public static boolean isActive() {
    return activeList != null;
  }

  public final void stopPlayer() {
    if (playerView != null) {
      playerView.hide();
    }

    if (currentLoader != null) {
      currentLoader.release();
      currentLoader = null;
    }
    MediaPlayback.getInstance().release();
  }

  public final void onFinish() {
    if (AppBase.getInstance().config.getBoolean("rescanFilesOnRestart", true)) {
      accept(rescanCommand);
    }
  }

  public final void showPlaylistAndRescan() {
    MediaPlayback.getInstance().release();
    autoAdvance = false;
    autoPlay = false;
    playFirstTrack();
    accept(rescanCommand);
  }

  public static Track getCurrentTrack() {
    return currentTrack;
  }

  public static Command2 getRetryCommand() {
    return retryCommand;
  }

  /**
   * Starts the download worker that resumes the incomplete track.
   */
  public void loadTrack(final Track track) throws Exception {
    TrackMetadata pl = new TrackMetadata();
    InputStream in = AppBase.getInstance().openStorage(track.path).openInput();
    try {
      in = pl.parseHeader(in, WrappedInputStream.isSkipEnabled());
    } finally {
      in.close();
    }
    Navigator.getInstance().startWorker(new MediaDownloadTask(pl, track.path));
  }

  private void playCurrent() throws DrmException {
    Artwork image;
    try {
      playerView.setPrefetching(true);
      // The loader is reused while it still belongs to currentTrack. DRM containers get a
      // PlayerWrapper, other files an ImagePlayer.
      if (currentLoader == null || currentLoader.context != currentTrack) {
        if (!currentTrack.hasLicenseType()) {
          currentLoader = new ImagePlayer(currentTrack);
        } else {
          currentLoader = new PlayerWrapper(currentTrack);
        }
      }
      MediaPlayback.getInstance().fallbackDuration = currentLoader.context.counter;
      int fileSize = currentLoader.context.getFileSize();
      // A new player is opened only when none is started or ready. Otherwise the image cached
      // under the track's path is reused.
      if (MediaPlayback.getInstance().getState() != 2
          && MediaPlayback.getInstance().getState() != 3) {
        MediaPlayback.getInstance().release();
        String mimeType = currentTrack.mimeType;
        String mapped;
        // Falls back to the track's own mime type when the registry has no mapping.
        if ((mapped = CodecRegistry.getInstance().playbackMime(mimeType)) == null) {
          mapped = mimeType;
        }
        Artwork.setCurrent(image = openTrack(currentLoader, mapped, fileSize));
      } else {
        image = Artwork.getCached(currentLoader.context.path);
      }
      playerView.updateControls();
    } catch (DrmException ex) {
      if (currentLoader != null) {
        currentLoader.release();
      }
      // Drop the failed loader so the next call builds a new one.
      currentLoader = null;
      throw ex;
    } finally {
      playerView.setPrefetching(false);
    }
    showMedia(image);
  }

  public void showMedia(final Artwork image) throws DrmException {
    playerView.setTrack(currentTrack, null, image, this, false);
  }

  /**
   * The player argument is not used.
   */
  public static String errorText(final PlaylistController playlistBackgroundTask, DrmException error) {
    return errorMessage(error);
  }

  public static PlaybackController getPlaylistView(final PlaylistController playlistBackgroundTask) {
    return playlistBackgroundTask.playlistView;
  }

  /**
   * Adds the downloaded track at path to the library and, with select, makes it current in the
   * list of all tracks. Returns null on success, or a translated error text followed by the
   * exception on failure.
   */
  public static String loadTrack(final String path, final Track track, final boolean select) {
      try {
        // With resuming enabled, an existing entry with the same path is removed first so the
        // track is not listed twice.
        if (AppBase.getInstance().config.isDifferentialDownloadEnabled()) {
          selectByPath(path);
        }
        loadedList.library.addFirst(track);
        PlaylistCache.getInstance().addItem(track);
        loadedList.refreshAllTracks();
        loadedList.refreshViews();
        if (select) {
          currentTrack = track;
          activeList = loadedList.getAllTracks();
        }
        return null;
      } catch (Exception ex) {
        return AppBase.getString("playlist.err.containerCorrupt") + " " + ex.toString();
      }
  }

  public static void selectByPath(String path) {

    // Leading slashes are stripped on both sides, so "/music/a.mp3" matches "music/a.mp3". Only
    // the first match is removed, and errors are logged, not thrown.
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    Track[] trks;
    try {

      trks = loadedList.library.tracks;

      for (int i = 0; i < trks.length; i++) {

        String trkPath = trks[i].path;
        while (trkPath.startsWith("/")) {
          trkPath = trkPath.substring(1);
        }

        if (trkPath.equals(path)) {
          currentTrack = loadedList.replaceEntry(trks[i], currentTrack);
          return;
        }
      }
    } catch (Exception error) {
      AppBase.logError(0x18014, error);
    }
  }

  public final void promptDeleteTrack(final Track track) {
    // Remembered for the yesCommand handler.
    deleteEntry = track;
    String message = AppBase.getString("deleteTrack.msg.1") + " " + track.getDisplayName()
                     + AppBase.getString("deleteTrack.msg.2");
    UiManager.getInstance().showDialog(AppBase.getString("deleteTrack.title"), message, yesCommand, noCommand,
                             this);
  }

  private void showAbout() {
    String message = AppBase.getString("help.txt") + "\n \n"
                     + AppBase.getString("version.version") + ' ' + Version.getVersionString();
    Object command = okCommand;
    if (UiManager.getInstance().wheelOnly) {
      command = Command2.BACK_TO_WHEEL_PAGE;
    }
    UiManager.getInstance().showDialog(AppBase.getString("version.title"), message, command, null, this);
  }

  public final void showNoTracks() {
    Object command = null;

    String msg = AppBase.getString("err.noTracks") + "\n \n"
                 + AppBase.getString("version.version") + ' ' + Version.getVersionString();

    if (UiManager.getInstance().wheelOnly) {
      command = Command2.BACK_TO_WHEEL_PAGE;
    }
    UiManager.getInstance().showDialog(AppBase.getString("noTracks.title"), msg,
            command, Command2.DOWNLOAD_TRACKS, this);
  }

  private void deleteTrack(final Track entry) {
    // Stays "" if the lookup fails, so the error message then shows no path.
    String path = "";
    stopPlayer();
    try {
      path = entry.path;
      ValueItem shown = currentList();
      Track next = activeList.next(entry);
      // The entry leaves the library and the playlists together with its file.
      loadedList.removeEntries(new Track[] {entry});
      if (entry == currentTrack) {
        currentTrack = next != entry ? next : null;
      }
      if (activeList.indexOf(entry) != -1) {
        activeList.removeTrack(entry, currentTrack);
      }
      if (shown != activeList && shown.indexOf(entry) != -1) {
        shown.removeTrack(entry, currentTrack);
      }
      // the file is still there, so deleting it failed
      if (AppBase.getInstance().exists(path)) {
        // The empty message keeps the error prompt from adding a "(...)" line.
        throw new IOException("");
      }
      showList(currentList(), currentTrack);
    } catch (Exception e) {
      String message = AppBase.getString("playlist.delete.err") + ' ' + path;
      if (e.getMessage() != null && e.getMessage().length() > 0) {
        message = message + "\n" + '(' + e.getMessage() + ')' ;
      }
      UiManager.getInstance().showDialog(AppBase.getString("playlist.err.title"), message, null, okCommand, this);
    }
  }

  /**
   * The track argument is not used.
   */
  public PlaybackController createPlaylistView(final PlaylistController el, final ValueItem activeList, final Track pendingCommand) {
    PlaybackController view = (PlaybackController) UiManager.getInstance().createItem(AppBase.getString("jukebox.title"));
    playlistView = view;
    showList(loadedList, currentTrack);
    return view;
  }

  /**
   * Writes autoAdvance, not the static autoPlay field. False makes updateViewState and the prompt
   * dismiss handlers fall back to the playlist view.
   */
  public static boolean setAutoPlay(final PlaylistController player, final boolean b) {player.autoAdvance = b; return b;}

  /**
   * Reads autoAdvance, not the static autoPlay field.
   */
  public static boolean isAutoPlay(final PlaylistController playlistBackgroundTask) {
    return playlistBackgroundTask.autoAdvance;
  }

  public static void openCurrent(final PlaylistController player) throws DrmException {
    player.playCurrent();
  }

  /**
   * Sets playerThread, not workerThread. Each playback run ends by passing null here, and only
   * then does playTrack accept the next call.
   */
  public static Thread setWorkerThread(final PlaylistController backgroundTask, final Thread thread) {
    backgroundTask.playerThread = thread;
    return thread;
  }

  // Library browsing ----------------------------------------------------------------------------

  /** The list shown in the playlist view: the last opened one, else the library root. */
  private ValueItem currentList() {
    return listStack.size() > 0 ? (ValueItem) listStack.lastElement() : loadedList;
  }

  /** Shows the library root in the playlist view. */
  private void showLibrary() {
    listStack.removeAllElements();
    showList(loadedList, currentTrack);
  }

  /** Shows list in the playlist view with track selected, or an empty filter field when filter. */
  private void showList(final ValueItem list, final Track track) {
    showList(list, track, null);
  }

  private void showList(final ValueItem list, final Track track, final String filter) {
    if (playlistView == null) {
      playlistView = (PlaybackController) UiManager.getInstance().createItem(AppBase.getString("jukebox.title"));
    }
    String title = list == loadedList ? AppBase.getString("jukebox.title") : list.getText();
    autoAdvance = false;
    playlistView.navigate(title, this, list, track, backCommand, null, filter);
    UiManager.getInstance().drawBackground(playlistView.getView(), null);
    UiManager.getInstance().setCurrent2(playlistView.getView());
  }

  /** Leaves the shown list for the one it was opened from, or the root for the home screen. */
  private void goBack() {
    if (listStack.size() == 0) {
      UiManager.getInstance().pushScreen(this);
      return;
    }
    listStack.removeElementAt(listStack.size() - 1);
    showList(currentList(), currentTrack);
  }

  private void sortShownList(final int mode) {
    ValueItem list = autoAdvance ? activeList : currentList();
    list.applyMode(mode);
    if (!autoAdvance && playlistView != null) {
      playlistView.setPlaylist(list);
    }
    updateViewState();
  }

  /**
   * The playlist view passes here the entry chosen with FIRE or RIGHT: a list entry opens that
   * list, a pending download resumes, any other track plays in the shown list.
   */
  public final void onItemSelected(final PlaybackController view, final Track track) {
    if (track == null) {
      return;
    }
    ValueItem list = view.getQueue();
    ValueItem next = null;

    if (list == loadedList) {
      next = loadedList.findSourceModel(track);
    } else if (list instanceof ArtistsPlaylist) {
      next = loadedList.findArtistGroup(track.artist);
    } else if (list instanceof AlbumList) {
      next = loadedList.findComposerGroup(track.album);
    } else if (list instanceof GenreList) {
      next = loadedList.findModelByKey(track.getGenres()[0]);
    }

    if (next instanceof SearchGroup) {
      accept(shopCmd);
    } else if (next != null) {
      listStack.addElement(next);
      showList(next, null);
    } else if (track.rating == 0) {
      activeList = view.getSongList();
      play(track);
    }
  }

  /**
   * The options menu of the playlist view for the shown list and its selected entry.
   */
  public final Object[] getCommands(final PlaybackController view, final ValueItem list, final Track track) {
    Vector v = new Vector();
    boolean isRoot = view.getQueue() == loadedList;
    boolean isGroupList = isRoot || list instanceof ArtistsPlaylist || list instanceof AlbumList
                          || list instanceof GenreList;

    if (isRoot) {
      if (track != null && loadedList.findSourceModel(track) instanceof Playlist2) {
        v.addElement(renamePlaylistCommand);
        v.addElement(deletePlaylistCommand);
      }
      v.addElement(newPlaylistCommand);
      if (AppBase.getInstance().config.getBoolean("showHideTrackCmd", false)) {
        v.addElement(hideTracksCommand);
      }
    } else if (!isGroupList) {
      if (track != null) {
        v.addElement(trackInfoCmd);
      }
      v.addElement(list.style == 2 ? Command2.JUKEBOX_SORT_TITLE : Command2.JUKEBOX_SORT_ARTIST);
      v.addElement(Command2.JUKEBOX_RANDOM);
      if (track != null) {
        v.addElement(addToPlaylistCommand);
      }
      if (list instanceof Playlist2) {
        v.addElement(removeFromPlaylistCommand);
        v.addElement(reorderCommand);
      }
      if (track != null) {
        v.addElement(deleteCommand);
      }
    }
    if (!isRoot) {
      v.addElement(filterCommand);
    }
    v.addElement(scanFsCmd);
    v.addElement(homeCmd);
    v.addElement(shopCmd);
    v.addElement(Command2.EXIT);

    Object[] commands = new Object[v.size()];
    v.copyInto(commands);
    return commands;
  }

  /** Shows tracks of list with check boxes; selectDoneCommand hands the choice to endSelection. */
  private void startSelection(final Object purpose, final ValueItem list, final boolean[] checked) {
    selectPurpose = purpose;
    selectView = (PlaybackController) UiManager.getInstance().createItem(Command2.labelOf(purpose));
    selectView.setLoading(true);
    selectView.navigate(Command2.labelOf(purpose), this, list, null, cancelCommandAlt, selectDoneCommand, null);
    if (checked != null) {
      selectView.setSelection(checked);
    }
    UiManager.getInstance().drawBackground(selectView.getView(), null);
    UiManager.getInstance().setCurrent2(selectView.getView());
  }

  private Track[] selectedTracks(final ValueItem list, final boolean[] state) {
    Vector v = new Vector();
    for (int i = 0; i < state.length; i++) {
      if (state[i]) {
        v.addElement(list.tracks[i]);
      }
    }
    Track[] tracks = new Track[v.size()];
    v.copyInto(tracks);
    return tracks;
  }

  private void endSelection() throws Exception {
    ValueItem list = selectView.getQueue();
    boolean[] state = selectView.getSelectionState();
    Object purpose = selectPurpose;
    selectView = null;
    selectPurpose = null;

    if (purpose == hideTracksCommand) {
      loadedList.applyFilter(list.tracks, state);
      activeList = loadedList.getAllTracks();
    } else if (purpose == removeFromPlaylistCommand) {
      loadedList.updatePlaylist((Playlist2) list, null, state);
    } else if (purpose == newPlaylistCommand) {
      loadedList.addPlaylist(namePage.getText(), selectedTracks(list, state));
      namePage = null;
    } else if (purpose == addToPlaylistCommand) {
      tracksToAdd = selectedTracks(list, state);
      choosePlaylist();
      return;
    }
    showList(currentList(), currentTrack);
  }

  /** Offers the playlists as a menu; the chosen one gets tracksToAdd. */
  private void choosePlaylist() {
    Vector names = new Vector();
    Track[] entries = loadedList.tracks;
    for (int i = 0; i < entries.length; i++) {
      if (entries[i] instanceof PlaylistItem) {
        names.addElement(new TitledOption(((PlaylistItem) entries[i]).source.getText(), false, null));
      }
    }
    if (names.size() == 0) {
      showList(currentList(), currentTrack);
      return;
    }
    playlistChoices = new Object[names.size()];
    names.copyInto(playlistChoices);
    UiManager.getInstance().showMenu(Command2.labelOf(addToPlaylistCommand), playlistChoices, this);
  }

  /** Appends tracksToAdd to the playlist chosen from the menu; false for any other command. */
  private boolean addToChosenPlaylist(final Object command) throws Exception {
    if (playlistChoices != null) {
      for (int i = 0; i < playlistChoices.length; i++) {
        if (command == playlistChoices[i]) {
          playlistChoices = null;
          loadedList.appendEntries(loadedList.findPlaylistByName(((TitledOption) command).label), tracksToAdd);
          tracksToAdd = null;
          showList(currentList(), currentTrack);
          return true;
        }
      }
    }
    return false;
  }

  /** Opens the name entry page; nameOkCommand hands the name on. */
  private void askName(final Object purpose, final String name) {
    namePurpose = purpose;
    namePage = new InputPage(this, Command2.labelOf(purpose), AppBase.getString("pl.enterName"), name,
                             cancelCommandAlt, nameOkCommand);
    UiManager.getInstance().setCurrent2(namePage);
  }

  /**
   * Handles the commands of the library views; false for a command that is none of them.
   */
  private boolean handleLibraryCommand(final Object command) throws Exception {
    ValueItem list = currentList();
    Track track = playlistView != null ? playlistView.getCurrentSong() : null;

    if (command == filterCommand) {
      showList(list, track, "");
    } else if (command == newPlaylistCommand) {
      askName(newPlaylistCommand, "");
    } else if (command == renamePlaylistCommand) {
      nameTarget = (PlaylistItem) track;
      askName(renamePlaylistCommand, nameTarget.source.getText());
    } else if (command == nameOkCommand) {
      if (namePurpose == renamePlaylistCommand) {
        loadedList.renamePlaylist(nameTarget, namePage.getText());
        namePage = null;
        showList(currentList(), currentTrack);
      } else {
        // the tracks of the new playlist are chosen from the list it was started from
        startSelection(newPlaylistCommand, list == loadedList ? loadedList.getAllTracks() : list, null);
      }
    } else if (command == deletePlaylistCommand) {
      nameTarget = (PlaylistItem) track;
      UiManager.getInstance().showDialog(Command2.labelOf(deletePlaylistCommand), nameTarget.source.getText(),
                               deletePlaylistYes, cancelCommandAlt, this);
    } else if (command == deletePlaylistYes) {
      loadedList.removePlaylist(nameTarget.source);
      showList(currentList(), currentTrack);
    } else if (command == addToPlaylistCommand) {
      Track[] tracks = list.search(null);
      boolean[] checked = new boolean[tracks.length];
      for (int i = 0; i < tracks.length; i++) {
        checked[i] = tracks[i] == track;
      }
      startSelection(addToPlaylistCommand, list, checked);
    } else if (command == removeFromPlaylistCommand) {
      startSelection(removeFromPlaylistCommand, list, null);
    } else if (command == reorderCommand) {
      playlistView.refresh();
      UiManager.getInstance().setCurrent2(playlistView.getView());
    } else if (command == hideTracksCommand) {
      ItemHolder all = new ItemHolder();
      all.tracks = loadedList.library.tracks;
      startSelection(hideTracksCommand, all, loadedList.trackFilter.markHidden(all.tracks));
    } else if (command == selectDoneCommand && selectView != null) {
      endSelection();
    } else {
      return false;
    }
    return true;
  }
}
