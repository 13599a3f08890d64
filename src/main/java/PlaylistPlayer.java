import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Drives playback of the active playlist. UI commands go through handle to a single worker thread,
 * and player events arrive through playerUpdate.
 */
public class PlaylistPlayer extends BackgroundTask implements UiCallback, Handler, Runnable, PlayerListener {

  /** holds active playlist */
  public static Playlist activeList = null;
  /** currently loaded playlist */
  public static Playlist loadedList = null;

  /** the currently playing (and selected) track */
  public static Track currentTrack = null;

  /**
   * Set while a threaded playback run is active, and cleared through setWorkerThread.
   */
  private Thread playerThread = null;

  public PlayerScreen2 playerView = null;

  public PlayerListener2 playlistView = null;

  public MediaPlayerFactory currentLoader = null;

  /**
   * Set while a command from handle runs. It is read and cleared under the lock on this.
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
  private UiCommand pendingRetry = null;

  private static boolean preloadWarned = false;

  /**
   * True when the player screen is the target view, false when the playlist view is. See
   * updateViewState.
   */
  private boolean autoAdvance = true;

  /** Rescan file system */
  public static final NamedCommand syncCommand = new NamedCommand("pl.cmd.scanFS");

  private static final NamedCommand retryCommand = new NamedCommand("msg.cmd.yes");

  private static final NamedCommand cancelCommand = new NamedCommand("msg.cmd.ok");
  public static final NamedCommand cancelCommandAlt = new NamedCommand("msg.cmd.cancel");
  public static final NamedCommand okCommand = new NamedCommand("cmd.ok", 4);

  /** first playlist scan sync */
  public static final NamedCommand rescanCommand = new NamedCommand("dummy_syncPlaylist");

  private static final NamedCommand noCommand = new NamedCommand("msg.cmd.no");
  public static final NamedCommand noCommandAlt = new NamedCommand("msg.cmd.no");

  private static final NamedCommand yesCommand = new NamedCommand("msg.cmd.yes");

  /**
   * Index in activeList awaiting delete confirmation, or -1 until a prompt is shown.
   */
  private int deleteIndex = -1;

  /**
   * Path of a track to make current at startup. It is cleared after one lookup.
   */
  private static String pendingPath = null;

  public static final NamedCommand myTracksCommand = new NamedCommand("wp.cmd_mytracks");

  private static final NamedCommand endOfMediaCommand = new NamedCommand("EOS");

  public PlaylistFilter renderer = null;

  /**
   * Static, so the first-start handling happens once per process.
   */
  private static boolean startedOnce = false;
  public UiCommand pendingCommand = null;

  public static void setActiveList(final Playlist list) {
    PlaylistPlayer.activeList = list;
  }

  /**
   * Compares by reference, not by path.
   */
  public static boolean isCurrent(final Track track) {
    if (track == PlaylistPlayer.currentTrack) {
      return true;
    }
    return false;
  }

