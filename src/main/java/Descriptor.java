import java.util.Hashtable;

public final class Descriptor extends TitledOption {
    // The channel feed url.
    public String url;

    // A collection of http headers.
    public Hashtable headers;

    public Descriptor(String text, boolean shortMode, String label2) {
        super(text, shortMode, label2);
    }
}
