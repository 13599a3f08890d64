/*
 * Keeps a fixed-size array of ListItems for a menu. Helpers split a string at its first "http:",
 * and a normalization pass parses number prefixes and splits separator titles in place.
 */
import java.util.Vector;

public abstract class MenuModel {
    public ListItem[] items = null;
    public String title = null;
    private static boolean enabled = true;
    public boolean dirty = false;

    public MenuModel(int size) {
        items = new ListItem[size];
    }

    public final void setItemText(int idx, String txt) {
        setItem(idx, txt, null, null);
    }

    public final void setItem(int idx, String txt, String tag, String prefix) {
        items[idx] = new ListItem(txt, tag, prefix);
    }

    public static String extractPrefix(String s) {
        int n;
        if ((n = s.indexOf("http:")) > 0) {
            return s.substring(0, n);
        }
        return null;
    }

    public static String stripPrefix(String s) {
        // Strings starting with "wapbrowser@" are returned whole, even if they contain "http:".
        if (s.startsWith("wapbrowser@")) {
            return s;
        }

        int n;
        if ((n = s.indexOf("http:")) > 0) {
            s = s.substring(n, s.length());
        }

        return s;
    }

    public boolean isSelectable() {
        return true;
    }

    public final void moveToFront(int n) {
        if (items.length == 0 || !enabled) {
            return;
        }
        dirty = true;

        boolean numeric = true;
        // Item 0 is left out of this check, so a first entry without a number prefix does not stop
        // the others from being parsed.
        for (int i = 1; i < items.length; i++) {
            if (!items[i].hasNumberPrefix()) {
                numeric = false;
                break;
            }
        }

        if (numeric) {
            if (items[0].hasNumberPrefix()) {
                items[0].parseNumberPrefix();
            }
            for (int i = 1; i < items.length; i++) {
                items[i].parseNumberPrefix();
            }
        }

        boolean allSepLabels = true;

        if (items.length == 1 && items[0].hasSeparator()) {
            items[0].splitTitle();
            return;
        }

        // The last item is never checked, and an n of length - 1 or more leaves allSepLabels true.
        for (int idx = n; idx < items.length - 1; idx++) {
            if (!items[idx].hasSeparator()) {
                allSepLabels = false;
                break;
            }
        }

        if (allSepLabels) {
            Vector v = new Vector();
            // Order and length stay the same: the first n items are kept as they are, and later
            // ones are split where they have a separator.
            for (int i = 0; i < n; i++) {
                v.addElement(items[i]);
            }

            for (int i = n; i < items.length; i++) {
                if (items[i].hasSeparator()) {
                    items[i].splitTitle();
                }
                v.addElement(items[i]);
            }

            v.copyInto(items);
        }
    }

    public final void removeFirst() {
        // Needs at least one item; with an empty array the new length is -1 and the allocation
        // throws.
        final ListItem[] clone = new ListItem[items.length - 1];
        for (int i = 0; i < clone.length; ++i) {
            clone[i] = items[i + 1];
        }

        items = clone;
    }

    public abstract String getSummary();
}
