/*
 * Presents a FileStore as a stream source whose input can be reopened at the current read
 * position. Reads go through the stream returned by openStream; openRawStream closes that stream,
 * opens the file again from the start and skips forward, so a broken read can resume.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResumableStream
extends StreamSource2 {
    private FileStore source;
    private InputStream stream;

    /**
     * With no input given, the file is opened immediately; a failure there ends construction with
     * the exception.
     */
    private ResumableStream(Hashtable params, String key, int blockSize, int totalSize, int base, boolean flag, boolean cacheOnly, FileStore src, InputStream input) throws Exception {
        super(params, key, blockSize, totalSize, base, flag, cacheOnly);
        this.source = src;
        if (input == null) {
            this.stream = src.openInput();
        } else {
            this.stream = input;
        }
    }

    public ResumableStream(String key, int blockSize, boolean flag, boolean cacheOnly, FileStore src) throws Exception {
        // No parameter table, and -1 for the total size and the base value.
        this(null, key, blockSize, -1, -1, flag, cacheOnly, src, null);
    }

    @Override
    public final String getName() {
        return this.source.getName();
    }

    @Override
    public final InputStream openStream() {
        return this.stream;
    }

    @Override
    public final void readFrom(InputStream src) {
        this.stream = src;
    }

    @Override
    public final boolean isLoaded() {
        // Always true: the data already sits in the file store.
        return true;
    }

    @Override
    public final InputStream openRawStream() throws IOException {
        this.closeStream();
        try {
            this.stream = this.source.openInput();
        }
        catch (IOException iex) {
            // IO errors pass through unchanged; any other failure is rewrapped as an IOException
            // with its text.
            throw iex;
        }
        catch (Exception ex) {
            throw new IOException(ex.toString());
        }
        // reopened from the start, so skip to the current position
        WrappedInputStream.skipFully(this.stream, this.index - this.count);
        return this.stream;
    }

    public final void closeStream() throws IOException {
        if (this.stream != null) {
            this.stream.close();
            this.stream = null;
        }
    }
}
