import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Provides access to the key-value pairs stored in the header of
 * a track.
 */
public final class TrackMetadata {

    /**
     * The properties parsed from this track's metadata header.
     */
    public Hashtable properties = new Hashtable();

    /**
     * Length in bytes of the key-value header, including its
     * terminating null byte.
     */
    private int headerLength = 0;

    /**
     * The character encoding of the header.  This is used to convert bytes
     * to Java strings in a meaningful way.
     */
    public String encoding = null;

    /** Prefix of the optional first header line naming the encoding. */
    private static final byte[] ENCODING_PREFIX = "encoding=".getBytes();

    /**
     * Reads the embedded metadata from the supplied stream, transfers any data
     * remaining in an internal buffer to an ConcatInputStream, and returns
     * the new stream.
     *
     * @param stream the stream from which to read
     * @param decrypt flag passed on to the ConcatInputStream
     */
    public final InputStream parseHeader(InputStream stream, boolean decrypt)
        throws Exception
    {
        encoding = null;

        // Allocate a small buffer to read chunks of the metadata
        byte[] buffer = new byte[512];
        byte[] remaining = null;

        // Store metadata in a stream
        ByteArrayOutputStream metadata = new ByteArrayOutputStream(4096);

        int numRead;
        while ((numRead = stream.read(buffer)) != -1) {
            for (int i=0; i < numRead; i++) {
                if (buffer[i] == '\0') {

                    // Compute the remaining bytes
                    int numRemaining = numRead - i - 1;
                    if (numRemaining > 0) {
                        remaining = new byte[numRemaining];
                        System.arraycopy(buffer, i+1, remaining, 0, numRemaining);
                    }

                    // Copy the rest of the metadata into the output stream
                    metadata.write(buffer, 0, i);

                    // Count the null byte at the end in the header's byte length
                    headerLength = metadata.size() + 1;

                    // Convert stream to a byte array for parsing
                    byte[] metabuf = metadata.toByteArray();

                    // Read encoding
                    final byte[] encPrefix = ENCODING_PREFIX;
                    int offset = 0;
                    if (metabuf.length > encPrefix.length) {
                        boolean match = true;
                        for (int n=0; n < encPrefix.length; n++) {
                            if (metabuf[n] != encPrefix[n]) {
                                match = false;
                                break;
                            }
                        }
                        if (match) {
                            // Find the end of the line
                            int e, eol;
                            for (e=eol=encPrefix.length; e < metabuf.length; e++) {
                                if (metabuf[e] == '\n') {
                                    break;
                                }
                            }
                            encoding = new String(metabuf, eol, e - eol);
                            offset = e+1;
                        }
                    }

                    // Parse the header
                    properties = parseProperties(new String(metabuf, offset, metabuf.length-offset, encoding == null ? "ISO8859_1" : encoding));
                    properties.remove("encoding");

                    // No data left over in the buffer: continue with the original stream
                    if (remaining == null)
                        return stream;

                    // Setup a concatenating stream that reads from the previous stream
                    InputStream[] streams = new InputStream[2];
                    streams[0] = new ByteArrayInputStream(remaining);
                    streams[1] = stream;

                    return new ConcatInputStream(streams, decrypt);
                }
            }

            metadata.write(buffer, 0, numRead);
        }

        throw new IOException("Unexpected EOF");
    }

    /**
     * Given a key which maps to a value that can be parsed
     * into an integer, this method fetches and parses that
     * value from the provided table of strings.
     */
    public static final int getIntProperty(String key, Hashtable table)
        throws Exception
    {
        Object objectValue = null;

        if ((objectValue = table.get(key)) == null) {
            if (key.equals("track.len.public")) {
                return 0;
            }
            else {
                throw new Exception("Property " + key + " not found in container");
            }
        }

        try {
            int value = Integer.parseInt((String)objectValue);
            return value;
        }
        catch (Exception ex) {
            throw new Exception("Property " + key + " isn't an integer " + ex.toString());
        }
    }

    public final int getIntProperty(String key)
        throws Exception
    {
        return getIntProperty(key, properties);
    }

    /**
     * Returns the artist name from the track's metadata.
     */
    public final String getArtist()
    {
        Object key;
        if ((key = properties.get("track.artist")) == null) {
            return null;
        }
        return ((String)key).trim();
    }

    /**
     * Returns the track title from the track's metadata.
     */
    public final String getTitle()
    {
        Object key;

        if ((key = properties.get("track.title")) == null) {
            return null;
        }
        return ((String)key).trim();
    }

    public final int getDataOffset()
    {
        int drmHashLength = 0;
        try {
            if (properties.get("drm.hash") != null) {
                drmHashLength = getIntProperty("drm.hash");
            }
        }
        catch (Exception e) {}
        return (headerLength + drmHashLength);
    }

    public final int getCoverLength()
    {
        try {
            return (getIntProperty("cover.length"));
        }
        catch (Exception ex) {
            return 0;
        }
    }

    public final String getMime()
    {
        return (String)properties.get("track.mime");
    }

    public final int getDurationSeconds()
        throws Exception
    {
        int length = getPlainLength();
        int playrate = getIntProperty("track.playrate");
        return (length / playrate);
    }

    public final int getTotalLength()
        throws Exception
    {
        return (getContainerLength() + getCipheredLength());
    }

    private int getContainerLength()
        throws Exception
    {
        int drmHashLength = 0;
        if (properties.get("drm.hash") != null) {
            drmHashLength = getIntProperty("drm.hash");
        }
        return (headerLength + drmHashLength + getIntProperty("container.length.java"));
    }

    public final int getCipheredLength()
        throws Exception
    {
        return (getIntProperty("track.len.public")
                + getIntProperty("track.len.private.ciphered"));
    }

    public final int getPlainLength()
        throws Exception
    {
        return (getIntProperty("track.len.public")
                + getIntProperty("track.len.private.plain"));
    }

    /**
     * Constructs a Hashtable from lines of the format Key=Value.
     * Lines shorter than three characters or starting with '#' are skipped;
     * '#' in values is turned into a newline.
     * @throws Exception if a line could not be parsed
     */
    public static Hashtable parseProperties(String line)
        throws Exception
    {
        Hashtable properties = new Hashtable();
        String token = null;
        Tokenizer tokenizer = new Tokenizer(line, '\n');
        Tokenizer subtokenizer = null;
        String key = null;
        String value = null;

        while (tokenizer.hasMore()) {
            token = tokenizer.nextToken().trim();
            if (token.length() < 3 || token.charAt(0) == '#') {
                continue;
            }
            if (subtokenizer == null) {
                subtokenizer = new Tokenizer(token, '=');
            }
            else {
                subtokenizer.reset(token, '=');
            }
            if (!subtokenizer.hasMore()) {
                throw new Exception("error while parsing line: " + token);
            }
            key = subtokenizer.nextToken().trim();
            value = subtokenizer.rest().trim();

            value = value.replace('#', '\n');
            properties.put(key, value);
        }

        return properties;
    }
}