  /**
   * Opens a player for the loader's track. With MediaPlayback2 loaded and the loader not yet
   * started, it opens by locator; otherwise it reads the file through a stream. Every failure
   * leaves as a DrmException.
   */
  private CachedImage openTrack(MediaPlayerFactory playerFactory, String mimeType, int durationSeconds) throws DrmException {
    CachedImage img = null;
    InputStream is;

    MediaPlayback2 mgr = MediaPlayback2.getInstance();
    if (mgr.loaded && !playerFactory.isStarted()) {
      img = playerFactory.host.createSource();
      mgr.openLocator(playerFactory.host.markReady, mimeType, this, durationSeconds);
    } else {
      is = null;
      try {
        CachedFile str = Application.getInstance().openFile(playerFactory.host.markReady);
        is = str.openStream();
        img = playerFactory.createPlayer(is, mimeType, this, durationSeconds, playerFactory.host.markReady);
      } catch (Exception ex) {
        if (is != null) {
          try { is.close(); } catch (Exception ie) { /* ignore */ }
        }
        if (ex instanceof DrmException) {
          throw (DrmException) ex;
        }
        // Non-DRM failures are wrapped with error code 5, which errorMessage turns into the key
        // "err.5". toString stands in when the message is null or empty.
        if (ex.getMessage() == null || ex.getMessage().length() == 0) {
          throw new DrmException(5, ex.toString());
        }
        throw new DrmException(5, ex.getMessage());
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
              syncCurrent(PlaylistPlayer.this);
              code = 'B';
              // An unparsed track, when config is enabled, goes to loadTrack, which switches the
              // app to a download state instead of playing.
              if (!currentTrack.parsed && Application.getInstance().config.isEnabled()) {
                code = 'C';
                loadTrack(currentTrack);
                setWorkerThread(PlaylistPlayer.this, null);
                // The return skips the setWorkerThread call after the outer catch, so playerThread
                // is cleared here first. Otherwise every later playTrack call would be ignored.
                return;
              }

              code = 'D';
              try {
                Platform2 platform = Platform2.getInstance();

                // The player is only torn down when it is neither started nor ready, so a ready or
                // running player survives a repeated call.
                if ((MediaPlayback2.getInstance().getState() != MediaPlayback2.STATE_STARTED)
                    && (MediaPlayback2.getInstance().getState() != MediaPlayback2.STATE_READY)) {
                  code = 'E';
                  stopPlayer();
                }

                playerView = ensurePlayerView();

                code = 'F';
                if (isAutoPlay(PlaylistPlayer.this) && platform.getDisplay() != playerView && PlaylistPlayer.autoPlayEnabled) {
                  code = 'G';
                  Platform2.getInstance().setDisplay((Object) playerView);
                  onEvent(playerView);
                }

                code = 'H';
                showMedia(null);

                code = 'I';
                if (!isAutoPlay(PlaylistPlayer.this) && platform.getDisplay() == playerView && PlaylistPlayer.autoPlayEnabled) {

                  if (platform.getDisplay() != getPlaylistView(PlaylistPlayer.this)) {
                    Platform2.getInstance().setDisplay(getPlaylistView(PlaylistPlayer.this));
                  }

                  code = 'J';
                  getPlaylistView(PlaylistPlayer.this).onAttach(currentTrack);
                  onEvent(getPlaylistView(PlaylistPlayer.this));
                }

                code = 'K';
                try {
                  code = 'L';
                  openCurrent(PlaylistPlayer.this);
                } catch (DrmException ex) {
                  Application.logError(0x03A2, ex);
                  if (currentLoader != null) {
                    currentLoader.release();
                  }
                  currentLoader = null;
                  throw ex;
                }

                code = 'M';
                if (getPlaylistView(PlaylistPlayer.this) != null) {
                  getPlaylistView(PlaylistPlayer.this).onDetach(currentTrack);
                }
              } catch (DrmException error) {
                boolean radioAvailable = false;
                try {
                  Platform.getInstance().checkRadioAvailable();
                  radioAvailable = true;
                } catch (DrmException e) {
                }
                // releaseTrack is attempted only when the radio check passed.
                if (radioAvailable) {
                  currentTrack.releaseTrack(); // at least try to release on DrmError
                }

                // Without Platform2 support no prompt is shown. Playback moves on to the next song
                // through handle, which ignores the call while a worker command is still running.
                if (!Platform2.isSupported()) {
                  handle(UiCommand.nextSongCmd);
                } else {

                  boolean exists = false;

                  try {
                    exists = Application.getInstance().openFile(currentTrack.markReady).exists();
                  } catch (Exception error2) {
                    exists = false;
                  }

                  // A missing file offers retry, which handleCommand turns into a syncCommand
                  // rescan.
                  if (!exists) {
                    Platform2.getInstance().showPrompt(Application.translate("playlist.err.title"),
                                             Application.translate("playlist.err.noFile"), noCommandAlt,
                                             getRetryCommand(), PlaylistPlayer.this, true);
                  } else {

                    String freeMsg = null;
                    // With no radio, the dedicated message wins over the generic one when its
                    // translation exists.
                    if(!radioAvailable && Application.hasTranslation("err.DrmNeedsRadio")){
                       freeMsg = Application.translate("err.DrmNeedsRadio");
                    }

                    if (freeMsg == null) {
                      freeMsg = errorText(PlaylistPlayer.this, error);
                    }
                    Platform2.getInstance().showPrompt(Application.translate("playlist.err.title"),
                                             freeMsg, null, okCommand, PlaylistPlayer.this, false);
                  }
                  if (getPlaylistView(PlaylistPlayer.this) != null) {
                    getPlaylistView(PlaylistPlayer.this).onAttach(currentTrack);
                  }
                  // Clearing autoAdvance makes later prompt dismissals return to the playlist
                  // view.
                  setAutoPlay(PlaylistPlayer.this, false);
                }
              }
            } catch (Throwable error) {
              Application.logError(0x03A3, error, " " + (char) code);
              if (!Platform2.isSupported()) {
                handle(UiCommand.nextSongCmd);
              } else {
                Platform2.getInstance().showPrompt(Application.translate("playlist.err.title"),
                                         Application.translate("playlist.err.player") + " " + error,
                                         null, okCommand, PlaylistPlayer.this, false);
              }
            }
            setWorkerThread(PlaylistPlayer.this, null);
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
              syncCurrent(PlaylistPlayer.this);
              code = 'B';
              if (!currentTrack.parsed && Application.getInstance().config.isEnabled()) {
                code = 'C';
                loadTrack(currentTrack);
                setWorkerThread(PlaylistPlayer.this, null);
                return;
              }

              code = 'D';
              try {
                Platform2 platform = Platform2.getInstance();

                if ((MediaPlayback2.getInstance().getState() != MediaPlayback2.STATE_STARTED)
                    && (MediaPlayback2.getInstance().getState() != MediaPlayback2.STATE_READY)) {
                  code = 'E';
                  stopPlayer();
                }

                playerView = ensurePlayerView();

                code = 'F';
                if (isAutoPlay(PlaylistPlayer.this) && platform.getDisplay() != playerView && PlaylistPlayer.autoPlayEnabled) {
                  code = 'G';
                  Platform2.getInstance().setDisplay((Object) playerView);
                  onEvent(playerView);
                }

                code = 'H';
                showMedia(null);

                code = 'I';
                if (!isAutoPlay(PlaylistPlayer.this) && platform.getDisplay() == playerView && PlaylistPlayer.autoPlayEnabled) {

                  if (platform.getDisplay() != getPlaylistView(PlaylistPlayer.this)) {
                    Platform2.getInstance().setDisplay(getPlaylistView(PlaylistPlayer.this));
                  }

                  code = 'J';
                  getPlaylistView(PlaylistPlayer.this).onAttach(currentTrack);
                  onEvent(getPlaylistView(PlaylistPlayer.this));
                }

                code = 'K';
                try {
                  code = 'L';
                  openCurrent(PlaylistPlayer.this);
                } catch (DrmException ex) {
                  Application.logError(0x03A2, ex);
                  if (currentLoader != null) {
                    currentLoader.release();
                  }
                  currentLoader = null;
                  throw ex;
                }

                code = 'M';
                if (getPlaylistView(PlaylistPlayer.this) != null) {
                  getPlaylistView(PlaylistPlayer.this).onDetach(currentTrack);
                }
              } catch (DrmException error) {
                boolean radioAvailable = false;
                try {
                  Platform.getInstance().checkRadioAvailable();
                  radioAvailable = true;
                } catch (DrmException e) {
                }
                if (radioAvailable) {
                  currentTrack.releaseTrack(); // at least try to release on DrmError
                }

                if (!Platform2.isSupported()) {
                  handle(UiCommand.nextSongCmd);
                } else {

                  boolean exists = false;

                  try {
                    exists = Application.getInstance().openFile(currentTrack.markReady).exists();
                  } catch (Exception error2) {
                    exists = false;
                  }

                  if (!exists) {
                    Platform2.getInstance().showPrompt(Application.translate("playlist.err.title"),
                                             Application.translate("playlist.err.noFile"), noCommandAlt,
                                             getRetryCommand(), PlaylistPlayer.this, true);
                  } else {

                    String freeMsg = null;
                    if(!radioAvailable && Application.hasTranslation("err.DrmNeedsRadio")){
                       freeMsg = Application.translate("err.DrmNeedsRadio");
                    }

                    if (freeMsg == null) {
                      freeMsg = errorText(PlaylistPlayer.this, error);
                    }
                    Platform2.getInstance().showPrompt(Application.translate("playlist.err.title"),
                                             freeMsg, null, okCommand, PlaylistPlayer.this, false);
                  }
                  if (getPlaylistView(PlaylistPlayer.this) != null) {
                    getPlaylistView(PlaylistPlayer.this).onAttach(currentTrack);
                  }
                  setAutoPlay(PlaylistPlayer.this, false);
                }
              }
            } catch (Throwable error) {
              Application.logError(0x03A3, error, " " + (char) code);
              if (!Platform2.isSupported()) {
                handle(UiCommand.nextSongCmd);
              } else {
                Platform2.getInstance().showPrompt(Application.translate("playlist.err.title"),
                                         Application.translate("playlist.err.player") + " " + error,
                                         null, okCommand, PlaylistPlayer.this, false);
              }
            }
            setWorkerThread(PlaylistPlayer.this, null);
          }
        }
        .run();
      }
    }
  }

  public final void selectTrack(final Track track) {
    MediaPlayback2.getInstance().close();
    playTrack(track);
  }

  private void requestDelete(final Track track) {
    int pos;
    if ((pos = activeList.positionOf(track)) != -1) {
      promptDeleteTrack(pos);
    }
  }

  /**
   * Sets the static autoPlay, which all instances share.
   */
  public PlaylistPlayer(final boolean autoPlay) {
    PlaylistPlayer.autoPlay = autoPlay;
  }

  public final PlaylistFilter getRenderer() {
    if (renderer == null) {
      renderer = new PlaylistFilter(MediaTypeRegistry.getInstance().mimeTypes);
    }
    return renderer;
  }

  /**
   * Startup flow. It loads the playlist when none is loaded or it is empty, then plays, shows the
   * playlist or shows the home view, depending on touch support. Errors end in a prompt carrying
   * the step letter.
   */
  public final void cancel() {
    // progress marker reported when startup fails
    int code = 'A';
    try {
      if (loadedList == null || loadedList.tracks.length == 0) {
        // The flag suppresses only one "starting" prompt and is then reset.
        if (AppManager.suppressStartPrompt) {
          AppManager.suppressStartPrompt = false;
        } else {
          Platform2.getInstance().showPrompt(Application.translate("jukebox.title"),
                                   Application.translate("jukebox.starting"), null, null, null, false);
        }
        code = 'B';
        createPlaylist();
        code = 'C';
        if (Application.getInstance().config.getBoolean("preloadDRM", false)) {
          warnNoPreloadDrm();
        }
      }

      code = 'D';
      // Touch devices never start playing on their own.
      if (Platform2.getInstance().isTouchEnabled()) {
        autoPlay = false;
      }

      if (activeList.tracks.length == 0) {
        // While the app manager is busy, nothing is shown for an empty list.
        if (AppManager.getInstance().isBusy()) {
          return;
        }
        if (Platform2.getInstance().isTouchEnabled()) {
          code = 'E';
          Platform2.getInstance().setListener(this);
        } else {
          code = 'F';
          showNoTracks();
        }
      } else {
        // The remembered path restores the current track only when none is set, and is used once.
        if (pendingPath != null && currentTrack == null) {
          Track[] tracks = activeList.tracks;

          for (int j = 0; j < tracks.length; j++) {
            if (tracks[j].markReady.equals(pendingPath)) {
              currentTrack = tracks[j];
              break;
            }
          }
          pendingPath = null;
        }

        syncCurrentTrack();

        if (!Platform2.getInstance().isTouchEnabled()) {
          code = 'J';
          playFirstTrack();
        } else {
          code = 'G';
          if (Application.getInstance().config.getBoolean("preloadPlayerGUI", false)) {
            playerView = ensurePlayerView();
          }
          if (playlistView == null && Application.getInstance().config.getBoolean("preloadPlaylistGUI", false)) {
            code = 'H';
            Platform2.preloading = true;
            playlistView = createPlaylistView(this, activeList, currentTrack);
            Platform2.preloading = false;
          }

          code = 'I';
          if (!AppManager.getInstance().isBusy()) {
            Platform2.getInstance().setListener(this);
          }

          // On touch devices the first track becomes current without playing.
          if (currentTrack == null && activeList.tracks.length > 0) {
            currentTrack = activeList.tracks[0];
          }
        }
      }
    } catch (Throwable ex) {
      // The message is the described error, a dash and the step letter, such as "...-D". The ok
      // button appears only when activeList exists.
      Platform2.getInstance()
          .showPrompt(Application.translate("playlist.err.title"), StreamUtil.describeError(ex, 0x03A4) + '-'
                      + (char) code, UiCommand.msgExitCmd,
                      activeList != null ? PlaylistPlayer.okCommand : null, this, false);
      Application.logError(0x03A4, ex);
    }
  }

  private void playFirstTrack() {
    // autoPlay is consumed once. Later calls show the playlist view instead of playing.
    if (autoPlay) {
      autoPlay = false;
      // Only the first automatic start in the process sets skipNextStart.
      if (!startedOnce) {
        startedOnce = true;
        MediaPlayback2.skipNextStart = true;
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
      playerView.resetState();
    }
    if (playlistView != null) {
      playlistView.onDone();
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
    String msg = Application.translate("err." + ex.errorCode);
    if (ex.detail != null && ex.detail.length() > 0) {
      msg = msg + "\n(" + ex.detail + ")";
    }
    return msg;
  }

  private boolean checkRadio(UiCommand pendingCommand) {
    try {
      Platform.getInstance().checkRadioAvailable();
      return true;
    } catch (DrmException ex) {
      // Remembered so that choosing cancelCommand on the prompt re-runs the command.
      // cancelCommandAlt just returns to the current view.
      pendingRetry = pendingCommand;
      String fileName = null;
      // Code 12 gets its own message when that translation exists.
      if (ex.errorCode == 12 && Application.hasTranslation("err.shoppingNeedsRadio")) {
        fileName = Application.translate("err.shoppingNeedsRadio");
      }
      if (fileName == null) {
        fileName = errorMessage(ex);
      }
      Platform2.getInstance().showPrompt(Application.translate("playlist.err.title"), fileName, cancelCommand,
                               cancelCommandAlt, this, false);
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
  public PlayerScreen2 ensurePlayerView() {
    if (playerView == null) {
      playerView = Platform2.getInstance().createView(null, null);
    }
    return playerView;
  }

  /**
   * Always returns null. The result is passed as settings to load and merge.
   */
  public static Checkable getPlayerSettings() {
    return null;
  }

  /** runs the command on a worker thread unless one is already busy */
  public final void handle(final UiCommand command) {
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
    // End of media advances like nextSongCmd, but passes false to nextTrack instead of true.
    if (event.equals(PlayerListener.END_OF_MEDIA)) {
      handle(endOfMediaCommand);
    } else if (event.equals(PlayerListener.VOLUME_CHANGED) && playerView != null) {
      PlayerScreen2 view = playerView;
      ((VolumeControl) eventData).getLevel();
      view.updateVolume();
    }
  }

  public final void run() {
    try {
      handleCommand(pendingCommand);
    } catch (Throwable ex) {
      Application.logError(0x03A9, ex, pendingCommand.getLabel() + " " + pendingCommand.label);
    }

    // Cleared under the lock even when the command failed, so handle accepts new commands again.
    synchronized (this) {
      workerThread = null;
    }
  }

  /** called in worker thread */
  public void handleCommand(final UiCommand uiCommand) throws Throwable {
    // Commands are matched by identity, not by label. retryCommand and yesCommand share
    // "msg.cmd.yes", and noCommand and noCommandAlt share "msg.cmd.no", yet each reaches a
    // different branch.
    UiCommand command = uiCommand;

    if (command == UiCommand.showPlayerCmd) {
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

    } else if (command == UiCommand.menuPlaylistCmd) {
      if (activeList.tracks.length == 0) {
        showNoTracks();
        return;
      }
      handleCommand(UiCommand.playlistCmd);

    } else if (command == UiCommand.ignoredCmd) {
      // nothing to do

    } else if (command == UiCommand.backToWheelPage) {
      Platform2.getInstance().setListener(this);

    } else if (command == UiCommand.playlistCmd) {
      if (playerView != null) {
        playerView.stopPlayback();
      }
      autoAdvance = false;
      playFirstTrack();

    } else if (command == MenuTarget.DELETE) {
      requestDelete(currentTrack);

    } else if (command == UiCommand.playCmd) {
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
        if (MediaPlayback2.getInstance().getState() == MediaPlayback2.STATE_READY) {
          if (!currentTrack.parsed && Application.getInstance().config.isEnabled()) {
            try {
              loadTrack(currentTrack);
            } catch (Exception ex) {
              Application.logError(0x03A5, ex);
            }
          } else {
            MediaPlayback2.getInstance().play();
          }
        } else {
          playCurrent();
        }
      } catch (DrmException ex) {
        Application.logError(0x03A6, ex);
      }

      if (playerView != null) {
        // updateRepeatShuffle takes a slot and a flag: 1 is play or pause (true when paused), 2 is
        // repeat, 3 is random and 4 is stop.
        playerView.updateRepeatShuffle(1, false);
      }

      updateViewState();

    } else if (command == UiCommand.pauseCmd) {
      MediaPlayback2.getInstance().stop();

      if (playerView != null) {
        playerView.updateRepeatShuffle(1, true);
      }

      updateViewState();

    } else if (command == UiCommand.restartCmd) {
      if (currentLoader != null) {
        currentLoader.release();
      }
      currentLoader = null;

      MediaPlayback2.getInstance().close();
      playTrack(currentTrack);

      if (playerView != null) {
        playerView.updateRepeatShuffle(1, false);
      }
    } else if (command == UiCommand.stopCmd) {
      if (currentLoader != null) {
        currentLoader.release();
      }
      currentLoader = null;

      MediaPlayback2.getInstance().close();

      if (playerView != null) {
        playerView.updateRepeatShuffle(4, false);
      }

    } else if (command == UiCommand.nextSongCmd || (command == endOfMediaCommand)) {
      MediaPlayback2.getInstance().close();
      playTrack(activeList.nextTrack(currentTrack, command == UiCommand.nextSongCmd));

    } else if (command == UiCommand.previousSongCmd) {
      MediaPlayback2.getInstance().close();
      playTrack(activeList.previousTrack(currentTrack, true));

    } else if (command == UiCommand.volumePlusCmd) {
      // Volume commands seek, and only on special platforms. Elsewhere they do nothing here.
      if (PlatformInfo.isSpecialPlatform()) {
        MediaPlayback2.getInstance().seekForward();
      }

    } else if (command == UiCommand.volumeMinusCmd) {
      if (PlatformInfo.isSpecialPlatform()) {
        MediaPlayback2.getInstance().seekBackward();
      }

    } else if (command == UiCommand.downloadTracksCmd) {
      if (checkRadio(command)) {
        LabeledText task = new LabeledText("btn.download", true, ShopPage.getShop().page);
        AppManager.getInstance().runChecked(task);
      }

    } else if (command instanceof LabeledText) {
      if (checkRadio(command)) {
        AppManager.getInstance().runChecked((LabeledText) command);
      }

    } else if (command == UiCommand.msgExitCmd || command == UiCommand.jukeboxExitCmd) {
      AppManager.getInstance().onActivate();

    } else if (command == UiCommand.randomCmd || command == UiCommand.randomOnOptionCmd) {
      // Sort modes are 1 for title, 2 for artist and 3 for random. randomOffOptionCmd restores the
      // saved mode.
      activeList.sort(3);
      // In playlist mode the list view is re-attached with no track so it shows the new order.
      if (!autoAdvance) {
        playlistView.onAttach(null);
      }
      updateViewState();

    } else if (command == UiCommand.sortTitleCmd) {
      activeList.sort(1);
      if (!autoAdvance) {
        playlistView.onAttach(null);
      }
      updateViewState();

    } else if (command == UiCommand.sortArtistCmd) {
      activeList.sort(2);
      if (!autoAdvance) {
        playlistView.onAttach(null);
      }
      updateViewState();

    } else if (command == UiCommand.randomOffOptionCmd) {
      activeList.sort(Playlist.getSavedSortMode());
      if (!autoAdvance) {
        playlistView.onAttach(null);
      }
      updateViewState();

    } else if (command == UiCommand.repeatOnCmd) {
      Playlist.setRepeat(true);
      if (playerView != null) {
        playerView.updateRepeatShuffle(2, true);
      }
      updateViewState();

    } else if (command == UiCommand.repeatOffCmd) {
      Playlist.setRepeat(false);
      if (playerView != null) {
        playerView.updateRepeatShuffle(2, false);
      }
      updateViewState();

    } else if (command == UiCommand.randomOnCmd) {
      Playlist.setRandom(true);
      if (playerView != null) {
        playerView.updateRepeatShuffle(3, true);
      }
      updateViewState();

    } else if (command == UiCommand.randomOffCmd) {
      Playlist.setRandom(false);
      if (playerView != null) {
        playerView.updateRepeatShuffle(3, false);
      }
      updateViewState();

    } else if (command == UiCommand.jukeboxOptionsCmd) {
      LabeledText task2 = new LabeledText("btn.download", true, ShopPage.getShop().page);
      Platform2.getInstance().showPrompt(Application.translate("noTracks.title"),
                               Application.translate("err.noTracks"), UiCommand.versionCmd, task2, this, false);

    } else if (command == UiCommand.versionCmd) {
      showAbout();

    } else if (command == UiCommand.versionOkCmd) {
      updateViewState();

    } else if (command == UiCommand.optionsBackCmd) {
      updateViewState();

    } else if (command == noCommand || command == okCommand
               || command == cancelCommandAlt || command == noCommandAlt) {
      if (autoAdvance && playerView != null) {
        Platform2.getInstance().setDisplay((Object) playerView);
      } else {
        if (playlistView == null) {
          playlistView = createPlaylistView(this, activeList, currentTrack);
        }
        Platform2.getInstance().setDisplay(playlistView);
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
      // deleteIndex was set by promptDeleteTrack when the prompt was shown.
      deleteTrack(deleteIndex);

    } else if (command == MenuTarget.DUMMY_HOME) {
      autoAdvance = true;
      if (currentTrack != null) {
        playTrack(currentTrack);
      } else {
        playTrack(activeList.tracks[0]);
      }

    } else if (command == rescanCommand || command == syncCommand) {
      if (activeList != null) {
        autoAdvance = false;
        if (playlistView == null) {
          playlistView = createPlaylistView(this, activeList, currentTrack);
        }
        // onStateChange brackets the merge, true before and false after.
        playlistView.onStateChange(true);
        // merge returns the current track for the merged list. Only syncCommand passes true as the
        // last argument.
        currentTrack = activeList.merge(currentTrack, getRenderer(), getPlayerSettings(), command == syncCommand);

        // Reflag after the merge so the flagged entry matches the new currentTrack.
        syncCurrentTrack();
        playlistView.onDetach(currentTrack);
        playlistView.onStateChange(false);
      }

    } else if (command == UiCommand.deleteCmd) {
      if (currentTrack != null) {
        requestDelete(currentTrack);
      }

    } else if (command == UiCommand.shazamCmd) {
      return;

    } else if (command == UiCommand.debugLoggingCmd) {
      Platform2.getInstance().showPrompt("Logging", Application.getInstance().getLog(),
                               UiCommand.backToWheelPage, UiCommand.debugLoggingClearCmd, this, true);

    } else if (command == UiCommand.debugLoggingClearCmd) {
      Application.getInstance().clearLog();
      Platform2.getInstance().setListener(this);

    } else if (command == UiCommand.optionsBackCmd2) {
      Platform2.getInstance().setListener(this);

    } else if (command == retryCommand) {
      // Retry from the missing-file prompt rescans the file system.
      handleCommand(syncCommand);

    } else {
      // Unknown commands are only logged.
      Application.logError(0x03A8, command.getLabel() + " " + command.label);
    }
  }

  private void updateViewState() {
    // autoAdvance picks the target screen: true for the player view, false for the playlist view.
    // Nothing changes if that view is null or already shown.
    if (autoAdvance && playerView != null && Platform2.getInstance().getDisplay() != playerView) {
      Platform2.getInstance().setDisplay((Object) playerView);
    } else if (!autoAdvance && playlistView != null && Platform2.getInstance().getDisplay() != playlistView) {
      Platform2.getInstance().setDisplay((Object) playlistView);
    }
  }

  public void createPlaylist() throws Exception {

    // After this both fields refer to the same Playlist.
    loadedList = new Playlist();
    activeList = loadedList;
    loadedList.load(getRenderer(), getPlayerSettings(), false);
  }

  public static Playlist getActiveList() {
    return activeList;
  }

  public static Playlist getLoadedList() {
    return loadedList;
  }

  public final void stopPlayer() {
    if (playerView != null) {
      playerView.stopPlayback();
    }

    if (currentLoader != null) {
      currentLoader.release();
      currentLoader = null;
    }
    MediaPlayback2.getInstance().close();
  }

  public final void onComplete() {
    if (Application.getInstance().config.getBoolean("rescanFilesOnRestart", true)) {
      handle(rescanCommand);
    }
  }

  public final void showPlaylistAndRescan() {
    AppManager.getInstance().closeScreens();
    MediaPlayback2.getInstance().close();
    autoAdvance = false;
    autoPlay = false;
    playFirstTrack();
    handle(rescanCommand);
  }

  public static Track getCurrentTrack() {
    return currentTrack;
  }

  public static NamedCommand getRetryCommand() {
    return retryCommand;
  }

  /**
   * Flags the one entry that is currentTrack by identity. No entry is flagged when currentTrack is
   * null or not in loadedList.
   */
  private static void syncCurrentTrack() {
    Track[] trks = loadedList.tracks;
    for (int i = 0; i < trks.length; i++) {
      trks[i].flagged = (trks[i] == currentTrack);
    }
  }

  public void loadTrack(final Track track) throws Exception {
    ContainerProperties pl = StreamUtil.openPlaylist(track.markReady);
    AppManager.getInstance().switchState(new DownloadController(pl, track.markReady));
  }

  private void playCurrent() throws DrmException {
    CachedImage image;
    try {
      playerView.setBusy(true);
      // The loader is reused while it still belongs to currentTrack. Streamed tracks get a
      // StreamMediaFactory, others a FileMediaFactory.
      if (currentLoader == null || currentLoader.host != currentTrack) {
        if (!currentTrack.streamed) {
          currentLoader = new FileMediaFactory(currentTrack);
        } else {
          currentLoader = new StreamMediaFactory(currentTrack);
        }
      }
      MediaPlayback2.getInstance().currentMetadata = currentLoader.host.metadata;
      int duration = currentLoader.host.duration;
      // A new player is opened only when none is started or ready. Otherwise the image cached
      // under the track's path is reused.
      if (MediaPlayback2.getInstance().getState() != MediaPlayback2.STATE_STARTED
          && MediaPlayback2.getInstance().getState() != MediaPlayback2.STATE_READY) {
        MediaPlayback2.getInstance().close();
        String mimeType = currentTrack.mimeType;
        String mapped;
        // Falls back to the track's own mime type when the registry has no mapping.
        if ((mapped = MediaTypeRegistry.getInstance().mapMimeType(mimeType)) == null) {
          mapped = mimeType;
        }
        // Read before openTrack. While skipNextStart is set, markStarted is not called.
        // playFirstTrack sets it on the first automatic start.
        boolean firstStart = !MediaPlayback2.skipNextStart;
        CachedImage.register(image = openTrack(currentLoader, mapped, duration));
        if (firstStart) {
          MediaPlayback2.getInstance().markStarted();
        }
      } else {
        image = CachedImage.forPath(currentLoader.host.markReady);
      }
      playerView.onLoaded();
    } catch (DrmException ex) {
      if (currentLoader != null) {
        currentLoader.release();
      }
      // Drop the failed loader so the next call builds a new one.
      currentLoader = null;
      throw ex;
    } finally {
      playerView.setBusy(false);
    }
    showMedia(image);
  }

  public void showMedia(final CachedImage image) throws DrmException {
    playerView.showTrack(currentTrack, null, image, this);
  }

  /**
   * The player argument is not used.
   */
  public static String errorText(final PlaylistPlayer playlistBackgroundTask, DrmException error) {
    return errorMessage(error);
  }

  public static PlayerListener2 getPlaylistView(final PlaylistPlayer playlistBackgroundTask) {
    return playlistBackgroundTask.playlistView;
  }

  /**
   * Returns null on success, or a translated error text followed by the exception on failure.
   */
  public static String setCurrentPath(final String path) {
      try {
        // With config enabled, an existing entry with the same path is removed first so the track
        // is not listed twice.
        if (Application.getInstance().config.isEnabled()) {
          findTrackByPath(path);
        }
        currentTrack = loadedList.addTrack(path);
        PlaylistCache.getInstance().addTrack(currentTrack);
        return null;
      } catch (Exception ex) {
        return Application.translate("playlist.err.containerCorrupt") + " " + ex.toString();
      }
  }

  public static void findTrackByPath(String path) {

    // Leading slashes are stripped on both sides, so "/music/a.mp3" matches "music/a.mp3". Only
    // the first match is removed, and errors are logged, not thrown.
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    Track[] trks;
    try {

      trks = loadedList.tracks;

      for (int i = 0; i < trks.length; i++) {

        String trkPath = trks[i].markReady;
        while (trkPath.startsWith("/")) {
          trkPath = trkPath.substring(1);
        }

        if (trkPath.equals(path)) {
          currentTrack = loadedList.remove(trks[i], currentTrack);
          PlaylistCache.getInstance().removeTrack(trks[i]);
          return;
        }
      }
    } catch (Exception error) {
      Application.logError(0x18014, error);
    }
  }

  public final void promptDeleteTrack(final int pos) {
    // Remembered for the yesCommand handler. pos must be a valid index into activeList.
    deleteIndex = pos;
    String message = Application.translate("deleteTrack.msg.1") + " " + activeList.tracks[pos].getTitle()
                     + Application.translate("deleteTrack.msg.2");
    Platform2.getInstance().showPrompt(Application.translate("deleteTrack.title"), message, yesCommand, noCommand,
                             this, true);
  }

  private void showAbout() {
    String message = Application.translate("help.txt") + "\n \n"
                     + Application.translate("version.version") + ' ' + VersionInfo.getVersionName();
    UiCommand command = UiCommand.versionOkCmd;
    if (Platform2.getInstance().isTouchEnabled()) {
      command = UiCommand.backToWheelPage;
    }
    Platform2.getInstance().showPrompt(Application.translate("version.title"), message, command, null, this, true);
  }

  public final void showNoTracks() {
    UiCommand command = null;

    String msg = Application.translate("err.noTracks") + "\n \n"
                 + Application.translate("version.version") + ' ' + VersionInfo.getVersionName();

    if (Platform2.getInstance().isTouchEnabled()) {
      command = UiCommand.backToWheelPage;
    }
    Platform2.getInstance().showPrompt(Application.translate("noTracks.title"), msg,
            command, UiCommand.downloadTracksCmd, this, false);
  }

  private void deleteTrack(final int pos) {
    // Stays "" if the lookup fails, so the error message then shows no path.
    String path = "";
    stopPlayer();
    try {
      Track entry = activeList.tracks[pos];
      path = entry.markReady;
      Application.getInstance().openFile(path).prepare();
      // The entry leaves the list before the file check, so it is gone even if the file remains.
      currentTrack = loadedList.remove(entry, currentTrack);
      PlaylistCache.getInstance().removeTrack(entry);
      syncCurrentTrack();
      if (playlistView != null) {
        playlistView.onAttach(currentTrack);
      }
      // the file is still there, so deleting it failed
      if (Application.getInstance().fileExists(path)) {
        // The empty message keeps the error prompt from adding a "(...)" line.
        throw new IOException("");
      }
      // After a delete, touch devices go through playFirstTrack and others rerun the startup flow
      // in cancel.
      if (Platform2.getInstance().isTouchEnabled()) {
        playFirstTrack();
      } else {
        cancel();
      }
    } catch (Exception e) {
      String message = Application.translate("playlist.delete.err") + ' ' + path;
      if (e.getMessage() != null && e.getMessage().length() > 0) {
        message = message + "\n" + '(' + e.getMessage() + ')' ;
      }
      Platform2.getInstance().showPrompt(Application.translate("playlist.err.title"), message, null, okCommand, this, false);
    }
  }

  /**
   * The arguments are not used.
   */
  public PlayerListener2 createPlaylistView(final PlaylistPlayer el, final Playlist activeList, final Track pendingCommand) {
    return Platform2.getInstance().createPlaylistScreen();
  }

  public static void syncCurrent(final PlaylistPlayer player) {
    // The player argument is not used.
    syncCurrentTrack();
  }

  /**
   * Writes autoAdvance, not the static autoPlay field. False makes updateViewState and the prompt
   * dismiss handlers fall back to the playlist view.
   */
  public static boolean setAutoPlay(final PlaylistPlayer player, final boolean b) {player.autoAdvance = b; return b;}

  /**
   * Reads autoAdvance, not the static autoPlay field.
   */
  public static boolean isAutoPlay(final PlaylistPlayer playlistBackgroundTask) {
    return playlistBackgroundTask.autoAdvance;
  }

  public static void openCurrent(final PlaylistPlayer player) throws DrmException {
    player.playCurrent();
  }

  /**
   * Sets playerThread, not workerThread. Each playback run ends by passing null here, and only
   * then does playTrack accept the next call.
   */
  public static Thread setWorkerThread(final PlaylistPlayer backgroundTask, final Thread thread) {
    backgroundTask.playerThread = thread;
    return thread;
  }
}
