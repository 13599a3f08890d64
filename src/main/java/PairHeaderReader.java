/**
 *	PairHeaderReader
 */
public final class PairHeaderReader extends BinaryReader
{
	public int first = 0;
	public int second = 0;
	public String labelA;
	public String labelB;
	
	public PairHeaderReader(String path) throws Exception
	{
		super(path);
		
		// The layout is read strictly in order: two ints, two strings, then one trailing int.
		first = readInt();
		second = readInt();
		
		labelA = readString();
		labelB = readString();
		
		// Skip the trailing number
		readInt();
	}
}
