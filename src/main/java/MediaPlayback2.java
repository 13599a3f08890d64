/*
 * Holds one MMAPI Player at a time and controls it. Opening a stream or locator closes any current
 * player, then builds a new one through the subclass's createPlayer or Manager. The new player is
 * prefetched, given the listener and the shared volume, and started. The instance and the volume
 * are static, and init must run before getInstance returns anything. Accessors lock the object and
 * return neutral values (0, -1, STATE_NONE, null) when no player is open. A failed open closes the
 * half-built player and throws DrmException.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one file a time
 */
public abstract class MediaPlayback2 {
  public static int STATE_PLAYING = 2;
  public static int STATE_READY = 3;
  public static int STATE_NONE = 4;

  public static int STATE_LOADING = 5;
  public static int STATE_ENDED = 6;

  private static MediaPlayback2 instance = null;

  public Player player = null;
  private PlayerListener playerListener = null;
  private VolumeControl volumeControl = null;

  public boolean loaded = false;
  public int fallbackDuration = 0;

  /**
   * When set, the next attachPlayer leaves the player prefetched but not started, and clears the
   * flag so only that one open is affected.
   */
  public static boolean skipNextStart = false;

  /**
   * Static, so the last level outlives close and is applied to every new player; setVolume clamps
   * it to 0..100, but setDefaultVolume stores its value as given.
   */
  private static int volume = 50;
  /**
   * While true, setVolume records the level without touching the player's control.
   */
  private static boolean volumeLocked = false;

  public static void setDefaultVolume(int v) {
    volume = v;
  }

  public abstract Player createPlayer(InputStream in, String type) throws IOException, MediaException;

  public static MediaPlayback2 getInstance() {
    return instance;
  }

  /**
   * Registers the shared instance and hands the table to a new MediaTypeRegistry, which is not
   * kept afterwards.
   */
  public static void init(MediaPlayback2 mp, Hashtable h) {
    instance = mp;

    MediaTypeRegistry mtr = new MediaTypeRegistry();
    mtr.init(h);
  }

  public final synchronized void close() {
    if (null != player) {
      if (null != playerListener) {
        try {
          // The listener is removed first, so it gets no events from the stop below.
          player.removePlayerListener(playerListener);
        } catch (Exception e) {
          Application.logError(470, e);
        }
        playerListener = null;
      }
      // Stop, deallocate and close each log their own failure and carry on, so a failing step does
      // not keep the later ones from running.
      try {
        player.stop();
      } catch (Exception e) {
        Application.logError(471, e);
      }
      try {
        player.deallocate();
      } catch (Exception e) {
        Application.logError(472, e);
      }
      try {
        player.close();
      } catch (Exception e) {
        Application.logError(473, e);
      }

      player = null;
      // The cached control belongs to the closed player; it is dropped here and fetched again for
      // the next player.
      volumeControl = null;
    }

    // Runs even when no player was open; any Throwable from it is swallowed.
    try {
      Platform.getInstance().initCipherSupport();
    } catch (Throwable t) {
    }
  }

  public final synchronized int getDurationSeconds() {
    int duration = 0;

    if (null != player) {
      // getDuration reports microseconds. TIME_UNKNOWN (-1) truncates to 0, as does media shorter
      // than one second, and both cases fall back to fallbackDuration.
      duration = (int) (player.getDuration() / 1000000L);

      if (duration == 0) {
        duration = fallbackDuration;
      }
    }

    return duration;
  }

  public final synchronized int getPositionSeconds() {
    int result = 0;

    if (null != player) {
      int pos = (int) (player.getMediaTime() / 1000000L);
      int duration = getDurationSeconds();

      // A position within 2 seconds of the end snaps to the duration: with duration 180, position
      // 178 reports 180 and position 177 reports 177.
      if (Math.abs(pos - duration) > 2) {
        result = pos;
      } else {
        result = duration;
      }
    }

    return result;
  }

  public final synchronized long getMediaTime() {
    if (null != player) {
      return player.getMediaTime();
    }

    return -1;
  }

  /**
   * Returns the time the player actually set; with no player it throws instead of returning.
   */
  public synchronized final long setMediaTime(long nanos) throws MediaException {
    if (null != player) {
      return player.setMediaTime(nanos);
    }

    throw new MediaException("No player!");
  }

  public final void open(InputStream in, String type, PlayerListener listener, int contentKey) throws DrmException {
    openSource(in, type, listener, contentKey);
  }

