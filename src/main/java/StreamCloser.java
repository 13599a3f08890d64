/*
 * Runnable that quietly closes a stream and then calls its loader's onFinished.
 */
import java.io.InputStream;

public final class StreamCloser implements Runnable {
  private InputStream stream;
  private final StreamLoader owner;

  public StreamCloser(StreamLoader owner, InputStream stream) {
    this.owner = owner;
    this.stream = null;
    this.stream = stream;
  }

  public final void run() {
    StreamLoader.closeQuietly(stream);
    // This is reached even when close fails, because closeQuietly swallows IOException.
    owner.onFinished();
  }
}
