/*
 * Wraps an already opened input stream as a media data source that is its own single stream and
 * counts the bytes it has delivered. The content type and length come from the connection. Seeking
 * forward skips bytes. Seeking backward works only once the connection reports it is loaded: the
 * raw stream is then reopened and wrapped for decoding again, and the position is skipped forward
 * from zero. The seek type reported to the player follows the same loaded check.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

public final class MediaStreamSource extends DataSource implements SourceStream {


  private StreamSource2 connection;
  private InputStream input;
  private CipherBuffer progress;
  private long position = 0;



  public MediaStreamSource(StreamSource2 c, InputStream i, CipherBuffer b) {
    super(c.getName());
    this.connection = c;
    this.input = i;
    this.progress = b;
  }



  public final String getContentType() { return connection.name; }
  public final void connect() {}

  public final SourceStream[] getStreams() {
    SourceStream[] ss = { this };
    return ss;
  }

  public final void disconnect() {
    try {
      if(input != null) { input.close(); input = null; }
    } catch(IOException e) { }
  }

  public final void start() {}
  public final void stop() throws IOException {}
  public final ContentDescriptor getContentDescriptor() { return new ContentDescriptor(getContentType()); }
  public final long getContentLength() { return connection.limit; }

  public final int read(byte[] data, int ofs, int len) throws IOException {
    int n = input.read(data, ofs, len);


    // End of stream returns -1, so only positive counts advance the position.
    if(n > 0) position += n;
    return n;
  }

  public final int getTransferSize() { return 2048; }



  public final long seek(long l) throws IOException {

    if(l < 0) l = 0;
    if(l == position) return position;

    if(l < position) {
      // Without a fully loaded connection the stream cannot be reopened, so a backward seek fails.
      if(!connection.isLoaded()) throw new IOException("rewind is not supported");

       input = connection.openRawStream();
       if(input == null) throw new IOException("rewind failed");

       // A missing or unparsable property leaves tagLen at 0, which selects the decode-everything
       // branch below.
       int tagLen = 0;
       try {
         String s = (String) ((StreamSource2) connection).properties.get("track.len.public");
         if(s != null) tagLen = Integer.parseInt(s);
       } catch(Exception e) {
       }

       // Decoder progress is reset because decoding restarts from byte zero.
       progress.clear();
       // With a tag length, that many leading bytes pass through undecoded before the rest of the
       // same stream goes through the decoder.
       if(tagLen > 0) {
        InputStream[] streams = new InputStream[2];
        streams[0] = new LimitedInputStream(input, connection.cached, tagLen);
        streams[1] = new DecodingInputStream(input, progress, 2048, connection.cached);
        input = new ConcatInputStream(streams, connection.cached);
       } else {
        input = new DecodingInputStream(connection.openRawStream(), progress, 2048, connection.cached);
       }

      position = 0;
    }

    long remaining = l - position;
    long skipped;

    // skip may return fewer bytes than requested, so the loop repeats. A zero or negative result
    // is treated as end of stream, so seeking to 5000 in a 4000-byte stream throws.
    while(remaining > 0) {

      skipped = input.skip(remaining);
      if(skipped <= 0) throw new IOException("EOS");
      position += skipped;
      remaining -= skipped;
    }

    return position;
  }

  public final long tell() { return position; }

  public final int getSeekType() {
    return connection.isLoaded() ? SourceStream.RANDOM_ACCESSIBLE : SourceStream.NOT_SEEKABLE;
  }

  public final Control getControl(String s) { return null; }
  public final Control[] getControls() { return new Control[0]; }

}
