/**
 * Parses a track header from a binary reader in a fixed field order. After two discarded strings
 * it reads the name, format, label and a run of integers, then a MIME type. Two optional fields
 * follow, each preceded by a boolean flag. When a flag is false, the field defaults to the MIME
 * type or the size.
 */
public final class TrackHeader extends BinaryReader {

  public String name;
  public int format;
  public String label;
  public int flags;

    public int length;
    public int size;
    public int startOffset;
    public int endOffset;
    public int chunkCount;
    public int blockCount;
    public int offsetBase;
    public int offsetLimit;

    public String mimeType, altMimeType;
    public int payloadSize;

 
  public TrackHeader(String n) throws Exception {
    super(n);


    // two leading strings are skipped
    readString();
    readString();
    name = readString();
    format = readInt();
    label = readString();
    flags = readInt();
    length = readInt();
    size = readInt();
    startOffset = readInt();
    endOffset = readInt();
    chunkCount = readInt();
    blockCount = readInt();
    offsetBase = readInt();
    offsetLimit = readInt();
    mimeType = readString();
    
    if(readBoolean()) altMimeType = readString();
    else altMimeType = mimeType;
    
    if(readBoolean()) payloadSize = readInt();
    else payloadSize = size;



  }

}
