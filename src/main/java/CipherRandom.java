/*
 * Produces pseudo-random bytes by chaining a SHA-1 digest. nextBytes hashes the state absorbed so
 * far into buffer and refills it from a counter block plus the previous buffer. It then feeds one
 * more counter block back in, so the next call starts from new input. setSeed adds to that state
 * instead of replacing it, and nextInt and next build their values big-endian from these bytes.
 */
import java.util.Random;

public final class CipherRandom extends Random {
    /**
     * Incremented on every use, so each refill and each end-of-call mix hashes a different 8-byte
     * block.
     */
    private long counter = 1;
    private Sha1Digest cipher;
    private byte[] buffer;
    private byte[] intBuffer;
    private byte[] longBuffer;

    public CipherRandom() {
        // Random(long) calls setSeed(0L), which is ignored before the buffers exist
        this(0L);
        cipher = new Sha1Digest();
        buffer = new byte[Sha1Digest.getDigestLength()];
        intBuffer = new byte[4];
        longBuffer = new byte[8];
        // The clock seed is mixed in only once the buffers exist; later setSeed calls add to this
        // state rather than resetting it.
        setSeed(System.currentTimeMillis());
    }

    private CipherRandom(long seed) {
        super(seed);
    }

    private void absorb(byte[] input) {
        cipher.update(input, 0, input.length);
    }

    public final void nextBytes(byte[] output) {
        int n = 0;
        cipher.digest(buffer, 0);

        for (int i = 0; i != output.length; i++) {
            // Once every byte of buffer is used, the next counter value and the spent buffer are
            // hashed into it, so each block depends on the one before.
            if (n == buffer.length) {
                byte[] iv = counterBlock(counter++);
                cipher.update(iv, 0, iv.length);
                cipher.update(buffer, 0, buffer.length);
                cipher.digest(buffer, 0);
                n = 0;
            }

            output[i] = buffer[n++];
        }

        // Feeding a new counter block and the last buffer back in means the next call's first
        // digest has different input, even for an empty output array.
        byte[] iv = counterBlock(counter++);
        cipher.update(iv, 0, iv.length);
        cipher.update(buffer, 0, buffer.length);
    }

    public final void setSeed(long seed) {
        if (seed != 0) {
            absorb(counterBlock(seed));
        }
    }

    public final int nextInt() {
        nextBytes(intBuffer);

        int result = 0;

        for (int i = 0; i < 4; i++) {
            result = (result << 8) + (intBuffer[i] & 0xFF);
        }

        return result;
    }

    public final int next(int numBits) {
        int numBytes = (numBits + 7) / 8;
        byte[] bytes = new byte[numBytes];

        nextBytes(bytes);

        int next = 0;

        for (int i = 0; i < numBytes; i++) {
            next = (next << 8) + (bytes[i] & 0xFF);
        }

        // For example, numBits 31 reads 4 bytes and masks with 0x7FFFFFFF, while numBits 32 gives
        // a mask of -1 and keeps all bits.
        return next & (int) ((1L << numBits) - 1);
    }

    /**
     * Writes the value little-endian into the shared longBuffer and returns that array, so each
     * result must be used before the next call overwrites it.
     */
    private byte[] counterBlock(long counter) {
        for (int i = 0; i != 8; i++) {
            longBuffer[i] = (byte) counter;
            counter >>>= 8;
        }

        return longBuffer;
    }
}
