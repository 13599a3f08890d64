/*
 * List item that draws a filled, outlined box and a left-aligned slice of a style image whose
 * width follows the progress; a style color of -1 skips the fill or the outline.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar extends ListItem {

	private int progressWidth = 0;
	private Image image = null;
	private ChunkHeaderReader style = null;
	
	public void paint(Graphics g) {
		// Nothing is drawn unless the item is expandable.
		if (g == null || !expandable) {
			return;
		}

		Bounds r = bounds;
		if (style.flagsA != -1) {
			g.setColor(style.flagsA);
			g.fillRect(r.x, r.y, r.width, r.height);
		}
		if (style.flagsB != -1) {
			g.setColor(style.flagsB);
			g.drawRect(r.x, r.y, r.width, r.height);
		}

		if (image != null && progressWidth > 0) {
			int w = Math.min(progressWidth, image.getWidth());
			g.drawRegion(image, 0, 0, w, image.getHeight(), 0, r.x, r.y, Graphics.LEFT | Graphics.TOP);
		}
	}

	public void handleEvent(ScrollState s) {
		// Places the bar at the scroll origin plus the style offsets, then advances the scroll by
		// depth plus both level gaps.
		bounds = new Bounds(s.originX + style.version, s.scrollY + style.levelA, style.height, style.depth);
		s.scrollBy(style.depth + style.levelA + style.levelB);
	}

	public ProgressBar(ChunkHeaderReader pb) {
		super(-3);
		selectable = false;
		style = pb;
		bounds = new Bounds(pb.version, pb.width, pb.height, pb.depth);
		if (style.name != null && style.name.length() > 0) {
			image = ImageCache.getImage(style.name);
		}
	}

	/**
	 * A value above max raises max, so the bar never passes full. The width is bounds.width *
	 * value / max + 1, computed in long to avoid overflow; for example, 100 * 1 / 3 + 1 gives 34.
	 * A max of 0 gives 1, and paint clips to the image width.
	 */
	public void setProgress(int value, int max) {
		if (value > max)
			max = value;
		if (max != 0) {
			long aw = (long) bounds.width * value;
			progressWidth = ((int) (aw / max)) + 1;
		} else {
			progressWidth = 1;
		}
	}

}
