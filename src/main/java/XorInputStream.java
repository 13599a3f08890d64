/*
 * Decodes a stream by XOR-ing each byte read with the key, cycling through it. pos counts bytes
 * decoded and picks the key byte, so skipping reads the bytes through and mark and reset save and
 * restore pos along with the source position.
 */
import java.io.IOException;
import java.io.InputStream;

public final class XorInputStream extends WrappedInputStream {
	private byte[] key = null;
	private int pos = 0;
	private int markPos = 0;

	public XorInputStream(InputStream _is, boolean _slowSkip, byte[] _key) {
		super(_is, _slowSkip);
		key = _key;
	}

	public final int read(byte[] buf, int off, int len) throws IOException {
		int bytes = super.read(buf, off, len);
		int i = off, limit = off + bytes;

		if (bytes > 0) {
			while (i < limit) {
				// With a 4-byte key, the byte at pos 5 is XOR-ed with key[1].
				buf[i++] ^= key[(pos++) % key.length];
			}
		}

		return bytes;
	}

	// skipped bytes are read through, so the key position follows them
	public final long skip(long count) throws IOException {
		return drainStream(this, count);
	}

	public final void mark(int readLimit) {
		super.mark(readLimit);
		markPos = pos;
	}

	public final void reset() throws IOException {
		super.reset();
		pos = markPos;
	}
}
