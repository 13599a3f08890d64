/*
 * An OutputStream that hands every write, flush and close unchanged to the wrapped stream, so
 * subclasses override only the calls they alter.
 */
import java.io.IOException;
import java.io.OutputStream;

public abstract class WrappedOutputStream extends OutputStream {
  private OutputStream os = null;

  public WrappedOutputStream(OutputStream _os) throws IOException {
    os = _os;
  }

  public void close() throws IOException {
    os.close();
  }

  public void flush() throws IOException {
    os.flush();
  }

  public void write(byte[] b) throws IOException {
    os.write(b);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    os.write(b, off, len);
  }

  public void write(int b) throws IOException {
    os.write(b);
  }
}
