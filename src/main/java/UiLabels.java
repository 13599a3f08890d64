/**
 * Fills label texts and an offset pair from readString and readInt calls, which run after the base
 * constructor in field declaration order, so reordering fields reorders the reads.
 */
public final class UiLabels extends ConfigElement {
	public String titleText = readString();

	public int offsetX = readInt();
	public int offsetY = readInt();

	public String artistText = readString();

	public String albumText = readString();

	public String genreText = readString();

	public String playText = readString();

	public String trackText = readString();

	public UiLabels(String osName) throws Exception {
		super(osName);
	}
}
