/**
 * DES (FIPS 46-3) on 8-byte blocks in ECB mode. expandKey turns an 8-byte key into a schedule of
 * 16 rounds x 8 six-bit subkey pieces (in reverse round order for decryption), and cryptBlock runs
 * one block through a schedule. TripleDesEngine chains three schedules; an instance of this class
 * is single DES with the first 8 bytes of a ByteArrayBlock key.
 */
public class DesCore implements BlockCipher {
    /**
     * Bit positions here are 1-based from the most significant bit, as permute reads them; the
     * static block inverts this table into the final permutation, so each value 1 to 64 must
     * appear exactly once.
     */
    private static final byte[] IP = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };

    /**
     * Used only while SP is built at class load, so the rounds never permute bit by bit.
     */
    private static final byte[] P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };

    /**
     * Bits 8, 16, ..., 64 never appear, so the lowest bit of each key byte has no effect on the
     * schedule.
     */
    private static final byte[] PC1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };

    /**
     * Picks 48 of the 56 bits of the joined C and D halves as one round's subkey, which expandKey
     * then cuts into eight 6-bit pieces.
     */
    private static final byte[] PC2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
        23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

    /**
     * The counts add up to 28, so after the sixteenth round each 28-bit half has rotated back to
     * its starting value.
     */
    private static final byte[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

    /**
     * Each box holds four rows of 16 entries, and the static block indexes it with a 6-bit input.
     */
    private static final byte[][] S = {
        { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
          0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
          4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
          15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
        { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
          3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
          0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
          13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
        { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
          13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
          13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
          1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
        { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
          13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
          10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
          3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
        { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
          14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
          4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
          11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
        { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
          10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
          9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
          4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
        { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
          13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
          1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
          6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
        { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
          1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
          7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
          2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

    /** S-box i followed by P, for each 6-bit input */
    private static final int[][] SP = new int[8][64];
    /** IP and its inverse, as contributions of each input byte */
    private static final long[][] IP_TABLE = new long[8][256];
    /**
     * Entry [b][v] is the permuted contribution of byte value v at byte position b (0 = most
     * significant), so applyTable ORs eight lookups instead of moving 64 bits one at a time.
     */
    private static final long[][] FP_TABLE = new long[8][256];

    static {
        for (int i = 0; i < 8; i++) {
            for (int x = 0; x < 64; x++) {
                // The row comes from the outer bits 5 and 0 of x and the column from bits 4 to 1;
                // x = 33 (100001) gives row 3, column 0, entry 48.
                int s = S[i][(((x >> 4) & 2) | (x & 1)) * 16 + ((x >> 1) & 15)];
                // The 4-bit output sits at nibble i from the top of the word before P, so ORing
                // SP[i] over all eight boxes gives the permuted round output.
                SP[i][x] = (int) permute((long) s << (28 - 4 * i), 32, P, 32);
            }
        }
        byte[] fp = new byte[64];
        for (int i = 0; i < 64; i++) {
            // Output bit i+1 of IP comes from input bit IP[i], so the inverse sends bit IP[i] back
            // to position i+1; IP[0] = 58 gives fp[57] = 1.
            fp[IP[i] - 1] = (byte) (i + 1);
        }
        for (int b = 0; b < 8; b++) {
            for (int v = 0; v < 256; v++) {
                // Permuting byte by byte is exact because each bit moves on its own, so the full
                // result is the OR of the per-byte results.
                IP_TABLE[b][v] = permute((long) v << (56 - 8 * b), 64, IP, 64);
                FP_TABLE[b][v] = permute((long) v << (56 - 8 * b), 64, fp, 64);
            }
        }
    }

    /**
     * Set by init, which must run before processBlock.
     */
    private int[] workingKey;

    /**
     * Output bit k (1 = most significant of outBits) is input bit table[k-1] (1 = most significant
     * of inBits).
     */
    private static long permute(long in, int inBits, byte[] table, int outBits) {
        long out = 0;
        for (int k = 0; k < outBits; k++) {
            // Shifting by inBits - table[k] brings input bit table[k] to bit 0; table[k] = 1 with
            // 64 input bits shifts by 63.
            if (((in >>> (inBits - table[k])) & 1) != 0) {
                out |= 1L << (outBits - 1 - k);
            }
        }
        return out;
    }

    private static long applyTable(long[][] table, long in) {
        long out = 0;
        for (int b = 0; b < 8; b++) {
            out |= table[b][(int) (in >>> (56 - 8 * b)) & 0xFF];
        }
        return out;
    }

    /**
     * Only key[0] to key[7] are read. For decryption the same subkeys are stored in reverse round
     * order, so cryptBlock runs unchanged in both directions.
     */
    public static int[] expandKey(boolean encrypting, byte[] key) {
        long k = 0;
        for (int i = 0; i < 8; i++) {
            k = (k << 8) | (key[i] & 0xFF);
        }
        long cd = permute(k, 64, PC1, 56);
        int c = (int) (cd >>> 28);
        int d = (int) (cd & 0x0FFFFFFF);
        int[] schedule = new int[128];
        for (int round = 0; round < 16; round++) {
            int n = SHIFTS[round];
            // The mask drops the bits that the left shift pushes past bit 27.
            c = ((c << n) | (c >>> (28 - n))) & 0x0FFFFFFF;
            d = ((d << n) | (d >>> (28 - n))) & 0x0FFFFFFF;
            long sub = permute(((long) c << 28) | d, 56, PC2, 48);
            int at = 8 * (encrypting ? round : 15 - round);
            for (int i = 0; i < 8; i++) {
                // Piece i takes bits 47-6i down to 42-6i of the subkey, so piece 0 goes with box
                // 0.
                schedule[at + i] = (int) (sub >>> (42 - 6 * i)) & 0x3F;
            }
        }
        return schedule;
    }

    public static void cryptBlock(int[] schedule, byte[] in, int inOff, byte[] out, int outOff) {
        long block = 0;
        for (int i = 0; i < 8; i++) {
            block = (block << 8) | (in[inOff + i] & 0xFF);
        }
        block = applyTable(IP_TABLE, block);
        int left = (int) (block >>> 32);
        int right = (int) block;
        for (int round = 0; round < 16; round++) {
            int f = 0;
            for (int i = 0; i < 8; i++) {
                int n = (4 * i + 5) & 31;
                // Rotating by 4i+5 mod 32 puts box i's six expansion bits at the bottom: for i = 0
                // they are bits 32 and 1 to 5, for i = 7 (n = 1) bits 28 to 32 and 1.
                int e = ((right << n) | (right >>> (32 - n))) & 0x3F;
                f |= SP[i][e ^ schedule[8 * round + i]];
            }
            int next = left ^ f;
            left = right;
            // Each round swaps the halves, with the new right half being the old left XOR f.
            right = next;
        }
        // Joining right before left undoes the swap of the last round before the inverse
        // permutation.
        block = applyTable(FP_TABLE, ((long) right << 32) | (left & 0xFFFFFFFFL));
        // The whole input block is read before any byte is written, so in and out may be the same
        // array.
        for (int i = 7; i >= 0; i--) {
            out[outOff + i] = (byte) block;
            block >>>= 8;
        }
    }

    public void init(boolean encrypting, CipherParams params) {
        // A wrong parameter type throws with code 60 and leaves any earlier schedule in place.
        if (!(params instanceof ByteArrayBlock)) {
            throw new CryptoException(60);
        }
        workingKey = expandKey(encrypting, ((ByteArrayBlock) params).data);
    }

    public int getBlockSize() {
        return 8;
    }

    /**
     * Exactly one block is handled each call: 8 bytes are read at inOff and 8 are written at
     * outOff.
     */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        cryptBlock(workingKey, in, inOff, out, outOff);
        return 8;
    }
}
