/** Configuration data of a progress bar: its bounds, its border and fill
	colors and an optional fill image. */
public final class ProgressBarData extends ConfigElement {
	public int left, top, width, height;
	public int borderColor, fillColor;
	public String imagePath;
	
	public ProgressBarData (String data) throws Exception {
		super (data);
		left = readInt ();
		top = readInt ();
		width = readInt ();
		height = readInt ();
		borderColor = readColor ();
		fillColor = readColor ();
		imagePath = (hasMoreTokens ()) ? readString () : null;
	}
}
