import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.PlayerListener;

/**
 * Hands the input stream of a stored file to the media playback.
 */
public final class ImagePlayer extends Superdistribution {
    private InputStream stream = null;

    public ImagePlayer(Track context) {
        super(context);
    }

    public final void release() {
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (IOException e) {
            } finally {
                this.stream = null;
            }
        }
    }

    public final boolean isSupported() {
        return false;
    }

    public final Artwork playForImage(FileStore entry, String baseName, PlayerListener l,
                                      int fileSize, String delay) throws DrmException {
        try {
            Artwork di = super.context.createTrack();

            this.stream = entry.openInput();

            // combined method
            MediaPlayback.getInstance().open(this.stream, baseName, l, fileSize);

            return di;
        } catch (Exception e) {
            if (this.stream != null) {
                try {
                    this.stream.close();
                } catch (Exception e2) {
                    // ignore
                }
            }

            // convert
            throw Superdistribution.wrapException(e);
        }
    }
}
