/**
 * Reads a settings record from the file at the given path in a fixed order: a skipped string, then
 * the name, then count, x, y and width as ints, with height and flags read through readColor.
 */
public final class ParsedSettings extends ConfigElement
{
        public String name;
        public int count;
        public int x, y, width, height;
        public int flags;

        public ParsedSettings(String fpath) throws Exception {
                super(fpath);
                this.readString();      // skipped
                this.name = this.readString();
                this.count = this.readInt();
                this.x = this.readInt();
                this.y = this.readInt();
                this.width = this.readInt();
                this.height = this.readColor();
                this.flags = this.readColor();
        }
}
