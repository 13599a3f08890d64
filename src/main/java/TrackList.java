/*
 * Parses a config record in this order: two integers, a title, a count, one more integer, and then
 * every remaining token as an item string.
 */
import java.util.Vector;

public final class TrackList extends ConfigElement {
    public int firstValue;
    public int secondValue;
    public int thirdValue;
    public int count;
    public String[] items;
    public String title;

    public TrackList(String data) throws Exception {
    	super(data);
        firstValue = readInt();
        secondValue = readInt();
        title = readString();
        count = readInt();
        thirdValue = readInt();

        java.util.Vector temp = new java.util.Vector();
        // The number of items comes from the tokens left, not from count.
        while (super.hasMoreTokens()) {
            String item = readString();
            temp.addElement(item);
        }
        
        items = new String[temp.size()];
        temp.copyInto(items);
    }

} // TrackList
