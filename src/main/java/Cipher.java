/**
 * Contract for a cipher that is set up with a direction and transforms byte ranges.
 */
public interface Cipher {
    int blockSize();

    byte[] process(byte[] data, int offset, int length);

    void init(boolean encrypt, MarkerType markerType);

    int overhead();
}
