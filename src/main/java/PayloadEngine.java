import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on 16-byte blocks in ECB mode, for the AES payloads: VM code, SRL data and content with
 * cipher.algorithm=AES. The key is the data of a ByteArrayBlock, 16 bytes (24 and 32 also work).
 * The block work is handed on to the AES of the host's javax.crypto.
 */
public final class PayloadEngine implements BlockCipher {
    private Cipher cipher;

    public final void init(boolean encrypting, CipherParams params) {
        if (!(params instanceof ByteArrayBlock)) {
            throw new CryptoException(60);
        }
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(((ByteArrayBlock) params).data, "AES"));
        } catch (Exception e) {
            throw new CryptoException(61);
        }
    }

    public final int getBlockSize() {
        return 16;
    }

    public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        try {
            return cipher.update(in, inOff, 16, out, outOff);
        } catch (ShortBufferException e) {
            throw new CryptoException(91);
        }
    }
}
