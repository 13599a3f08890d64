/**
 * Reads an int, two strings and an int through the BinaryReader, then skips a boolean, and maps
 * the alignment text to a code.
 */
public final class AlignedField extends BinaryReader {
  public int position = readInt();
  public String alignment = readString();
  public String label = readString();
  public int span = readInt();

  public AlignedField(String name) throws Exception {
    super(name);
    readBoolean();
  }

  public final int alignmentCode() {
    if (alignment.equals("center")) {
      return 1;
    }
    if (alignment.equals("right")) {
      return 8;
    }
    return 4;
  }
}
