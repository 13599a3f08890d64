/*
 * Builds a media Player for an input stream. When the R2U firmware flag is set and configure
 * enabled the FIFO option, the stream goes to LicenseClock as a StreamMediaInfo; otherwise
 * Manager.createPlayer is used.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class FifoPlayerFactory extends MediaPlayback {
   private boolean fifoEnabled;

   public final void configure(Hashtable properties, boolean enabled) {
      MediaPlayback.initialize(this, properties);
      fifoEnabled = enabled;
   }

   public final Player createPlayer(InputStream stream, String contentType, int size) throws IOException, MediaException {
      if (PlatformFlags.isR2UFirmware && fifoEnabled) {
         StreamMediaInfo info = new StreamMediaInfo(null, contentType, size, size, size, WrappedInputStream.isSkipEnabled(), false, stream);
         try {
            return LicenseClock.getInstance().createPlayer(info, null);
         } catch (Exception e) {
            // Any failure on the FIFO path is rethrown as a MediaException, so callers handle one
            // exception type on either path.
            throw new MediaException("Audio FIFO error: " + e);
         }
      } else {
         return Manager.createPlayer(stream, contentType);
      }
   }

}
