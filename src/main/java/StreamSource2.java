/*
 * Abstract base for a named stream source that holds a property table, three integer counters and
 * required and cached flags. Subclasses supply the name, opening a normal or raw stream, reading
 * from a stream and load status.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class StreamSource2 {

  public Hashtable properties;
  public String name;
  public int count;
  public int index;
  public int limit;

  public boolean required;
  public boolean cached;

  public StreamSource2(Hashtable properties, String name,
                       int count, int index, int limit, boolean required, boolean cached) {

    this.properties = properties;
    this.name = name;
    this.count = count;
    this.index = index;
    this.limit = limit;
    this.required = required;
    this.cached = cached;
  }

  /**
   * Final, so every subclass re-points an instance the same way; name, count and the flags keep
   * their constructed values.
   */
  public final void setParams(Hashtable properties, int index, int limit) {
    this.properties = properties;
    this.index = index;
    this.limit = limit;
  }

  public abstract String getName();

  public abstract InputStream openStream();

  public abstract void readFrom(InputStream in);

  public abstract boolean isLoaded();

  public abstract InputStream openRawStream() throws IOException;

}
