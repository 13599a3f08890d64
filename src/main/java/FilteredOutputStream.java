import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every write, flush and close straight through to the wrapped target stream; subclasses
 * override the calls whose data they change.
 */
public abstract class FilteredOutputStream extends OutputStream {
    private OutputStream target = null;

    public FilteredOutputStream(OutputStream target) throws IOException {
        this.target = target;
    }

    /**
     * Closing also closes the wrapped target.
     */
    public void close() throws IOException {
        this.target.close();
    }

    public void flush() throws IOException {
        this.target.flush();
    }

    public void write(byte[] data) throws IOException {
        this.target.write(data);
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        this.target.write(data, offset, length);
    }

    public void write(int value) throws IOException {
        this.target.write(value);
    }
}
