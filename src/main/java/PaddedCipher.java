/**
 * Wraps another Transform and adds a padded block format around it: encrypting builds one inner
 * block from a type byte, filler, a zero separator and the data, and decrypting checks and strips
 * that framing. init must run before process, since it creates the random source and fixes the
 * direction and format.
 */
public final class PaddedCipher implements Transform {


    /**
     * Bytes reserved per block for framing; they reduce the accepted input when encrypting and the
     * expected output when decrypting.
     */
    private static int minPadLength = 10;
    private CipherRandom randomSource;
    private Transform innerCipher;
    private boolean encrypting;
    private boolean usesSimpleFormat;
    
    
    
    public PaddedCipher(Transform cipher) {
        this.innerCipher = cipher;
    }
    
    
    
    public final void init( boolean encrypting, CipherParams params ) {
        this.randomSource = new CipherRandom();
        // params must be a Flag; its flag chooses type 1 with 0xFF filler over type 2 with random
        // nonzero filler.
        Flag flag = (Flag)params;
        this.innerCipher.init(encrypting, flag);
        this.usesSimpleFormat = flag.flag;
        this.encrypting = encrypting;
    }
    
    
    
    public final int getBlockSize() {
        int innerSize = this.innerCipher.getBlockSize();
        if (this.encrypting) {
            return innerSize - PaddedCipher.minPadLength;
        } else {
            return innerSize;
        }
    }
    
    
    
    public final int getOutputSize() {
        int innerSize = this.innerCipher.getOutputSize();
        if (this.encrypting) {
            return innerSize;
        } else {
            return (innerSize - PaddedCipher.minPadLength);
        }
    }
    
    
    
    public final byte[] process( byte[] data, int off, int len ) {
        if (this.encrypting) {
            return this.encodePadded(data, off, len);
        } else {
            return this.decodePadded(data, off, len);
        }
    }
    
    
    
    /**
     * Example: with a 64-byte inner block and 20 data bytes, byte 0 holds the type, bytes 1 to 42
     * the filler, byte 43 the zero and bytes 44 to 63 the data.
     */
    private byte[] encodePadded( byte[] data, int off, int len ) {
        byte[] buffer = new byte[this.innerCipher.getBlockSize()];
        if (this.usesSimpleFormat) {
            buffer[0] = 1;
            for (int i = 1; i != buffer.length - len - 1; ++i) {
                buffer[i] = -1;
            }
        } else {
            this.randomSource.nextBytes(buffer);
            buffer[0] = 2;
            for (int j = 1; j != buffer.length - len - 1; ++j) {
                // Filler bytes are redrawn until nonzero, so the first zero after the type byte
                // marks the separator.
                while (buffer[j] == 0) {
                    buffer[j] = (byte)this.randomSource.nextInt();
                }
            }
        }
        buffer[buffer.length - len - 1] = 0;
        System.arraycopy(data, off, buffer, buffer.length - len, len);
        return this.innerCipher.process(buffer, 0, buffer.length);
    }
    
    
    
    private byte[] decodePadded( byte[] data, int off, int len ) {
        byte[] decrypted = this.innerCipher.process(data, off, len);
        if (decrypted.length < this.getOutputSize()) {
            throw new CryptoException(70);
        }
        if (decrypted[0] != 1 && decrypted[0] != 2) {
            throw new CryptoException(71);
        }
        // k ends one past the first zero; it must be at least 10 and leave one or more data bytes,
        // else error 72: a separator at index 43 of 64 gives k 44 and 20 data bytes.
        int k = 1;
        while (k != decrypted.length && decrypted[k] != 0 ) {
            k++;
        }
        k++;
        if (k >= decrypted.length || k < PaddedCipher.minPadLength) {
            throw new CryptoException(72);
        }
        byte[] result = new byte[decrypted.length - k];
        System.arraycopy(decrypted, k, result, 0, result.length);
        return result;
    }
    
    
    
}
