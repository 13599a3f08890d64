/*
 * Reads a binary spec in a fixed order: version and revision in field initializers, which run
 * after super(url), then a discarded string, rows before columns, then every remaining string as
 * items.
 */
import java.util.Vector;

public final class AnimationSpec extends BinaryReader {
	
	public int version = this.readInt();
	public int revision = this.readInt();
	public int columnCount;
	public int rowCount;
	public String items[];



	public AnimationSpec(String url) throws Exception {
		
		super(url);
		readString();
		rowCount = readInt();
		columnCount = readInt();
		Vector strings = new Vector();
		while (super.hasMore()) {
			
			strings.addElement(readString());
		}
		items = new String[strings.size()];
		strings.copyInto(items);
	}

}
