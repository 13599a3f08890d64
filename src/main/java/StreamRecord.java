public final class StreamRecord extends BinaryReader {
   public int major = readShort();
   public int minor = readShort();
   public int count = readInt();
   public String label = readString();
   public String description = readString();

   public StreamRecord(String name) throws Exception {
      super(name);
   }
}
