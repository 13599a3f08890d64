/*
 * Decrypts an underlying input stream on the fly through a CipherBuffer. fillBlock reads raw bytes
 * into buf, whose size is a whole multiple of the cipher's source length, and passes them through
 * cb.processBytes into outBuf. Once the input ends, it calls cb.doFinal once for the last bytes.
 * read copies from outBuf between outBufPos and outBufLen, and skip uses up buffered output before
 * skipping raw input in whole blocks. After close, reads stop and return -1.
 */
import java.io.IOException;
import java.io.InputStream;

public final class DecodingInputStream extends InputStream {
  private byte[] buf = null;

  private byte[] outBuf = null;

  private int outBufPos = 0; private int outBufLen = 0;

  private InputStream in = null;

  private CipherBuffer cb = null;

  /**
   * True while the underlying stream may still deliver bytes; set to false once in.read returns
   * -1, after which fillBlock calls doFinal.
   */
  private boolean eofOfInput = true;

  /**
   * Set once doFinal's output is in outBuf, so doFinal runs at most once.
   */
  private boolean eofOfOutput = false;

  private byte[] readByteBuf = new byte[1];

  private int readPos = 0;
  private boolean doBlockSkip = true;

  private boolean isClosedLocally = false;
  private void configure(InputStream in_, CipherBuffer cb_, int bufSize, boolean doBlockSkip_) {
    in = in_; cb = cb_; doBlockSkip = doBlockSkip_;
    // Example: bufSize 1000 with a 16-byte source length gives 62 blocks, a 992-byte buffer.
    buf = new byte[(bufSize / cb.getSourceLength()) * cb.getSourceLength()]; // input buffer, a whole number of cipher blocks
  }

  public final void close() throws IOException {
    // Closing twice closes the underlying stream only once.
    if (! isClosedLocally) { isClosedLocally = true; in.close(); }
  }

  public final int available() throws IOException {
    // Decoded bytes still buffered plus the raw input's own estimate, which need not match the
    // decoded length.
    return (outBufLen - outBufPos) + in.available();
  }

  public final long skip(long n) throws IOException {
    long totSkipped = 0; long x = Math.min((outBufLen - outBufPos), n);
    if (x > 0) { outBufPos += x; readPos += x; n -= x; totSkipped += x; }
    if (n <= 0) return totSkipped;
    if (! doBlockSkip) { // skipping whole cipher blocks of the input first
      int blockSize = cb.getSourceLength();
      // Rounds n down to whole blocks, e.g. n 100 with 16-byte blocks gives 96; the remaining 4
      // are read and discarded by drainStream below.
      long toSkip = n / blockSize; toSkip *= blockSize; x = toSkip;
      if (x > 0 && eofOfInput) { x -= cb.bufOff; n -= cb.bufOff; readPos += cb.bufOff; totSkipped += cb.bufOff; cb.clear(); } // the block the cipher holds back comes first
      while (x > 0) { long toSkip2 = in.skip(x); if (toSkip2 == 0) break; x -= toSkip2; n -= toSkip2; readPos += toSkip2;
        totSkipped += toSkip2; }
      // If the raw stream stops skipping early, only the bytes skipped so far are reported.
      if (x > 0) return totSkipped;
    }
    if (n > 0) totSkipped += WrappedInputStream.drainStream(this, n);
    return totSkipped;
  }

  public final void mark(int readLimit) {}

  public final void reset() throws IOException { throw new IOException("mark n/a"); }

  public final boolean markSupported() { return false; }

  public final int read() throws IOException {
    int rv = read(readByteBuf); if (rv < 1) return rv;
    // Masking turns the signed byte into 0..255, e.g. byte -1 becomes 255, so -1 still means end
    // of stream.
    int v = readByteBuf[0] & 0xFF;
    return v;
  }

  public final int read(byte[] dst) throws IOException { return read(dst, 0, dst.length); }
  private void fillBlock() throws Exception {
    if (outBufPos != outBufLen) return; // buffer still in use
    if (! eofOfInput) {
      if (eofOfOutput) return; // we're the EOF
      // Input has ended: flush the cipher's remaining bytes through doFinal into a buffer sized by
      // getOutputSize(0).
      int outLen = cb.getOutputSize(0);
      if (outBuf == null || outBuf.length < outLen) { outBuf = new byte[outLen + 8]; }
      outBufLen = cb.doFinal(outBuf, 0); outBufPos = 0; eofOfOutput = true;
    } else {
      // Fills buf completely unless the stream ends; a read of zero bytes just tries again.
      int length = 0; do {
        if (isClosedLocally) return;
        int n = in.read(buf, length, (buf.length - length));
        if (n <= 0) {
          if (n == -1) { eofOfInput = false; break; } // EOF - utilize what we've got
          continue;
        }
        length += n;
      } while (length != buf.length);
      if (isClosedLocally) return;
      int outLen = cb.getOutputSize(length);
      if (outBuf == null || outBuf.length < outLen) { outBuf = new byte[outLen + 8]; }
      // processBytes may emit fewer bytes than it was given, even none, in which case read calls
      // fillBlock again.
      outBufLen = cb.processBytes(buf, 0, length, outBuf, 0); outBufPos = 0;
    }
  }

  /**
   * Loops until count bytes are copied or output ends, refilling outBuf as it empties; e.g. asking
   * for 100 bytes with 40 buffered copies 40, then refills for the other 60.
   */
  public final int read(byte[] dst, int dstOff, int count) throws IOException {
    if (count == 0) return 0;
    int totLen = 0; while (! isClosedLocally) {
      try {
        fillBlock();
      } catch (Exception e) {
        if (isClosedLocally) return -1; // EOF
        DrmAgent.getContext(); DrmAgent.logErrorWithCause(54620, e);
        if (totLen > 0) break; // hand back the bytes already copied
        // Only reached when nothing was copied; other exception types are wrapped with their text.
        if (e instanceof IOException) throw (IOException) e;
        throw new IOException(e.toString());
      }
      // After doFinal's output is used up there is nothing more to decode.
      if (eofOfOutput) { if (outBufLen == outBufPos) break; }
      int l = Math.min(count, (outBufLen - outBufPos));
      System.arraycopy(outBuf, outBufPos, dst, dstOff, l);
      dstOff += l; count -= l; totLen += l;
      outBufPos += l;
      if (count == 0) break; // done
    }
    if (totLen == 0 || isClosedLocally) return -1; // EOF
    else { readPos += totLen; return totLen; }
  }

  public DecodingInputStream(InputStream in_, CipherBuffer cb_, int bufSize, boolean doBlockSkip_) {
    configure(in_, cb_, bufSize, doBlockSkip_);
  }

  public DecodingInputStream() {}
}
