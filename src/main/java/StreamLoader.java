/*
 * Base for a loader that runs on its own thread: a subclass fills stream, statusCode, message and
 * contentLength, and pollers check hasStream and hasResult. finish runs once and hands any stream
 * to a StreamCloser thread, which closes it and then calls onFinished.
 */
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamLoader implements Runnable {
  public String name;
  public boolean finished;
  public InputStream stream;
  public long contentLength = -1;
  public String source;
  /**
   * getPendingStatus runs before subclass fields are set, so it must not depend on them.
   */
  public int statusCode = getPendingStatus();
  public String message = "OK";
  public boolean ready;
  public boolean closed;
  public String detail;
  public static String defaultLocale;
  public int errorCode = -1;
  public static String basePath;

  public abstract int getPendingStatus();

  public abstract void onFinished();

  public StreamLoader(String name, boolean ready) {
    this.name = name;
    this.ready = ready;
  }

  public static void setBasePath(String path) {
    basePath = path;
  }

  public abstract void run();

  public final int getContentLength() {
    // The int cast keeps the unknown value -1 as -1.
    return (int) contentLength;
  }

  public final void setStream(InputStream is) {
    if (is == null) return;
    stream = is;
  }

  public final boolean hasResult() {
    if (statusCode != getPendingStatus()) {
      return true;
    }
    return false;
  }

  public final boolean hasStream() {
    if (stream != null) {
      return true;
    }
    return false;
  }

  public boolean isReadable() {
    if (stream != null) {
      return true;
    }
    return false;
  }

  public final void finish() {
    if (finished) return;
    finished = true;
    if (isReadable()) {
      Thread cl = new Thread(new StreamCloser(this, stream));
      // The field is cleared before the closer starts, so hasStream is false at once; onFinished
      // runs only when a stream existed.
      stream = null;
      cl.start();
    }
  }

  public static void closeQuietly(InputStream is) {
    if (is == null) return;
    try {
      is.close();
    } catch (IOException e) {}
  }

  public final void setErrorCode(int errorCode, int wantedError) {
    this.errorCode = errorCode;
  }
}
