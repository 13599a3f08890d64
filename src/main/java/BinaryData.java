/**
	Encrypted - binary data definition parser.
*/
public final class BinaryData extends StreamDecoder{
	/**
		Parse encrypted content.
		
		@param data	Content
		@param encrypt TRUE for encrypted data, else FALSE
		
		@exception	Invalid or corrupt content.
	*/
	public BinaryData(byte[] data, boolean encrypt) throws Exception{
		// All parsing happens in the decoder constructor, so bad content fails construction.
		super(data, encrypt, true);
	}
}
