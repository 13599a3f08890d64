/**
 * Parses a config element's tokens into rows, columns and two colors, read in that order.
 */
public final class SettingsRecord extends ConfigElement {
    public int rows;
    public int columns;
    public int colorOne;
    public int colorTwo;
    public int padding;
    public boolean visible;

    public SettingsRecord(String text) throws Exception {
        super(text);

        rows = 4;
        columns = 1;
        colorOne = 16777215;
        colorTwo = 16777215;
        padding = 20;
        visible = true;

        rows = readInt();
        columns = readInt();
        colorOne = readColor();
        colorTwo = readColor();

        // Any token left after those four values marks the record hidden.
        if (hasMoreTokens()) {
            visible = false;
        }
    }
}
