/**
 * Drawing target that receives its region and selection flag, then an artwork item and a track
 * source.
 */
public interface Surface {

	public abstract void setRegion(int x, int y, int width, int height, boolean selected);
	public abstract void setItem(Artwork item);
	public abstract void setSource(Track s);

}
