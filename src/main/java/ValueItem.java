/**
 * Playlist variant that does not expose any tracks.
 */
public class ValueItem extends Playlist
{
    /**
     * Read through getText; any object works because string concatenation turns it into text, and
     * null becomes "null".
     */
    private Object value = "";
    private boolean localized; // value is a key looked up with AppBase.getString
    public int position = -1;

    public Track child = null;

    /**
     * Starts at the current Playlist sort order and follows later applyMode calls.
     */
    public int style = Playlist.getSortOrder();

    public ValueItem(Object setvalue, boolean localizedvalue, int setposition)
    {
        value = setvalue;
        localized = localizedvalue;
        position = setposition;
        // An empty track array gives callers no tracks to iterate.
        tracks = new Track[0];
    }

    public final String getText()
    {
        String result = value + "";
        if (localized) return AppBase.getString(result);
        return result;
    }

    public final void setValue(String value, boolean localized)
    {
        this.value = value;
        this.localized = localized;
    }

    public boolean isExpandable()
    {
        return (false);
    }

    public boolean isFocusable()
    {
        return (true);
    }

    public static String stripBracketSuffix(String value)
    {
        if (value.length() > 0) {
            int itemStartIndex;
            // Cuts from the first " [" only when the text ends with "]", e.g. "Song [live]"
            // becomes "Song", while "Song [live] mix" is unchanged.
            if ((itemStartIndex = value.indexOf(" [")) != -1
                    && value.charAt(value.length() - 1) == ']') {
                value = value.substring(0, itemStartIndex);
            }
        }
        return (value);
    }

    /**
     * Always reports zero, whatever the inset and width.
     */
    public int measure(int leftInset, int maxWidth)
    {
        return (0);
    }

    public void activate()
        throws Exception
    {
    }

    /**
     * Stores the mode and passes it on to the playlist.
     */
    public final void applyMode(int mode)
    {
        style = mode;
        super.applySortOrder(mode);
    }
}
