/**
 * Software RSA implementation for MicroEdition.
 */
public final class RsaCipher implements Cipher {

	// ===== Private =====

	/** The key used for this RSA encryption.  */
	private LinkedPair key;
	/** Indicates a encryption/decryption mode. */
	private boolean isEncrypt;

	
	/**
	 * Initialize RSA algorithm.
	 */
	public final void init(boolean isEncrypt, MarkerType params) {
		this.key= (LinkedPair) params;
		this.isEncrypt= isEncrypt;
	}

	/**
	 * The input block size in bytes.
	 */
	public final int blockSize() {
		int modulusLength= key.first.bitLength();
		
		if (isEncrypt) {
			return ((modulusLength + 7) / 8) -1;
		} else {
			return (modulusLength + 7) / 8;
		}
	}

	/**
	 * The output block size in bytes.
	 */
	 public final int overhead() {
		int modulusLength= key.first.bitLength();

		if (isEncrypt) {
			return (modulusLength + 7) / 8;
		} else {
			return ((modulusLength + 7) / 8) -1;
		}
	}

	/**
	 * Process one block.
	 */
	public final byte[] process(byte[] input, int inOff, int inLen) {
		if (inLen > (blockSize() + 1))
			throw new CryptoException(100);
		
		if (inLen == blockSize() + 1 && ((input[inOff] & 0x80) != 0))
			throw new CryptoException(101);

		byte[] block;

		if (inOff != 0 || inLen != input.length) {
			block= new byte[inLen];
			System.arraycopy(input, inOff, block, 0, block.length);
		} else {
			block= input;
		}
		NumberValue modPart= new NumberValue(1, block);
		NumberValue result;

		if (key instanceof LayerSet) {
			// CRT key
			LayerSet crtKey= (LayerSet) key;
			NumberValue p= crtKey.p;
			NumberValue q= crtKey.q;
			NumberValue dP= crtKey.dp;
			NumberValue dQ= crtKey.dq;
			NumberValue qInv= crtKey.qInv;
			NumberValue mP, mQ, h, m;
			// mP= ((data rem p) pow dP) mod p
			mP= modPart.remainder(p).modPow(dP, p);
			// mQ= ((data rem q) pow dQ) mod q
			mQ= modPart.remainder(q).modPow(dQ, q);
			// h= (mP - mQ) * qInv mod p
			h = mP.subtract(mQ).multiply(qInv).mod(p);
			// m= h * q + mQ
			m= h.multiply(q).combine(mQ);
			result= m;
		} else {
			result= modPart.modPow(key.second, key.first);
    }

		byte[] data= result.toBytes();
		// The sign-bit of the result becomes problematic here
		if (isEncrypt) {
			if (data[0] == 0 && data.length > overhead()) {
				byte[] tmp= new byte[data.length - 1];
				System.arraycopy(data, 1, tmp, 0, tmp.length);
				return tmp;
			} else if (data.length < overhead()) {
				byte[] tmp= new byte[overhead()];
				System.arraycopy(data, 0, tmp, tmp.length - data.length, data.length);
				return tmp;
			} else {
				return data;
			}
		} else {
			if (data[0] == 0) {
				byte[] tmp= new byte[data.length - 1];
				System.arraycopy(data, 1, tmp, 0, tmp.length);
				return tmp;
			} else {
				return data;
			}
		}
	}

}
