/** header fields and optional path read from a binary file. */
public final class CachedMetadata
extends BinaryReader
{
	public int width, flags;

	public int count, offset, size, checksum;

	public String path;

	public CachedMetadata(String path)
	throws Exception
	{
		// load the header
		super(path);

		this.width = readInt();
		this.flags = readInt();
		this.count = readInt();
		this.offset = readInt();
		this.size = readInt();
		this.checksum = readInt();

		// and the file-entry
		if (hasMore())
			this.path = readString();
		else
			this.path = null;
	}
}
