/**
 * Block cipher contract: init sets the direction and parameters, and processBlock transforms one
 * block of getBlockSize bytes.
 */
public interface BlockCipher {

	void init(boolean forEncryption, CipherParams params);

	int getBlockSize();

	int processBlock(byte[] buf, int offset, byte[] out, int outOff);

}
