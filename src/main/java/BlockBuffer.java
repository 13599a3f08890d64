/**
 * Byte buffer with a fill length and end flag; getAvailable reports the decoder's block size, and
 * reset zeroes every byte and the length.
 */
public class BlockBuffer {
    public int length = 0;
    public BlockCodec decoder = null;
    public boolean eof = false;
    public byte[] buffer = null;

    public final int getAvailable() {
        return decoder.getBlockSize();
    }

    public final void reset() {
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = 0;
        length = 0;
    }
}
