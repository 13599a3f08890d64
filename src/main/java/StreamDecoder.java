/** Processes data with a BlockCipherStream that is keyed from the given
	bytes. */
public class StreamDecoder {

	/** The BlockCipherStream engine used for processing. */
	public BlockCipherStream transformer = null;

	/** The mode passed to the cipher stream. */
	private boolean decodeMode = false;
	private boolean useStandard = true;
	private boolean useVariant = false;
	
	/** The key data. */
	private ByteData source = null;
	
	/** Uses the whole key data for the standard cipher, otherwise only its
		first 8 bytes. */
	public StreamDecoder (byte[] secondaryExponent, boolean decodeMode,
		boolean useStandard) throws Exception {
		this.useStandard = useStandard;
		this.decodeMode = decodeMode;
		source = (useStandard) ? new ByteData (secondaryExponent) :
			new ByteData (copyPrefix (secondaryExponent, 8));
		
		init ();
	}
	
	public StreamDecoder (byte[] secondaryParts, boolean secureVariant) {
		useVariant = secureVariant;
		decodeMode = false;
		source = new ByteData (secondaryParts);
		init ();
	}
	
	/** Processes the given data and returns the result as an array. */
	public final byte[] transform (byte[] in) {
		byte[] out = new byte [transformer.paddedLength (in.length)];
		int read1 = transformer.processUpdate (in, 0, in.length, out, 0);
		int read2 = 0;
		if (read1 != out.length)
			read2 = transformer.processFinal (out, read1);
		if (read1 + read2 < out.length) {
			out = copyPrefix (out, read1 + read2);
		}
		return out;
	}
	
	private static byte[] copyPrefix (byte[] in, int maxLength) {
		byte[] out = new byte [maxLength];
		for (int i = 0; i < out.length; i++)
			out [i] = in [i];
		return out;
	}

	/** Initializes the BlockCipherStream. */
	private void init () {
		transformer = (useVariant == true) ?
			new BlockCipherStream (new FastProcessor ()) :
			(useStandard) ?
				new BlockCipherStream (new TripleDesCipher ()) :
				new BlockCipherStream (new BasicProcessor ());
		transformer.initMode (decodeMode, source);
	}
}
