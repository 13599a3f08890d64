/*
 * Holds one aligned-text element read from the config at path and converts its alignment word into
 * lcdui Graphics anchor flags for drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class AlignedText extends ConfigElement {
	public int indent;
	public String align;
	public String text;
	public int lineSpacing;

	public AlignedText(String path) throws Exception {
		super(path);
		indent = readInt();
		align = readString();
		text = readString();
		lineSpacing = readColor();
		readBoolean();
	}

	public final int getAlignFlags() {
		// Any align value other than "center" or "right", such as "left", falls back to LEFT; a
		// null align throws.
		int alignFlags = Graphics.LEFT;
		if(align.equals("center")) {
			alignFlags = Graphics.HCENTER;
		} else if(align.equals("right")) {
			alignFlags = Graphics.RIGHT;
		}

		return alignFlags;
	}
}
