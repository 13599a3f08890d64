/*
 * Abstract base for factories tied to one Track. Subclasses turn an input stream, with its info,
 * listener, size limit and MIME type, into a CachedImage and may throw DrmException.
 */
import java.io.InputStream;

import javax.microedition.media.PlayerListener;

public abstract class MediaPlayerFactory {
    public Track host = null;
    /**
     * Static, so one switch covers every factory.
     */
    public static boolean enabled = false;

    public static void setEnabled(boolean val) {
        enabled = val;
    }

    public MediaPlayerFactory(Track track) {
        host = track;
    }

    public abstract CachedImage createPlayer(InputStream is,
                                          String info,
                                          PlayerListener listener,
                                          int maxSize,
                                          String mimeType)
            throws DrmException;

    public abstract void release();

    public abstract boolean isStarted();
}
