import java.util.Random;

/**
 * This class provides a pseudo-random generator.
 * The generator uses a message digest to create the output data.
 */

public final class PrngRandom extends Random {

  /** The seed increment value */
  private long counter;
  /** The digest instance */
  private Sha1Digest digest;
  /** The output data block */
  private byte[] output;
  private byte[] intBuf;
  private byte[] longBuf;

  static {
    new PrngRandom();
  }

  /** Create a generator seeded with the current time */
  public PrngRandom() {
		super(0L);
    counter= 1;
    digest= new Sha1Digest();
    output= new byte[Sha1Digest.getDigestLength()];
    intBuf= new byte[4];
    longBuf= new byte[8];
    setSeed(System.currentTimeMillis());
  }

  /** Feed the generator with the specified input */
  private void feed(byte[] input) {
    digest.update(input, 0, input.length);
  }

  /** Fill up the specified byte array with random bytes */
  public final void nextBytes(byte[] buf) {
    int outputPtr= 0;
    digest.digest(output, 0);
    for (int bufPtr= 0; bufPtr != buf.length; bufPtr++) {
      if (outputPtr == output.length) {
        int counterLength= longToBytes(counter++).length;
        digest.update(longBuf, 0, counterLength);
        digest.update(output, 0, output.length);
        digest.digest(output, 0);
        outputPtr= 0;
      }
      buf[bufPtr]= output[outputPtr++];
    }
    int counterLength= longToBytes(counter++).length;
    digest.update(longBuf, 0, counterLength);
    digest.update(output, 0, output.length);
  }

  /** Supply a seed to the generator. */
  public final void setSeed(long seed) {
    if (seed != 0) { /* Do not set the seed on the constructor invocation */
      feed(longToBytes(seed));
    }
  }

	/** Return the next pseudorandom value */
  public final int nextInt() {
    nextBytes(intBuf);
    // The format is big-endian
    int result= 0;
    for (int i= 0; i < 4; i++) {
      result= (result << 8) + (intBuf[i] & 0xff);
    }
    return result;
  }

	public final int next(int bits) {
		int bytes= (bits+7)/8;
		byte[] buf= new byte[bytes];
		nextBytes(buf);
		int result= 0;
		for (int i= 0; i < bytes; i++) {
			result= (result << 8) + (buf[i] & 0xff);
		}
		// a full int needs no mask; 1 << 32 would wrap to 1
		return bits >= 32 ? result : result & ((1 << bits) - 1);
	}

  private byte[] longToBytes(long l) {
    for (int i= 0; i != 8; i++) {
      /* The result is little-endian */
      longBuf[i]= (byte) l;
      l>>>= 8;
    }
    return longBuf;
  }
}
