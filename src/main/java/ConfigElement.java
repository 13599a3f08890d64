/**
 * Parses one comma-separated configuration line into a typed element. create picks the subclass
 * from the line's leading keyword, and the string constructor splits the line and consumes that
 * keyword token. The read methods then take the remaining tokens in order, so callers must read
 * the fields in the order the line lists them.
 */
public class ConfigElement
{
    private StringSplitter tokenizer = null;


    public ConfigElement (String str) throws Exception {
        tokenizer = new StringSplitter (str, ',');
        // Discards the keyword token, so the first read call returns the first real field.
        readString();
    }

    public ConfigElement() { }

    public static ConfigElement create (String str) 
    {
        try {
            if (str.startsWith ("wheelPage")) return new FileHeader (str);
            else if (str.startsWith ("text")) return new AlignedText (str);
            else if (str.startsWith ("mediaTime")) return new Record (str);
            else if (str.startsWith ("string")) return new TitledDocument (str);
            else if (str.startsWith ("color")) return new TemplateLoader (str);
            else if (str.startsWith ("ticker")) return new ParsedHeader (str);
            else if (str.startsWith ("scrollbar")) return new SettingsRecord (str);
            else if (str.startsWith ("animation")) return new TrackList (str);
            else if (str.startsWith ("pushButton")) return new SaveHeader (str);
            else if (str.startsWith ("page")) return new ProductDescriptor (str);
            else if (str.startsWith ("slider")) return new ProgressBarData (str);
            else if (str.startsWith ("progressBar")) return new ParsedSettings (str);
            else if (str.startsWith ("graphical_title")) return new UiLabels (str);
            else throw new IllegalArgumentException ("unknown config \"" + str + "\"");
        } catch (Exception e) {
            // Any unknown keyword or parse failure in a constructor is logged, and create returns
            // null.
            Application.logError (1203, e, str);
        }
        return null;
    } // end create

    public final int readInt() throws Exception {
        return Integer.parseInt (tokenizer.nextToken().trim());
    }
    public final boolean readBoolean() throws Exception {
        // Any token other than exactly "true" gives false.
        return (tokenizer.nextToken().trim().equals ("true"));
    }

    public final String readString() throws Exception {
        return tokenizer.nextToken().trim();
    }

    public final int readColor() throws Exception  {
        int red = readInt();
        int green = readInt();
        int blue = readInt();
        // Three -1 components mean "no color" and are returned as -1 rather than packed.
        if (red == -1 && green == -1 && blue == -1) {
            return -1;
        }
        // Each component is masked to 8 bits, so 255,128,0 packs to 0xFF8000 and 256 becomes 0.
        return ((red & 0xFF) << 16) + ((green & 0xFF) << 8) + (blue & 0xFF);
    } // end readColor

    public final boolean hasMoreTokens()
    {
        return tokenizer.hasMore();
    }
}
