/*
 * Stand-in for the phone's media engine: the MMAPI (JSR-135) class Manager. MicroEmulator 2.0.4 has a
 * Manager of its own, but its players report no state and no duration, have no VolumeControl, end the
 * track when paused, and it makes no player from a locator or a DataSource. This class takes its place
 * (the program's classes come before the host's jars on the class path) and hands out SampledPlayer,
 * which plays sampled audio (WAV, AU, AIFF) through javax.sound, and for 3GPP and MP4 video VideoPlayer,
 * which reads the file's headers and shows no picture (there is no video decoder on this host). Only the
 * members the program calls.
 */
package javax.microedition.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.media.protocol.DataSource;

public final class Manager {

    /** The content types SampledPlayer plays (what javax.sound reads without extra decoders), and VideoPlayer's. */
    private static final String[] TYPES = {"audio/x-wav", "audio/wav", "audio/basic", "audio/x-aiff", "video/3gpp",
            "video/mp4"};

    /** File name endings of a file:// locator, and their content types. */
    private static final String[] ENDINGS = {".wav", "audio/x-wav", ".au", "audio/basic", ".aif", "audio/x-aiff",
            ".aiff", "audio/x-aiff", ".3gp", "video/3gpp", ".mp4", "video/mp4"};

    private Manager() {
    }

    /** The content types the engine plays (the same for every protocol it takes: file and streams). */
    public static String[] getSupportedContentTypes(String protocol) {
        String[] types = new String[TYPES.length];
        System.arraycopy(TYPES, 0, types, 0, TYPES.length);
        return types;
    }

    /** A player for a file:// locator, read through the JSR-75 file connection, else as a plain file. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("no locator");
        }
        if (!locator.startsWith("file:")) {
            throw new MediaException("no player for " + locator);
        }
        InputStream in;
        try {
            in = ((InputConnection) Connector.open(locator, Connector.READ)).openInputStream();
        } catch (Exception e) {
            String path = locator.substring("file:".length());
            while (path.startsWith("//")) {
                path = path.substring(1);
            }
            in = new FileInputStream(new File(path));
        }
        String type = null;
        String name = locator.toLowerCase();
        for (int i = 0; i < ENDINGS.length; i += 2) {
            if (name.endsWith(ENDINGS[i])) {
                type = ENDINGS[i + 1];
            }
        }
        return createPlayer(in, type);
    }

    /** A player for the media in the stream; type null lets the player tell it from the data. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("no stream");
        }
        if (type != null) {
            boolean known = false;
            for (int i = 0; i < TYPES.length; i++) {
                known |= TYPES[i].equals(type.toLowerCase());
            }
            if (!known) {
                throw new MediaException("no player for " + type);
            }
        }
        Player player = type != null && type.toLowerCase().startsWith("video/") ? new VideoPlayer(stream, type)
                : new SampledPlayer(stream, type);
        org.microemu.MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** A player for a data source: connects it and plays its first stream. */
    public static Player createPlayer(final DataSource source) throws IOException, MediaException {
        source.connect();
        final javax.microedition.media.protocol.SourceStream stream = source.getStreams()[0];
        return createPlayer(new InputStream() {
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return stream.read(b, off, len);
            }
        }, source.getContentType());
    }
}
