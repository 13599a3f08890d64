/**
 * Fills the screen with one text row per entry, after resetting it and showing the header. When
 * every entry carries an index other than -1, it also adds a parallel column of labels such as
 * "3:". getSeparator and formatLabel are hooks that subclasses can override to change the
 * separator and the row text.
 */
public class GroupedListField extends ItemScreen {
    public MenuItemData[] entries = null;

    public final void populate(TrackHeader background, MenuItemData[] items, String header, ResultHandler handler) {
        super.initialize(background, handler);
        super.showBanner(header);
        super.reset();
        entries = items;

        for (int i = 0; i < items.length; i++) {
            String label = formatLabel(items[i].text);
            ListItem item = new TextLabel2(background, label, i);
            // A row whose formatted label is empty is still added but cannot be selected.
            item.selectable = label.length() > 0;
            super.addItem(item);
        }

        int valueCount = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i].index != -1) {
                valueCount++;
            }
        }

        // An empty items array also passes this test, so setExtraItems then receives an empty
        // array.
        if (valueCount == items.length) {
            TextLabel[] labels = new TextLabel[items.length];
            String separator = getSeparator();

            for (int i = 0; i < items.length; i++) {
                labels[i] = new TextLabel(background, new StringBuffer().append(items[i].index).append(separator).toString(), i);
            }

            setExtraItems(labels);
        }
    }

    public String getSeparator() {
        return ":";
    }

    public String formatLabel(String label) {
        return label;
    }
}
