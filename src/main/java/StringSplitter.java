/**
 * The StringSplitter is used for splitting strings, since this
 * functionality is missing from J2ME.
 */
public final class StringSplitter
{
    private int pos;
    private String text;
    private int length;
    private char delimiter;

    /**
     * Constructor.
     * @param str string to split
     * @param sep separator character
     */
    public StringSplitter(String str, char sep )
    {
        // str must not be null.
        reset( str, sep );
    }

    public final void reset(String str, char sep)
    {
        this.length = str.length();
        this.text = str;
        this.delimiter = sep;
        this.pos = 0;
    }

    public final boolean hasMore()
    {
        return ( pos < length );
    }

    public final String nextToken() throws Exception
    {
        String result;
        // Adjacent separators yield empty tokens, but a trailing separator ends splitting: "a,b,"
        // gives "a" and "b" only.
        int i = text.indexOf(delimiter, pos);
        if ( i != -1 )
        {
            result = text.substring( pos, i);
            pos = i + 1;
        }
        else
        {
            result = text.substring( pos, text.length() );
            pos = length;
        }
        return result;
    }

    public final String rest() throws Exception
    {
        // Returns the unsplit remainder and ends the splitting.
        String result = text.substring( pos, length );
        pos = length;
        return result;
    }
}
