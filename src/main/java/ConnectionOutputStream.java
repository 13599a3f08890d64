import java.io.IOException;
import java.io.OutputStream;

/** wrapper-stream for posting.
 * Note:
 * close() reads the response headers of the connection.
 */
public final class ConnectionOutputStream
extends OutputStream
{
    private final HttpSocketConnection connection;
    	
	/** target stream */
	private OutputStream target;
	
	public ConnectionOutputStream(HttpSocketConnection c, OutputStream target)
	{
		connection = c;
		this.target = target;		
	}

	/** close this stream, not the source-stream. */
	public final void close()
	throws IOException
	{
		target.flush();
		
		// check that all is successful and fetch result of operation.
		if (HttpSocketConnection.getState(connection) != HttpSocketConnection.STATE_INITIALIZED)
			throw new IOException("output error");
		
		// expect and handle response		
		HttpSocketConnection.fetchResponseHeaders(connection);
	}

	// @ OutputStream
	/** write a byte. */
	public final void write(int b)
	throws IOException
	{
		target.write(b);
	}

	// @ OutputStream
	/** write an array of bytes. */
	public final void write(byte[] b)
	throws IOException
	{
		target.write(b);	
	}

	// @ OutputStream
	/** write a range of bytes. */
	public final void write(byte[] b, int off, int len)
	throws IOException
	{
		target.write(b, off, len);
	}

	// @ OutputStream
	/** flush any buffered data in target-stream. */
	public final void flush()
	throws IOException
	{
		target.flush();
	}
}
