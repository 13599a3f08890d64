/**
 * Field initializers read three ints, then two strings, in order, right after super(name) returns.
 */
public final class StreamRecord extends BinaryReader {
   public int major = readInt();
   public int minor = readInt();
   public int count = readInt();
   public String label = readString();
   public String description = readString();

   public StreamRecord(String name) throws Exception {
      super(name);
   }
}
