import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts a wrapped input stream on the fly. fillBuffer reads ciphertext in chunks of whole
 * cipher blocks, passes them through processUpdate into plainBuffer and, once the source reports
 * end of stream, calls processFinal exactly once. The read methods copy out of plainBuffer and
 * refill whenever readPos catches up with plainLen. After close, reads return -1, and mark and
 * reset do nothing.
 */
public final class DecryptingInputStream extends InputStream {
    private byte[] blockBuffer = null;
    private byte[] plainBuffer = null;
    private int readPos = 0;
    private int plainLen = 0;
    private InputStream source = null;
    private BlockCipherStream cipher = null;
    private boolean moreData = true;
    private boolean lastBlockDone = false;
    private byte[] singleByte = new byte[1];
    private int bytesRead = 0;
    private boolean closed = false;

    public final void close() throws IOException {
        if (!this.closed) {
            this.closed = true;
            this.source.close();
        }
    }

    public final int read() throws IOException {
        int n = read(this.singleByte);
        if (n < 1) {
            return n;
        }
        // Maps the signed byte into 0..255, so -1 becomes 255.
        return this.singleByte[0] >= 0 ? this.singleByte[0] : this.singleByte[0] + 256;
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final long skip(long n) throws IOException {
        return StreamUtil.skipBytes(this, n);
    }

    public final int available() throws IOException {
        // This includes the source's still-encrypted bytes, so it only estimates how much
        // plaintext is ready.
        return (this.plainLen - this.readPos) + this.source.available();
    }

    public final boolean markSupported() {
        return false;
    }

    public final void mark(int readlimit) {
    }

    public final void reset() throws IOException {
    }

    private void fillBuffer() throws Exception {
        // Acts only once the current plaintext is fully consumed, so unread bytes are never
        // overwritten.
        if (this.readPos == this.plainLen) {
            if (!this.moreData) {
                if (!this.lastBlockDone) {
                    int outputSize = this.cipher.paddedLength(0);
                    if (this.plainBuffer == null || this.plainBuffer.length < outputSize) {
                        this.plainBuffer = new byte[(outputSize + 8)];
                    }
                    this.plainLen = this.cipher.processFinal(this.plainBuffer, 0);
                    this.readPos = 0;
                    this.lastBlockDone = true;
                }
            } else {
                int readPos = 0;
                // Keeps reading until the chunk is full, the source ends or the stream is closed;
                // zero-length reads simply retry.
                while (readPos != this.blockBuffer.length && !this.closed) {
                    int read = this.source.read(this.blockBuffer, readPos, this.blockBuffer.length - readPos);
                    if (read <= 0) {
                        if (read == -1) {
                            this.moreData = false;
                            break;
                        }
                    } else {
                        readPos += read;
                    }
                }
                if (this.closed) {
                    return;
                }
                int outputSize = this.cipher.paddedLength(readPos);
                // Grows plainBuffer to the padded output size plus 8 spare bytes and keeps it
                // across calls.
                if (this.plainBuffer == null || this.plainBuffer.length < outputSize) {
                    this.plainBuffer = new byte[(outputSize + 8)];
                }
                // This can yield zero bytes because the cipher holds its last block back; read
                // then just loops again.
                this.plainLen = this.cipher.processUpdate(this.blockBuffer, 0, readPos, this.plainBuffer, 0);
                this.readPos = 0;
            }
        }
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int totalRead = 0;
        while (true) {
            if (this.closed) {
                break;
            }
            try {
                fillBuffer();
            } catch (Exception e) {
                if (!this.closed) {
                    DrmHandler.getPlatform();
                    DrmHandler.logException(54620, e);
                    // A failure after some bytes were copied returns those bytes, and with none
                    // copied it becomes an IOException. Once closed, it is reported as end of
                    // stream.
                    if (totalRead > 0) {
                        break;
                    }
                    throw new IOException(e.toString());
                }
                return -1;
            }
            // End of data is reached when the final block has been decrypted and fully handed out.
            if (this.lastBlockDone && this.plainLen == this.readPos) {
                break;
            }
            int n = Math.min(len, this.plainLen - this.readPos);
            System.arraycopy(this.plainBuffer, this.readPos, b, off, n);
            off += n;
            len -= n;
            totalRead += n;
            this.readPos += n;
            if (len == 0) {
                break;
            }
        }
        if (totalRead == 0 || this.closed) {
            return -1;
        }
        this.bytesRead += totalRead;
        return totalRead;
    }

    private void init(InputStream is, BlockCipherStream c, int bufferSize) {
        this.source = is;
        this.cipher = c;
        // Rounds the buffer size down to a multiple of the cipher's getAvailable value, so 1000
        // with 16 gives 992.
        this.blockBuffer = new byte[((bufferSize / this.cipher.getAvailable()) * this.cipher.getAvailable())];
    }

    public DecryptingInputStream(InputStream is, BlockCipherStream c, int bufferSize) {
        init(is, c, bufferSize);
    }

    public DecryptingInputStream() {
    }
}
