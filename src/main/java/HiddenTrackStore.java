import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class HiddenTrackStore {
    private Hashtable hiddenKeys;

    private boolean hideEnabled;

    public HiddenTrackStore()
    {
        this.hiddenKeys = new Hashtable();
        this.hideEnabled = AppBase.getInstance().config.getBoolean("showHideTrackCmd", false);

        if (this.hideEnabled)
        {
            InputStream input = null;

            try
            {
                // Read the hidden tracks file.
                byte[] data = StreamUtil.readBytes(input = AppBase.getInstance().openStorage("@rms/hiddenTracks").openInput(), -1);

                // Close the input stream.
                input.close();

                // Decode the data as ISO-8859-1 and split it into lines.
                Tokenizer tk = new Tokenizer(new String(data, "ISO8859_1"), '\n');

                // Loop until there are no tokens remaining.
                while (tk.hasMore())
                {
                    // Get the track path.
                    String path = tk.nextToken();

                    // Add to the hidden hashtable.
                    this.hiddenKeys.put(path, "@rms/hiddenTracks");
                }
            }
            catch (Exception e)
            {
                // Check the input stream.
                if (input != null)
                {
                    try
                    {
                        // Close the input stream.
                        input.close();
                    }
                    catch (IOException e2)
                    {
                    }
                }
            }
        }
    }

    private boolean isHidden(Track track)
    {
        boolean hidden = false;

        if (this.hiddenKeys.get(track.path) != null)
        {
            hidden = true;
        }

        return hidden;
    }

    public final Track[] filterVisible(Track[] tracks)
    {
        if (this.hiddenKeys.size() > 0)
        {
            Vector visibleTracks = new Vector();

            for (int i = 0; i < tracks.length; i++)
            {
                if (!this.isHidden(tracks[i]))
                {
                    visibleTracks.addElement(tracks[i]);
                }
            }

            tracks = new Track[visibleTracks.size()];
            visibleTracks.copyInto(tracks);
        }

        return tracks;
    }

    public final boolean[] markHidden(Track[] tracks)
    {
        boolean[] hidden = new boolean[tracks.length];

        for (int i = 0; i < tracks.length; i++)
        {
            hidden[i] = this.isHidden(tracks[i]);
        }

        return hidden;
    }

    public final void saveHidden(Track[] tracks, boolean[] hidden) throws Exception
    {
        // Clear the map of hidden tracks.
        this.hiddenKeys.clear();

        // Allocate a string buffer.
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < hidden.length; i++)
        {
            if (hidden[i])
            {
                // Save the path to the map.
                this.hiddenKeys.put(tracks[i].path, "@rms/hiddenTracks");

                // Append the track path to the buffer.
                sb.append(tracks[i].path).append('\n');
            }
        }

        OutputStream output = null;

        try
        {
            // Get the hidden storage file.
            FileStore file = AppBase.getInstance().openStorage("@rms/hiddenTracks");

            // Open the output stream.
            output = file.openOutput();

            // Write the string buffer in ISO-8859-1 to storage.
            output.write(sb.toString().getBytes("ISO8859_1"));

            // Close the output stream.
            output.close();
        }
        catch (Exception e)
        {
            // Check the output stream.
            if (output != null)
            {
                try
                {
                    // Close the output stream.
                    output.close();
                }
                catch (IOException e2)
                {
                }
            }

            // Re-throw the exception.
            throw e;
        }
    }
}
