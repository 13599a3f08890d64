/**
 *	ChunkHeaderReader
 */
public final class ChunkHeaderReader extends BinaryReader
{
	/**
	 * Filled in constructor order after a leading string that is read and dropped; the three level
	 * fields below keep their defaults when the input ends early.
	 */
	public String name;
	public int version;
	public int width;
	public int height;
	public int depth;
	public int flagsA;
	public int flagsB;
	public int levelA = 4;
	public int levelB = 4;
	public int levelC = 1;
	
	public ChunkHeaderReader(String path) throws Exception
	{
		super(path);
		
		// Skip the leading string
		readString();
		name = readString();
		version = readInt();
		width = readInt();
		height = readInt();
		depth = readInt();
		flagsA = readInt();
		flagsB = readInt();
		
		// Each trailing int is optional: a header that stops after flagsB still parses, leaving
		// levelA 4, levelB 4 and levelC 1.
		if (hasMore())
		{
			levelA = readInt();
		}
		if (hasMore())
		{
			levelB = readInt();
		}
		if (hasMore())
		{
			levelC = readInt();
		}
	}
}
