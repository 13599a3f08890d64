import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream implementation that uses a WrappedInputStream to limit to the 
 * required number of bytes that can be read or skipped.
 */

public class LimitedInputStream extends WrappedInputStream {
    private int remaining = 0;

    /**
     * Create a new limited input stream.
     * 
     * @param stream - the base input stream object. This will be wrapped
     * @param manualSkip - passed on to the wrapped stream.
     * @param limit - the maximum number of bytes to make readable.
     */
	public LimitedInputStream(InputStream stream, boolean manualSkip, int limit) {
		super(stream, manualSkip);
        remaining = limit;
	}

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (remaining == 0) {
            return -1;
        }

        int count;
        if ((count = super.read(buffer, offset, Math.min(remaining, length))) > 0) {
            remaining -= count;
        }
        return count;
    }

    /**
     * Helper method to read fully data from an existing input stream.
     * 
     * Also note that stream cleanup is not handled by this method, the
     * caller should finalise the stream as it sees fit
     * 
     * @param length - the exact number of bytes required
     * @param stream - the source data stream
     * @return the raw data array containing the data
     * @throws java.io.IOException if an IO error occurs or fewer bytes are available
     */
    public static byte[] readFully(int length, InputStream stream) throws IOException {
        byte[] buffer = new byte[length];
        
        int total = 0;
        int n = 0;
        while (n != -1 && total < buffer.length) {
            if ((n = stream.read(buffer, total, buffer.length - total)) > 0) {
                total += n;
            }
        }

        if (total != buffer.length) {
            throw new IOException("read error " + length);
        }

        return buffer;
    }

    public long skip(long n) throws IOException {
        long skipped;
        if ((skipped = super.skip(Math.min(remaining, n))) > 0) {
            remaining -= skipped;
        }
        return skipped;
    }
}
