/**
 * Holds two values next to the flag kept by Flag; either value may be null.
 */
public class PairedItem extends Flag {
    public Item first;
    public Item second;

    public PairedItem(boolean flag, Item n1, Item n2) {
        super(flag);
        first = n1;
        second = n2;
    }
}
