/*
 * An InputStream that delegates to another, returns end-of-stream once closed, and can replace the
 * source's skip with reading through. The other read methods funnel into read(byte[], int, int),
 * so a subclass overriding it sees every byte. drainStream reads up to count bytes in 512-byte
 * chunks and stops early at end of stream. skipFully repeats skip until count is used up and
 * throws when a skip makes no progress.
 */
import java.io.IOException;
import java.io.InputStream;

public class WrappedInputStream extends InputStream {
	private InputStream source = null;
	private boolean closed = false;
	private byte[] oneByte = new byte[1];
	private static boolean skipEnabled = true;
	private boolean slowSkip;

	public WrappedInputStream(InputStream _is, boolean _slowSkip) {
		source = _is;
		slowSkip = _slowSkip;
	}
	public static boolean isSkipEnabled() {
		return skipEnabled;
	}


	public int read() throws IOException {
		int bytesRead = read(oneByte, 0, 1);

		// -1 is passed through, and a byte is masked to 0–255 so it is not taken for end of
		// stream.
		return (bytesRead < 1) ? bytesRead : (oneByte[0] & 0xFF);
	}
	public int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	public int read(byte[] buf, int off, int len) throws IOException {
		if (closed) {
			return -1;
		}

		int bytesRead = source.read(buf, off, len);

		return bytesRead;
	}
	public void close() throws IOException {
		if (closed == false) {
			closed = true;
			source.close();
		}
	}
	public long skip(long _count) throws IOException {
		return (closed || (_count == 0)) ? 0 : slowSkip ? drainStream(this, _count) : source.skip(_count);
	}
	public static long drainStream(InputStream is, long count) throws IOException {
		long total = 0;
		byte[] buf = new byte[512];
		int delta;

		while ((total < count) && ((delta = is.read(buf, 0, (int) Math.min(buf.length, count - total))) >= 0)) {
			total += delta;
		}

		return total;
	}
	public static void skipFully(InputStream is, long count) throws IOException {
		while (count > 0) {
			long skipped = is.skip(count);

			if (skipped <= 0) {
				throw new IOException("skip error");
			}

			count -= skipped;
		}
	}

	public int available() throws IOException {
		return source.available();
	}

	public void mark(int readLimit) {
		source.mark(readLimit);
	}

	public void reset() throws IOException {
		source.reset();
	}

	public boolean markSupported() {
		return source.markSupported();
	}
}
