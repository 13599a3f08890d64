import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A simple progress bar widget.
 */
public final class ProgressBar2 extends Widget {

	private int progress = 0;
	private Image icon = null;

	private ParsedSettings style = null;

	/**
	 * Handles paint events.
	 */
	public final void paint(Graphics g) {
		if (!PlatformInfo.isSpecialPlatform()) {
			if (g != null && active) {
				Rect hitArea = this.hitArea;

				// Background
				if (style.height != -1) {
					g.setColor(style.height);
					g.fillRect(hitArea.left, hitArea.top, hitArea.width,
							hitArea.height);
				}

				// Border
				if (style.flags != -1) {
					g.setColor(style.flags);
					g.drawRect(hitArea.left, hitArea.top, hitArea.width,
							hitArea.height);
				}

				// Foreground
				if (icon != null && progress > 0) {
					// Check upper bounds.
					int progressWidth = Math.min(progress, icon.getWidth());

					g.drawRegion(icon, 0, 0, progressWidth, icon.getHeight(),
							Sprite.TRANS_NONE, hitArea.left, hitArea.top,
							Graphics.LEFT | Graphics.TOP);
				}
			}
		} else {

			Rect hitArea = this.hitArea;

			if (icon != null) {
				g.drawImage(icon, hitArea.left, hitArea.top, Graphics.LEFT
						| Graphics.TOP);
			}

			// Background
			g.setColor(style.height);
			g.fillRect(hitArea.left, hitArea.top, progress, hitArea.height);

		}
	}

	/**
	 * Places this widget at the given parse position and advances it.
	 * 
	 * @param pos
	 *            the current parse position
	 */
	public final void onEvent(TextPosition pos) {
		hitArea = new Rect(pos.offsetX + style.count, pos.offsetY + 4,
				style.y, style.width);

		pos.advance(style.width + 8);
	}

	/**
	 * Creates a new progress bar.
	 * 
	 * @param style
	 *            the progress bar settings
	 */
	public ProgressBar2(ParsedSettings style) {
		super(-3);

		enabled = false;

		this.style = style;
		hitArea = new Rect(style.count, style.x, style.y, style.width);

		if (style.name != null && style.name.length() > 0) {
			icon = ImageCache.loadImage(style.name);
		}
	}

	/**
	 * Updates the progress bar display with new values.
	 * 
	 * @param currentProgress
	 *            the current progress value
	 * @param finalProgress
	 *            the progress final value
	 */
	public final void setProgress(int currentProgress, int finalProgress) {
		if (currentProgress > finalProgress)
			finalProgress = currentProgress;

		progress = ((finalProgress != 0) ? (int) (((long) hitArea.width
				* (long) currentProgress / (long) finalProgress) + 1) : 1);
	}
}
