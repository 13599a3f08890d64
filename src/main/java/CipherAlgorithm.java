/**
 * Performs the raw RSA modular exponentiation. The PairedItem given to init supplies the modulus
 * (first) and exponent (second); a MultiKeyParams instance adds CRT parts, combined as ((t1 - t2)
 * * qInv mod p) * q + t2. Encryption accepts blocks one byte shorter than the modulus and outputs
 * the full modulus length, and decryption does the reverse: a 1024-bit modulus gives 127 bytes in
 * and 128 out when encrypting. process rejects input longer than block size plus one, or of
 * exactly that length with the top bit set. It then strips a leading zero byte or left-pads with
 * zeros to the output size. init must come before every other call.
 */
public final class CipherAlgorithm implements Transform {
    private PairedItem engine;
    private boolean forEncryption;

    public final void init(boolean forEncryption, CipherParams params) {
        engine = (PairedItem) params;
        this.forEncryption = forEncryption;
    }

    public final int getBlockSize() {
        int bitLength = engine.first.bitLength();
        if (forEncryption) {
			return (bitLength + 7) / 8 - 1;
		}
        return (bitLength + 7) / 8;
    }

    public final int getOutputSize() {
        int bitLength = engine.first.bitLength();
        if (forEncryption) {
			return (bitLength + 7) / 8;
		}
        return (bitLength + 7) / 8 - 1;
    }

    public final byte[] process(byte[] input, int offset, int length) {
        if (length > getBlockSize() + 1) {
            throw new CryptoException(100);
        }
        if (length == getBlockSize() + 1 && (input[offset] & 128) != 0) {
            throw new CryptoException(101);
        }
        byte[] block;
        if (offset == 0 && length == input.length) {
			block = input;
		} else {
			System.arraycopy(input, offset, block = new byte[length], 0, length);
		}
        byte[] result;
        Item message = new Item(1, block);
        if (engine instanceof MultiKeyParams) {
            // private key with CRT parts: combine the results modulo p and q
            MultiKeyParams key;
            Item p = (key = (MultiKeyParams) engine).p;
            Item q = key.q;
            Item dP = key.dP;
            Item dQ = key.dQ;
            Item qInv = key.qInv;
            Item t1 = message.remainder(p).modPow(dP, p);
            Item t2 = message.remainder(q).modPow(dQ, q);
            Item t3;
            Item t4;
            Item t5;
            result = (t5 = (t4 = (t3 = (t1).subtract(t2)).multiply(qInv)) .mod(p)).multiply(q).add(t2).toByteArray();
        } else {
			result = message.modPow(engine.second, engine.first).toByteArray();
		}
        if (forEncryption) {
            if (result[0] == 0 && result.length > getOutputSize()) {
                byte[] trimmed = new byte[result.length - 1];
                System.arraycopy(result, 1, trimmed, 0, trimmed.length);
                return trimmed;
            }
            if (result.length < getOutputSize()) {
                byte[] padded = new byte[getOutputSize()];
                System.arraycopy(result, 0, padded, padded.length - result.length, result.length);
                return padded;
            }
        } else if (result[0] == 0) {
            byte[] trimmed = new byte[result.length - 1];
            System.arraycopy(result, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return result;
    }
}
