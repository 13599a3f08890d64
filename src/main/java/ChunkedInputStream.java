import java.io.IOException;
import java.io.InputStream;

/** wraps a stream to resolve http-specific chunked-encoding */
public final class ChunkedInputStream
extends InputStream
{

	/** source-stream. */
	private InputStream source;

	/** internal counters. */
	private int chunkRemaining = 0, chunkRead = 0;

	/** EOF reached. */
	private boolean eof = false;

	/** flags that beginning-of-stream has not been consumed yet. */
	private boolean first = true;

	/** ctor. */
	public ChunkedInputStream(HttpSocketConnection connection, InputStream source)
	{
		// source-stream
		this.source = source;
	}

	/** read the next chunk-header and set the chunk size.
	 * a chunk size of 0 marks the EOF.
	 */
	private void readChunkHeader()
	throws IOException
	{
		// reset
		chunkRemaining = 0;
		chunkRead = 0;
		if (eof)
			return;

		// consume CRLF,if needed
		if (!first)
		{
			if (source.read() != '\r' || source.read() != '\n')
			{
				eof = true;
				throw new IOException("invalid chunk end");
			}
		}
		else
			first = false;

		// parse chunksize & any extensions (we only take chunksize)
		StringBuffer buffer = new StringBuffer();
		for (boolean CR = false; true;)
		{
			// get next character (quit if needed)
			int chunk = source.read();
			if (chunk == -1)
			{
				eof = true;
				throw new IOException("invalid chunk header");
			}
			char lo = (char) (chunk & 0xff);

			// add character to result or quit + look if CRLF is found
			if (lo == '\r') 
			{
				CR = true;
				continue;
			}
			if (CR && lo == '\n') 
				break;
			buffer.append(lo);
		}

		// parse chunk size as a hex-string
		String value = buffer.toString();
		int pos = value.indexOf(';');
		if (pos != -1) 
			value = value.substring(0, pos);
		try
		{
			chunkRemaining = Integer.parseInt(value.trim(), 16);
		}
		catch(Exception ex)
		{
			eof = true;
			throw new IOException("invalid chunk size");
		}
		if (chunkRemaining == 0) 
			eof = true;
	}

	//@ InputStream
	/** return the bytes available in the source-stream.
	 * Note: this is not limited to the current chunk.
	 */
	public final int available()
	throws IOException
	{
		return source.available();
	}

	//@ InputStream
	/** close source-stream. */
	public final void close()
	throws IOException
	{
		chunkRead = 0;
		chunkRemaining = 0;
		eof = true;
		source.close();
	}

	//@ InputStream
	/** read a byte by fetching a chunk-header, if needed and reading from stream. */
	public final int read()
	throws IOException
	{
		int value;
		if (chunkRead >= chunkRemaining)
			readChunkHeader();
		if (eof) 
			return -1;

		value = source.read();
		if (value == -1)
			eof = true;
		else
			chunkRead++;
		return value;
	}

	//@ InputStream
	/** read multiple bytes by fetching a chunk-header if needed and reading from stream. */
	public final int read(byte[] b)
	throws IOException
	{
		return read(b, 0, b.length);
	}

	//@ InputStream
	/** read at most the rest of the current chunk, fetching a chunk-header if needed. */
	public final int read(byte[] b, int off, int len)
	throws IOException
	{
		if (chunkRead >= chunkRemaining)
			readChunkHeader();
		if (eof) 
			return -1;

		int read = source.read(b, off, Math.min(len, chunkRemaining-chunkRead));
		if (read == -1)
			eof = true;
		else
			chunkRead += read;
		return read;
	}
}
