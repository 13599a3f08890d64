import java.io.InputStream;
import java.util.Hashtable;

/** stream source backed by an already opened stream. */
public final class StreamMediaInfo
extends StreamSource2
{
	private InputStream stream;

	public StreamMediaInfo(Hashtable properties, String mime, int size, int payLoadSize, int rawSize, boolean cached, boolean truncate, InputStream is)
	{
		super(properties, mime, size, payLoadSize, rawSize, cached, truncate);
		this.stream = is;
	}

	/** path or effective filename (none here). */
	public final String getName()
	{
		return null;
	}

	/** return the wrapped stream */
	public final InputStream openStream()
	{
		return stream;
	}

	public final void readFrom(InputStream is)
	{
		this.stream = is;
	}

	public final boolean isLoaded()
	{
		return false;
	}

	public final InputStream openRawStream()
	{
		return null;
	}
}
