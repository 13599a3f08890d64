import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.protocol.DataSource;

public final class MediaPlayerManager implements Runnable {
    private static Object encoder = null;
    private static Player player = null;
    private static Vector listeners = new Vector();
    private static boolean listening = false;

    private MediaPlayerManager()
    {
    }

    // Set the fifo base path on R2 U firmware.
    public static void log(String path)
    {
        if (PlatformFlags.isR2UFirmware)
        {
            AudioFifo.setBasePath(path);
        }
    }

    // Create a player for the given data.
    public static Player createPlayer(StreamSource2 source, Object data) throws Exception
    {
        // Get the format.
        String mimeType = source.name;

        if (PlatformFlags.isR2UFirmware && AudioFifo.hasBasePath() && (data instanceof InputStream))
        {
            // Release any player in use.
            MediaPlayerManager.release();

            // Create a fifo player for the stream.
            encoder = new AudioFifo();
            player = ((AudioFifo)encoder).playFrom((InputStream)data);

            // Only the expected fifo may be used.
            if (AudioFifo.playerUri.equals(AudioFifo.fifoUri) || !AudioFifo.fifoUri.endsWith("/^buffer-fifo0.mp4"))
            {
                // Release the encoder.
                MediaPlayerManager.release();

                // Fail with error 777.
                throw new Exception("777");
            }
        }
        else
        {
            if (data instanceof InputStream)
            {
                // Create a player to read from an input stream.
                player = Manager.createPlayer((InputStream)data, mimeType);
            }
            else
            {
                // Create a player to read from a data source.
                player = Manager.createPlayer((DataSource)data);
            }
        }

        return player;
    }

    // Reset the player state.
    public static void release()
    {
        if (PlatformFlags.isR2UFirmware)
        {
            if (encoder != null)
            {
                // Close the fifo.
                ((AudioFifo)encoder).close2();

                // Clear the encoder.
                encoder = null;
            }
        }

        // Clear the player.
        player = null;

        // Notify all listeners.
        for (int i = 0; i < listeners.size(); i++)
        {
            // Get the current listener.
            LicenseManager listener = (LicenseManager)listeners.elementAt(i);

            // Notify the listener.
            listener.start();
        }
    }

    public final void run()
    {
        boolean started = false;

        // Loop forever.
        for (;;)
        {
            try
            {
                // Get the current player.
                Player current = player;

                if ((current != null) && (listeners.size() > 0))
                {
                    // Get the current play time in seconds.
                    int seconds = (int)(current.getMediaTime() / 1000000L);

                    if (seconds >= 5)
                    {
                        for (int i = 0; i < listeners.size(); i++)
                        {
                            // Get the current listener.
                            LicenseManager listener = (LicenseManager)listeners.elementAt(i);

                            // Update the current usage.
                            listener.updateUsage(seconds);
                        }
                    }
                }

                // Run every 5 seconds.
                Thread.sleep(5000);
            }
            catch (Throwable t)
            {
                if (!started)
                {
                    started = true;

                    // Look up the DRM context, as every DRM log call does.
                    LicenseClock.getInstance();

                    // Log error 6453.
                    DrmAgent.logErrorWithCause(6453, t);
                }
            }
        }
    }

    public static void addListener(LicenseManager listener)
    {
        // Add the listener.
        listeners.addElement(listener);

        if (!listening)
        {
            listening = true;

            // Start the background thread.
            new Thread(new MediaPlayerManager()).start();
        }
    }
}
