import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads a sequence of streams one after another.
 */
public final class ChainedInputStream extends InputStream {
	
	/** The single read buffer. */
	private byte[] readBuffer = new byte[1];
	
	/** The input stream chain. */
	private InputStream[] streams = null;
	
	/** The current stream index. */
	private int currentIndex = 0;
	
	/** Whether the stream has been closed. */
	private boolean closed = false;
	
	/**
	 * Creates a new chained input stream. 
	 * 
	 * @param streams the streams to read in order
	 */
	public ChainedInputStream(InputStream[] streams) {
		this.streams = streams;
	}
	
	/**
	 * Implements {@link InputStream#read() read()}.
	 * 
	 * @see InputStream#read()
	 */
	public final int read()throws IOException {
		int avail = read(readBuffer);
		
		if(avail < 1) {
			return avail;
		}
		
		return readBuffer[0] >= 0 ? readBuffer[0] : readBuffer[0] + 256;
	}	
	
	/**
	 * Implements {@link InputStream#read(byte[]) read(byte[])}.
	 * 
	 * @see InputStream#read(byte[])
	 */
	public final int read(byte[] buf)throws IOException  {
		return read(buf, 0, buf.length);
	}
	
	/**
	 * Implements {@link InputStream#read(byte[], int, int) read(byte[], int, int)}.
	 * 
	 * @see InputStream#read(byte[], int, int)
	 */
	public final int read(byte[] buf, int off, int len) throws IOException{
		if(closed || currentIndex == streams.length)
			return -1;
		
		int avail = streams[currentIndex].read(buf, off, len);
		
		if(avail>-1){
			return avail;
		}
		
		currentIndex++;
		return read(buf, off, len);
	}
	
	/**
	 * Overrides {@link InputStream#close() close()}.
	 * 
	 * @see InputStream#close() 
	 */
	public final void close()throws IOException {
		if(closed)
			return;
		
		closed = true;
		
		for(int i = 0; i<streams.length; i++){
			streams[i].close();
		}
		
	}
}
