/**
 * Two related arrays of bytes.
 */
public final class BytePair {
	public BytePair(byte[] left, byte[] right) {
		this.left = left;
		this.right = right;
	}

	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append('x');
		buffer.append(HexCodec.bytesToHex(right));
		buffer.append('x');
		buffer.append(HexCodec.bytesToHex(left));
		return buffer.toString();
	}

	/**
	 * Left byte array.
	 */
	public byte[] left = null;

	/**
	 * Right byte array.
	 */
	public byte[] right = null;

	public BytePair(String paramString) {
		// the first character separates the two hex parts
		int i = paramString.indexOf(paramString.charAt(0), 1);
		String str1 = paramString.substring(1, i);
		String str2 = paramString.substring(i + 1, paramString.length());

		right = HexCodec.hexToBytes(str1);
		left = HexCodec.hexToBytes(str2);
	}
}
