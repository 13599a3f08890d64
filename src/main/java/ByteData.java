/**
 * 
 * A simple byte array container.
 */
public final class ByteData implements MarkerType
{
    /**
     * The data we wrap.
     */
    public byte[] data = null;

    /**
     * Wraps a byte buffer.
     * 
     * @param data The data to store.
     */
    public ByteData(byte[] data)
    {
        this(data, 0, data.length);
    }

    /**
     * Wraps a byte buffer.
     * 
     * @param data Array containing data to store.
     * @param offset Start of data within <code>data</code>.
     * @param length Number of bytes to store.
     */
    private ByteData(byte[] data, int offset, int length)
    {
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }
}
