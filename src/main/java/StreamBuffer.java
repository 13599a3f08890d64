/**
 * Holds a byte buffer and fill offset for a block cipher; clear zeroes every byte and resets the
 * offset.
 */
public class StreamBuffer {
    public byte[] data;
    public int bufOff;
    public boolean forEncryption;
    public BlockCipher source;

    public final int getSourceLength() {
        return this.source.getBlockSize();
    }

    public final void clear() {
        for (int i2 = 0; i2 < this.data.length; ++i2) {
            this.data[i2] = 0;
        }
        this.bufOff = 0;
    }
}
