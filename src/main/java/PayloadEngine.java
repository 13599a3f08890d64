/**
 * AES (FIPS 197) on 16-byte blocks in ECB mode, for the AES payloads: VM code, SRL data and
 * content with cipher.algorithm=AES. The key is the data of a ByteArrayBlock, 16 bytes (24 and 32
 * also work). The S-boxes and multiplication tables are computed when the class loads.
 */
public final class PayloadEngine implements BlockCipher {
    private static final byte[] SBOX = new byte[256];
    private static final byte[] INV_SBOX = new byte[256];
    /** MUL[f][v] = f * v in GF(2^8), for the factors f of MixColumns and InvMixColumns */
    private static final byte[][] MUL = new byte[15][256];
    private static final int[] MIX = { 2, 3, 1, 1 };
    private static final int[] INV_MIX = { 14, 11, 13, 9 };

    static {
        int[] exp = new int[256];
        int[] log = new int[256];
        int x = 1;
        for (int i = 0; i < 255; i++) {
            exp[i] = x;
            log[x] = i;
            x ^= xtime(x); // times 3, a generator of the multiplicative group
        }
        for (int i = 0; i < 256; i++) {
            int inv = i == 0 ? 0 : exp[(255 - log[i]) % 255];
            int s = inv;
            for (int r = 1; r <= 4; r++) {
                s ^= ((inv << r) | (inv >>> (8 - r))) & 0xFF;
            }
            s ^= 0x63;
            SBOX[i] = (byte) s;
            INV_SBOX[s] = (byte) i;
        }
        for (int f = 1; f < MUL.length; f++) {
            for (int i = 1; i < 256; i++) {
                MUL[f][i] = (byte) exp[(log[i] + log[f]) % 255];
            }
        }
    }

    private byte[] roundKeys;
    private int rounds;
    private boolean encrypting;

    private static int xtime(int b) {
        return ((b << 1) ^ ((b & 0x80) != 0 ? 0x1B : 0)) & 0xFF;
    }

    public final void init(boolean encrypting, CipherParams params) {
        if (!(params instanceof ByteArrayBlock)) {
            throw new CryptoException(60);
        }
        byte[] key = ((ByteArrayBlock) params).data;
        int nk = key.length / 4;
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            throw new CryptoException(61);
        }
        this.encrypting = encrypting;
        rounds = nk + 6;
        byte[] w = new byte[16 * (rounds + 1)];
        System.arraycopy(key, 0, w, 0, key.length);
        int rcon = 1;
        byte[] t = new byte[4];
        for (int i = nk; i < 4 * (rounds + 1); i++) {
            System.arraycopy(w, 4 * (i - 1), t, 0, 4);
            if (i % nk == 0) {
                byte first = t[0];
                t[0] = (byte) (SBOX[t[1] & 0xFF] ^ rcon);
                t[1] = SBOX[t[2] & 0xFF];
                t[2] = SBOX[t[3] & 0xFF];
                t[3] = SBOX[first & 0xFF];
                rcon = xtime(rcon);
            } else if (nk > 6 && i % nk == 4) {
                for (int j = 0; j < 4; j++) {
                    t[j] = SBOX[t[j] & 0xFF];
                }
            }
            for (int j = 0; j < 4; j++) {
                w[4 * i + j] = (byte) (w[4 * (i - nk) + j] ^ t[j]);
            }
        }
        roundKeys = w;
    }

    public final int getBlockSize() {
        return 16;
    }

    public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        byte[] s = new byte[16];
        System.arraycopy(in, inOff, s, 0, 16);
        if (encrypting) {
            addRoundKey(s, 0);
            for (int round = 1; round <= rounds; round++) {
                substitute(s, SBOX);
                s = shiftRows(s, 1);
                if (round != rounds) {
                    mixColumns(s, MIX);
                }
                addRoundKey(s, round);
            }
        } else {
            addRoundKey(s, rounds);
            for (int round = rounds - 1; round >= 0; round--) {
                s = shiftRows(s, 3);
                substitute(s, INV_SBOX);
                addRoundKey(s, round);
                if (round != 0) {
                    mixColumns(s, INV_MIX);
                }
            }
        }
        System.arraycopy(s, 0, out, outOff, 16);
        return 16;
    }

    private void addRoundKey(byte[] s, int round) {
        for (int i = 0; i < 16; i++) {
            s[i] ^= roundKeys[16 * round + i];
        }
    }

    private static void substitute(byte[] s, byte[] box) {
        for (int i = 0; i < 16; i++) {
            s[i] = box[s[i] & 0xFF];
        }
    }

    /** row r moves left by r * step columns (step 1 encrypts, step 3 undoes it) */
    private static byte[] shiftRows(byte[] s, int step) {
        byte[] t = new byte[16];
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                t[4 * c + r] = s[4 * ((c + r * step) % 4) + r];
            }
        }
        return t;
    }

    /** multiplies each column by the circulant matrix whose first row is m */
    private static void mixColumns(byte[] s, int[] m) {
        int[] v = new int[4];
        for (int col = 0; col < 4; col++) {
            for (int r = 0; r < 4; r++) {
                v[r] = s[4 * col + r] & 0xFF;
            }
            for (int r = 0; r < 4; r++) {
                s[4 * col + r] = (byte) (MUL[m[0]][v[r]] ^ MUL[m[1]][v[(r + 1) % 4]]
                        ^ MUL[m[2]][v[(r + 2) % 4]] ^ MUL[m[3]][v[(r + 3) % 4]]);
            }
        }
    }
}
