/**
 * 	Transform
 */
public interface Transform
{
	//	Implementation --------------------------------------------------------
	public void init(boolean encrypt, CipherParams params);
	
	public int getBlockSize();
	
	public int getOutputSize();
	
	/**
	 * Handles len bytes of in starting at off, in the direction and with the parameters chosen by
	 * init.
	 */
	public byte[] process(byte[] in, int off, int len);
}
