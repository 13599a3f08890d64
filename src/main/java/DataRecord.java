/**
 * Reads a key string, two ints and six strings from the named BinaryReader, in field declaration
 * order, after super returns.
 */
public final class DataRecord extends BinaryReader {
  public String key = readString();
  public int offset = readInt();
  public int length = readInt();
  public String description = readString();
  public String unit = readString();
  public String format = readString();
  public String hint = readString();
  public String suffix = readString();

  public DataRecord(String name) throws Exception {
    super(name);
  }
}
