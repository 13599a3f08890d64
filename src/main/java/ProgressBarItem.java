/*
 * A non-selectable row that draws a horizontal progress bar. Its geometry and colours come from
 * the CachedMetadata the reader is cast to, and an optional cached image is drawn clipped to the
 * filled width. setProgress stores the values, paint draws them, and setPosition moves the bar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ProgressBarItem extends ListItem {
	public int total;
	public int progress;
	public int bufferProgress;
	public Image image;
	public CachedMetadata metadata;

	public ProgressBarItem(BinaryReader reader) {
		this.metadata = (CachedMetadata) reader;
		selectable = false;

		if ((metadata.path != null) && (metadata.path.length() > 0) && !metadata.path.equals("null")) {
			image = ImageCache.getImage(metadata.path);
		}

		bounds = new Bounds(metadata.width, metadata.flags, metadata.count, metadata.offset);
	}
	public final void setProgress(int _total, int _progress) {
		total = _total;
		progress = _progress;
	}
	public final void paint(Graphics g) {
		if (g == null) {
			return;
		} else if ((total == 0) && (progress == 0)) {
			return;
		}

		// Nonzero progress with zero total falls back to a total of 240.
		if (total == 0) {
			total = 240;
		}

		// Total is raised to progress so the fill never runs past the bar, except when total is
		// -100.
		if ((total < progress) && (total != -100)) {
			total = progress;
		}

		int x = bounds.x;
		int y = bounds.y;
		int maxWidth = bounds.width;
		int height = bounds.height;
		// Multiplying in long avoids int overflow. A 200 px bar at progress 60 of 240 fills 50 px.
		int width = (int) (((long) maxWidth * progress) / total);

		if (metadata.checksum != -1) {
			g.setColor(metadata.checksum);

			if (image != null) {
				g.fillRect(x, y, maxWidth, height);
			} else if (width > 0) {
				g.fillRect(x, y, width, height);
			}
		}

		if (metadata.size != -1) {
			g.setColor(metadata.size);
			g.drawRect(x, y, maxWidth, height);
		}

		// The part past the buffered width is filled in whichever colour was last set.
		if (bufferProgress != 0) {
			int bufferWidth = (int) (((long) maxWidth * bufferProgress) / total);
			g.fillRect(x + bufferWidth, y, maxWidth - bufferWidth, height);
		}

		if ((image != null) && (width > 0)) {
			width = Math.min(width, image.getWidth());
			g.drawRegion(image, 0, 0, width, image.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	/**
	 * The new bounds add the same metadata fields the constructor uses to the given x and y.
	 */
	public final void setPosition(int x, int y) {
		bounds = new Bounds(x + metadata.width, y + metadata.flags, metadata.count, metadata.offset);
	}
	public static boolean isFocusable() {
    return false;
  }
}
