/**
 * Reads a fixed sequence of strings and ints from the file at path and stores them in public
 * fields. The fields are read in the order the file lays them out, so every read must stay in that
 * order. After the stored values, six more strings are read and thrown away. Any read failure
 * propagates out of the constructor as an exception.
 */
public final class StreamHeader extends BinaryReader {
    public StreamHeader(String path) throws Exception
    {
        super(path);

        // Each read moves the reader forward, so moving or removing one of these assignments would
        // shift every field read after it.
        this.title = this.readString();
        this.author = this.readString();
        this.version = this.readInt();
        this.flags = this.readInt();
        this.copyright = this.readString();
        this.size = this.readInt();
        this.offset = this.readInt();
        this.comment = this.readString();
        this.count = this.readInt();
        this.index = this.readInt();
        this.label = this.readString();
        this.length = this.readInt();
        this.limit = this.readInt();
        this.tag = this.readString();
        this.step = this.readInt();
        this.mode = this.readInt();
        this.key = this.readString();
        this.type = this.readInt();
        this.status = this.readInt();
        this.note = this.readString();
        this.rank = this.readInt();
        this.level = this.readInt();
        this.summary = this.readString();

        // Skip the trailing strings.
        this.readString();
        this.readString();
        this.readString();
        this.readString();
        this.readString();
        this.readString();
    }

    // Stream header fields.
    public String title;
    public String author;
    public int version;
    public int flags;
    public String copyright;
    public int size;
    public int offset;
    public String comment;
    public int count;
    public int index;
    public String label;
    public int length;
    public int limit;
    public String tag;
    public int step;
    public int mode;
    public String key;
    public int type;
    public int status;
    public String note;
    public int rank;
    public int level;
    public String summary;
}
