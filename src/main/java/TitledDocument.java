// a config element holding a title string
public final class TitledDocument extends ConfigElement
{
        public String title = null;

        public TitledDocument(String fpath) throws Exception {
                super(fpath);
                // The title is the first string of the element; nothing else is read.
                title = this.readString();
        }
}
