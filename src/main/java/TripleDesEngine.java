/**
 * Triple DES block cipher on top of DesCore. init splits the key into DES subkeys, and
 * processBlock runs three single-DES passes over one 8-byte block. The middle key is expanded for
 * the opposite direction, so encryption runs encrypt-decrypt-encrypt and decryption runs the same
 * passes with the keys in reverse order.
 */
public final class TripleDesEngine
extends DesCore {
    private int[] key1 = null;
    private int[] key2 = null;
    private int[] key3 = null;
    private boolean encrypt;

    public final void init(boolean cipherMode, CipherParams params) {
        if (!(params instanceof ByteArrayBlock)) {
            // Any parameter type other than a raw key block is rejected.
            throw new CryptoException(60);
        }
        byte[] inKey = ((ByteArrayBlock)params).data;
        byte[] workKey1 = new byte[8];
        byte[] workKey2 = new byte[8];
        byte[] workKey3 = new byte[8];
        this.encrypt = cipherMode;
        // A 24-byte key gives three independent keys. Any other length uses the first 16 bytes,
        // and a key shorter than 16 bytes fails in arraycopy.
        if (inKey.length == 24) {
            System.arraycopy(inKey, 0, workKey1, 0, workKey1.length);
            System.arraycopy(inKey, 8, workKey2, 0, workKey2.length);
            System.arraycopy(inKey, 16, workKey3, 0, workKey3.length);
            this.key1 = DesCore.expandKey(cipherMode, workKey1);
            this.key2 = DesCore.expandKey(!cipherMode, workKey2);
            this.key3 = DesCore.expandKey(cipherMode, workKey3);
        } else {
            // two-key variant: the third key repeats the first
            System.arraycopy(inKey, 0, workKey1, 0, workKey1.length);
            System.arraycopy(inKey, 8, workKey2, 0, workKey2.length);
            this.key1 = DesCore.expandKey(cipherMode, workKey1);
            this.key2 = DesCore.expandKey(!cipherMode, workKey2);
            this.key3 = this.key1;
        }
    }

    public final int getBlockSize() {
        return 8;
    }

    public final int processBlock(byte[] input, int inOff, byte[] output, int outOff) {
        if (this.encrypt) {
            DesCore.cryptBlock(this.key1, input, inOff, output, outOff);
            // The second and third passes work in place on the output block.
            DesCore.cryptBlock(this.key2, output, outOff, output, outOff);
            DesCore.cryptBlock(this.key3, output, outOff, output, outOff);
        } else {
            DesCore.cryptBlock(this.key3, input, inOff, output, outOff);
            DesCore.cryptBlock(this.key2, output, outOff, output, outOff);
            DesCore.cryptBlock(this.key1, output, outOff, output, outOff);
        }
        return 8;
    }
}
