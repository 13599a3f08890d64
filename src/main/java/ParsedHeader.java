/**
 * Opens the file at the given path and reads past a leading int, two colors and a string, keeping
 * none of the values.
 */
public final class ParsedHeader extends BinaryReader
{
        public ParsedHeader(String fpath) throws Exception {
                super(fpath);
                this.readInt();
                this.readColor();
                this.readColor();
                this.readString();
        }
}
