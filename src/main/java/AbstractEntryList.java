/**
 * Holds a labelled, fixed-size array of menu entries, with static helpers that split links at
 * their first "http:" and a factory for building lists from raw strings. create tries
 * GenericListDocument and then GenericLinkDocument on the string array. If neither recognises it,
 * it logs each string and builds an error list from them. Any exception is logged and its text
 * goes back through create as a one-string input.
 */
public abstract class AbstractEntryList {
    public MenuItemData[] entries;
    public String label;

    public AbstractEntryList(final int line) {
        label = null;
        entries = null;
        entries = new MenuItemData[line];
    }

    public final void setEntry(final int i, final String tagName, final String s, final String link) {
        entries[i] = new MenuItemData(tagName, s, link);
    }

    public static String getPrefix(final String value) {
        final int at = value.indexOf("http:");
        if (at > 0) {
            return value.substring(0, at);
        }
        return null;
    }

    public static String stripPrefix(final String link) {
        if (link.startsWith("wapbrowser@") || link.startsWith("sdcXHTMLbrowser@")) {
            return link;
        }
        final int at = link.indexOf("http:");
        if (at > 0) {
            return link.substring(at, link.length());
        }
        return link;
    }

    public abstract String getLabel();

    /**
     * Needs at least one entry: with an empty array the new length is -1 and the allocation
     * throws.
     */
    public final void removeFirst() {
        final MenuItemData[] array = new MenuItemData[entries.length - 1];
        for (int i = 0; i < array.length; ++i) {
            array[i] = entries[i + 1];
        }
        entries = array;
    }

    public static AbstractEntryList create(final String[] array) {
        try {
            AbstractEntryList abstractEntryList = null;
            if (GenericListDocument.isGenericListUrl(array)) {
                abstractEntryList = new GenericListDocument(array);
            } else if (GenericLinkDocument.isGenericLinkUrl(array)) {
                abstractEntryList = new GenericLinkDocument(array);
            }
            if (abstractEntryList == null) {
                for (int i = 0; i < array.length; ++i) {
                    AppBase.logError(5433, array[i]);
                }
                // Error list layout is "dummy", "Error", then each input string paired with an
                // empty string, so ["a"] fills four slots.
                final String[] array2 = new String[2 + 2 * array.length];
                int n = 0 + 1;
                array2[0] = "dummy";
                array2[n++] = "Error";
                for (int k = 0; k < array.length; ++k) {
                    array2[n++] = array[k];
                    array2[n++] = "";
                }
                abstractEntryList = new GenericListDocument(array2);
            }
            return abstractEntryList;
        } catch (Exception ex) {
            AppBase.logError(5434, ex);
            return create(new String[] { ex.toString() });
        }
    }
}
