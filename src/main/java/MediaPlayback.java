/*
 * Drives one MMAPI Player at a time: opening from a stream, a file or an rtsp locator,
 * prefetching, starting, seeking, volume and teardown. open builds a player and hands it to
 * prepareAndStart, which installs it in the shared player field, prefetches it, then attaches the
 * listener, applies the stored volume and starts it. The player field is read and changed under
 * the instance lock; only the prefetch call and the early returns taken while prefetching run
 * outside it. A subclass supplies createPlayer, and initialize must run before getInstance returns
 * anything.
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

public abstract class MediaPlayback {
    public Player player;
    private PlayerListener playerListener;
    /**
     * True only while prefetch runs; getDuration and getPosition then answer with fallbackDuration
     * and 0 without taking the lock.
     */
    private boolean prefetching;
    public boolean ready = false;
    /**
     * Seconds reported as duration while prefetching or when the player gives no usable duration.
     */
    public int fallbackDuration = 0;
    /**
     * One-shot flag: the next prepareAndStart skips player.start and clears it.
     */
    public static boolean skipStart = false;

    private static MediaPlayback instance;

    /**
     * Static, so the last level set carries over to every player opened later.
     */
    private static int volumeLevel = 50;
    private VolumeControl volumeControl;
    /**
     * Duration in whole seconds; -1 means not yet read, and prepareAndStart resets it for each new
     * player.
     */
    private int cachedDuration = -1;

    public static void setDefaultVolume(int level) {
        volumeLevel = level;
    }

    public static boolean isVolumeLocked() {
        if (AppBase.getInstance() == null) return false;
        return AppBase.getInstance().config.getBoolean("dontTouchVolume", false);
    }

    public abstract Player createPlayer(InputStream in, String type, int fileSize) throws IOException, MediaException;

    public static MediaPlayback getInstance() {
        return instance;
    }

    public static void initialize(MediaPlayback pb, Hashtable config) {
        instance = pb;
        new CodecRegistry().register(config);
    }

    /**
     * Each teardown step has its own try, so a failing stop still lets deallocate and close run;
     * afterwards the fields are null and a repeat call only reaches the LicenseClock step.
     */
    public synchronized final void release() {
        if (player != null) {
            if (playerListener != null) {
                try {
                    player.removePlayerListener(playerListener);
                } catch (Exception e) {
                    AppBase.logError(470, e);
                }
                playerListener = null;
            }

            try {
                player.stop();
            } catch (Exception e) {
                AppBase.logError(471, e);
            }

            try {
                player.deallocate();
            } catch (Exception e) {
                AppBase.logError(472, e);
            }

            try {
                player.close();
            } catch (Exception e) {
                AppBase.logError(473, e);
            }
            player = null;
            volumeControl = null;
        }

        // Runs even when no player was open; any Throwable here is swallowed.
        try {
            LicenseClock.getInstance();
            LicenseClock.initNativeLayer();
        } catch (Throwable t) {
        }
    }

    public final int getDuration() {
        if (prefetching) return fallbackDuration;
        synchronized (this) {
            if (player == null) return 0;
            // Re-read while the cache is 0 or below; an unknown duration of -1 microseconds
            // divides to 0, which reports fallbackDuration and retries next call. E.g. 215,400,000
            // µs caches 215.
            if (cachedDuration <= 0) {
                cachedDuration = (int) (player.getDuration() / 1000000);
            }
            return cachedDuration == 0 ? fallbackDuration : cachedDuration;
        }
    }

    public final int getPosition() {
        if (prefetching) {
            return 0;
        }
        synchronized (this) {
            if (player != null) {
                int currentTime = (int) (player.getMediaTime() / 1000000);
                int duration = getDuration();
                // Clamps to a known duration: 216 s of media time with a 215 s duration returns
                // 215, while a duration of 0 or below lets the time through.
                if (currentTime <= duration || duration <= 0) {
                    return currentTime;
                } else {
                    return duration;
                }
            } else {
                return 0;
            }
        }
    }

    public final long getMediaTimeMicros() {
        if (prefetching) {
            return 0;
        }
        synchronized (this) {
            if (player != null) {
                return player.getMediaTime();
            } else {
                return -1;
            }
        }
    }

    public synchronized final long setMediaTime(long microsecs) throws MediaException {
        if (player != null) {
            return player.setMediaTime(microsecs);
        } else {
            throw new MediaException("No player!");
        }
    }

    public final void open(InputStream in, String mime, PlayerListener listener, int fileSize) throws DrmException {
        openInternal(in, mime, listener, fileSize);
    }

    public final void open(String stream, String mime, PlayerListener listener, int fileSize) throws DrmException {
        openInternal(stream, mime, listener, fileSize);
    }

    private void openInternal(Object source, String mime, PlayerListener listener, int size) throws DrmException {
        synchronized (this) {
            // Any previous player is torn down before anything else, so a failed open leaves no
            // player installed.
            if (player != null) {
                release();
            }
        }

        try {
            Class.forName("javax.microedition.media.Manager");
        } catch (ClassNotFoundException cnfe) {
            throw new DrmException(1);
        }

        Player toStart = null;
        try {
            synchronized (this) {
                if (source instanceof InputStream) {
                    toStart = createPlayer((InputStream) source, mime, size);
                } else {
                    // A source of another type reaches the catch below and surfaces as
                    // DrmException code 2, like any creation failure.
                    if (!(source instanceof String)) {
                        throw new IllegalArgumentException("349348");
                    }
                    // String source
                    String locator = (String) source;
                    if (locator.startsWith("rtsp://")) {
                        toStart = createStreamPlayer(locator);
                    } else {
                        toStart = createFilePlayer(locator);
                    }
                }
            }

            // DrmException codes 3 and 4 thrown from here are caught below as well and rewrapped
            // as code 2.
            prepareAndStart(toStart, mime, listener);
        } catch (Throwable e) {
            synchronized (this) {
                // Releases only if this player is still installed, leaving alone a player another
                // open has put in place; when creation failed both are null and release does only
                // its LicenseClock step.
                if (player == toStart) {
                    release();
                }
            }
            AppBase.logError(474, e);
            throw new DrmException(2, e.toString() + " " + mime);
        }
    }


    /**
     * Installing and releasing happen under the lock, but prefetch runs outside it, so other
     * synchronized calls proceed while it works.
     */
    public final void prepareAndStart(Player toStart, String mime, PlayerListener listener) throws DrmException {
        synchronized (this) {
            if (player != null) {
                release();
            }

            player = toStart;
        }

        try {
            prefetching = true;
            toStart.prefetch();
        } catch (Throwable t) {
            synchronized (this) {
                if (player == toStart) {
                    release();
                }
            }
            throw new DrmException(3, t.toString() + " " + mime);
        } finally {
            cachedDuration = -1;
            prefetching = false;
        }

        synchronized (this) {
            // Another thread installed a different player while this one prefetched; this player
            // then gets no listener and no start.
            if (player != toStart) {
                // An other thread has already taken over with a different player
                return;
            }

            if (listener != null) {
                player.addPlayerListener(listener);
            }
            playerListener = listener;

            try {
                setVolume(volumeLevel);

                if (skipStart) {
                    skipStart = false;
                } else {
                    player.start();
                }
            } catch (Throwable t) {
                // Failure while setting the volume or starting releases the player and raises code
                // 4.
                release();
                throw new DrmException(4, t.toString() + " " + mime);
            }
        }
    }

    public final synchronized void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                AppBase.logError(475, e);
            }
        }
    }

    public final synchronized void start() {
        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
                AppBase.logError(476, e);
            }
        }
    }

    /**
     * Reports 4 with no player, 2 when the player is in MMAPI's STARTED state (400), and 3 for any
     * other state.
     */
    public final synchronized int getState() {
        if (player == null) {
            return 4;
        } else if (player.getState() == 400) {
            return 2;
        }
        return 3;
    }

    public synchronized static int getDefaultVolume() {
        return volumeLevel;
    }

    public synchronized final void setVolume(int v) {
        if (v > 100) v = 100;
        else if (v < 0) v = 0;
        // The clamped level is stored even when volume is locked, e.g. 130 becomes 100, so later
        // players still start at it.
        volumeLevel = v;

        if (!isVolumeLocked()) {
            VolumeControl volumeControl = getVolumeControl();
            if (volumeControl != null) {
                volumeControl.setLevel(v);
            }
        }

    }

    /**
     * Fetched once per player and cached until release clears it; a failed lookup is logged and
     * yields null.
     */
    private synchronized VolumeControl getVolumeControl() {
        if (volumeControl == null && player != null) {
            try {
                volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            } catch (Exception e) {
                AppBase.logError(8932764, e);
            }
        }
        return volumeControl;
    }

    public final synchronized Object getVideoControl() {
        if (player != null) {
            try {
                return ((Controllable) player).getControl("VideoControl");
            } catch (Exception e) {
                AppBase.logError(646524432, e);
            }
        }
        return null;
    }

    public final synchronized Object getFramePositioningControl() {
        if (player != null) {
            try {
                return ((Controllable) player).getControl("FramePositioningControl");
            } catch (Exception e) {
                AppBase.logError(646524433, e);
            }
        }
        return null;
    }

    public static Player createFilePlayer(String path) throws IOException, MediaException {
        // PlatformFlags.isR2UFirmware chooses the prefix, e.g. path "x.mp3" becomes "file:x.mp3"
        // or "file:/x.mp3".
        String uri = PlatformFlags.isR2UFirmware ? ("file:" + path) : ("file:/" + path);
        return Manager.createPlayer(uri);
    }

    public static Player createStreamPlayer(String url) throws IOException, MediaException {
        return Manager.createPlayer(url);
    }
}