  private void openSource(Object source, String type, PlayerListener listener, int contentKey) throws DrmException {
    Player newPlayer = null;

    synchronized (this) {
      // Any current player is closed under the lock before the new one is built.
      if (null != player) {
        close();
      }
    }

    try {
      // Checks that MMAPI's Manager class is present; if it is absent, the caller gets
      // DrmException code 1.
      Class.forName("javax.microedition.media.Manager");
    } catch (ClassNotFoundException e) {
      throw new DrmException(1);
    }

    try {
      synchronized (this) {
        if (source instanceof InputStream) {
          newPlayer = createPlayer((InputStream) source, type);
        } else if (source instanceof String) {
          newPlayer = openFile((String) source);
        } else {
          throw new IllegalArgumentException("349348");
        }
      }

      attachPlayer(newPlayer, type, listener);
    } catch (Throwable t) {
      synchronized (this) {
        // Closes only if the failed player is still the current one, so a player installed
        // meanwhile by another open is left alone.
        if (player == newPlayer) {
          close();
        }
      }

      Application.logError(474, t);
      // Every failure here, including codes 3 and 4 from attachPlayer, reaches the caller as code
      // 2 with the type appended.
      throw new DrmException(2, t.toString() + " " + type);
    }
  }

  public final void attachPlayer(Player p, String type, PlayerListener listener) throws DrmException {
    synchronized (this) {
      if (null != player) {
        close();
      }

      player = p;
    }

    // prefetch runs outside the lock, so other synchronized calls are not held up while media
    // loads; this is why p is checked again afterwards.
    try {
      p.prefetch();
    } catch (Throwable t) {
      synchronized (this) {
        if (player == p) {
          close();
        }
      }
      throw new DrmException(3, t.toString() + " " + type);
    }

    synchronized (this) {
      // If another open or close replaced p during prefetch, this returns without adding the
      // listener or starting p.
      if (player != p) {
        return;
      }

      if (null != listener) {
        p.addPlayerListener(listener);
      }

      playerListener = listener;

      try {
        // Applies the shared static level to the new player's VolumeControl.
        this.setVolume(volume);

        if (skipNextStart) {
          skipNextStart = false;
        } else {
          p.start();
        }
      } catch (Throwable t) {
        close();
        throw new DrmException(4, t.toString() + " " + type);
      }
    }
  }

  public final void seekForward() {
    // Raises the volume by 7, clamped by setVolume; for example, 96 becomes 100.
    setVolume(getVolume() + 7);
  }

  public final void seekBackward() {
    // Lowers the volume by 7, clamped by setVolume; for example, 3 becomes 0.
    setVolume(getVolume() - 7);
  }

  public final synchronized void stop() {
    if (null != player) {
      try {
        player.stop();
      } catch (Exception e) {
        Application.logError(475, e);
      }
    }
  }

  public final synchronized void play() {
    if (null != player) {
      try {
        player.start();
      } catch (Exception e) {
        Application.logError(476, e);
      }
    }
  }

  public final synchronized int getState() {
    if (null == player) {
      return STATE_NONE;
    }

    // Every player state other than STARTED, including unrealized and closed, is reported as
    // STATE_READY.
    if (player.getState() == Player.STARTED) {
      return STATE_PLAYING;
    } else {
      return STATE_READY;
    }
  }

  public synchronized static int getVolume() {
    return volume;
  }

  public final synchronized void setVolume(int level) {
    // Clamps to 0..100 before storing; for example, 130 is stored as 100 and -5 as 0.
    if (level > 100) {
      level = 100;
    } else if (level < 0) {
      level = 0;
    }

    volume = level;

    if (!volumeLocked) {
      VolumeControl vc = getVolumeControl();

      if (null != vc) vc.setLevel(level);
    }
  }

  private synchronized VolumeControl getVolumeControl() {
    // Fetched lazily once per player; if getControl returns null, the lookup is tried again on the
    // next call.
    if ((volumeControl == null) && (player != null)) {
      try {
        volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
      } catch (Exception e) {
        Application.logError(8932764, e);
      }
    }

    return volumeControl;
  }

  public final synchronized Object getVideoControl() {
    if (player != null) {
      try {
        // Not cached, and returned as Object, so callers cast it to the video control type
        // themselves.
        return ((Controllable) player).getControl("VideoControl");
      } catch (Exception e) {
        Application.logError(646524432, e);
      }
    }

    return null;
  }

  public final void openLocator(String locator, String type, PlayerListener listener, int contentKey) throws DrmException {
    openSource(locator, type, listener, contentKey);
  }

  public static Player openFile(String filename) throws IOException, MediaException {
    // The locator prefix depends on PlatformInfo.isLdUDevice(); for example, "a/b.mp3" becomes
    // "file:a/b.mp3" when it is true and "file:/a/b.mp3" otherwise.
    return Manager.createPlayer((PlatformInfo.isLdUDevice() ? "file:" : "file:/") + filename);
  }
}
