public final class Sha1Digest extends BlockDigest {
    private int[] wordBuffer = new int[80];
    private int wordCount;

    private int h0, h1, h2, h3, h4;

    public static int getDigestLength()
    {
        return 20;
    }

    public Sha1Digest()
    {
        this.reset();
    }

    public final void processBlock(byte[] buffer, int offset)
    {
        int i = offset;

        this.wordBuffer[this.wordCount++] = ((buffer[i++] & 0xff) << 24) | ((buffer[i++] & 0xff) << 16) | ((buffer[i++] & 0xff) << 8) | (buffer[i++] & 0xff);

        if (this.wordCount == 16)
        {
            // Finish the current block.
            this.finishBlock();
        }
    }

    private static void writeInt(int n, byte[] output, int offset)
    {
        int i = offset;

        output[i++] = (byte)(n >>> 24);
        output[i++] = (byte)(n >>> 16);
        output[i++] = (byte)(n >>> 8);
        output[i++] = (byte)n;
    }

    public final void writeLength(long len)
    {
        if (this.wordCount > 14)
        {
            this.finishBlock();
        }

        this.wordBuffer[14] = (int)(len >>> 32);
        this.wordBuffer[15] = (int)(len & 0xffffffffL);
    }

    public final int digest(byte[] output, int offset)
    {
        // Finish the current block.
        this.finish();

        Sha1Digest.writeInt(this.h0, output, offset);
        Sha1Digest.writeInt(this.h1, output, offset + 4);
        Sha1Digest.writeInt(this.h2, output, offset + 8);
        Sha1Digest.writeInt(this.h3, output, offset + 12);
        Sha1Digest.writeInt(this.h4, output, offset + 16);

        // Reset the digest state.
        this.reset();

        // Return the digest length.
        return Sha1Digest.getDigestLength();
    }

    public final void reset()
    {
        super.reset();

        // SHA-1 initialization constants.
        this.h0 = 0x67452301;
        this.h1 = 0xefcdab89;
        this.h2 = 0x98badcfe;
        this.h3 = 0x10325476;
        this.h4 = 0xc3d2e1f0;
        this.wordCount = 0;

        for (int i = 0; i != this.wordBuffer.length; i++)
        {
            this.wordBuffer[i] = 0;
        }
    }

    // Round functions.

    private static int choose(int x, int y, int z)
    {
        return ((x & y) | (~x & z));
    }

    private static int parity(int x, int y, int z)
    {
        return (x ^ y ^ z);
    }

    private static int majority(int x, int y, int z)
    {
        return ((x & y) | (x & z) | (y & z));
    }

    // Rotate a value to the left.
    private static int rotateLeft(int x, int n)
    {
        return ((x << n) | (x >>> (32 - n)));
    }

    public final void finishBlock()
    {
        // Iterate the message schedule.
        for (int i = 16; i <= 79; i++)
        {
            // Alter the word buffer.
            this.wordBuffer[i] = Sha1Digest.rotateLeft(this.wordBuffer[i - 3] ^ this.wordBuffer[i - 8] ^ this.wordBuffer[i - 14] ^ this.wordBuffer[i - 16], 1);
        }

        // Get the current hash values.
        int a = this.h0;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;

        // Rounds 0-19 (k = 0x5a827999).
        for (int i = 0; i <= 19; i++)
        {
            // Perform the SHA-1 row operation and update variables.
            int t = Sha1Digest.rotateLeft(a, 5) + Sha1Digest.choose(b, c, d) + e + this.wordBuffer[i] + 0x5a827999;
            e = d;
            d = c;
            c = Sha1Digest.rotateLeft(b, 30);
            b = a;
            a = t;
        }

        // Rounds 20-39 (k = 0x6ed9eba1).
        for (int i = 20; i <= 39; i++)
        {
            // Perform the SHA-1 row operation and update variables.
            int t = Sha1Digest.rotateLeft(a, 5) + Sha1Digest.parity(b, c, d) + e + this.wordBuffer[i] + 0x6ed9eba1;
            e = d;
            d = c;
            c = Sha1Digest.rotateLeft(b, 30);
            b = a;
            a = t;
        }

        // Rounds 40-59 (k = 0x8f1bbcdc).
        for (int i = 40; i <= 59; i++)
        {
            // Perform the SHA-1 row operation and update variables.
            int t = Sha1Digest.rotateLeft(a, 5) + Sha1Digest.majority(b, c, d) + e + this.wordBuffer[i] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = Sha1Digest.rotateLeft(b, 30);
            b = a;
            a = t;
        }

        // Rounds 60-79 (k = 0xca62c1d6).
        for (int i = 60; i <= 79; i++)
        {
            // Perform the SHA-1 row operation and update variables.
            int t = Sha1Digest.rotateLeft(a, 5) + Sha1Digest.parity(b, c, d) + e + this.wordBuffer[i] + 0xca62c1d6;
            e = d;
            d = c;
            c = Sha1Digest.rotateLeft(b, 30);
            b = a;
            a = t;
        }

        // Update the hash values.
        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;

        // Reset the word buffer.
        this.wordCount = 0;

        for (int i = 0; i != this.wordBuffer.length; i++)
        {
            this.wordBuffer[i] = 0;
        }
    }
}
