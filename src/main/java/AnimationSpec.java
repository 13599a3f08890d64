/*
 * Reads an animation spec in a fixed order: startX and offsetY in field initializers, which run
 * after super(url), then a discarded string, the delay before the step, then every remaining
 * string as a frame name.
 */
import java.util.Vector;

public final class AnimationSpec extends BinaryReader {
	
	public int startX = this.readInt();
	public int offsetY = this.readInt();
	public int step;
	public int delay;
	public String frameNames[];



	public AnimationSpec(String url) throws Exception {
		
		super(url);
		readString();
		delay = readInt();
		step = readInt();
		Vector strings = new Vector();
		while (super.hasMore()) {
			
			strings.addElement(readString());
		}
		frameNames = new String[strings.size()];
		strings.copyInto(frameNames);
	}

}
