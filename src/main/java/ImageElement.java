/*
 * Non-interactive widget that places a cached image. onEvent sets the hit area from the text
 * position, and paint draws at that rectangle's top-left corner.
 */
import javax.microedition.lcdui.Graphics;

public final class ImageElement extends Widget {
	public CachedImage legend = null;
	public boolean centered = false;
	public boolean scrolling = false;

	public ImageElement(CachedImage paramCachedImage) {
		super(-3);
		enabled = false;
		legend = paramCachedImage;
	}

	public final void onEvent(TextPosition paramTextPosition) {
		if (legend != null) {
			int i = legend.getWidth2();
			int j = legend.getHeight2();
			// Centering example: left 0, width 100, image width 40 gives x 30. Without centering
			// the current x is used.
			int k = centered ? paramTextPosition.left + (paramTextPosition.width - i) / 2 : paramTextPosition.x;
			hitArea = new Rect(k, paramTextPosition.y, i, j);
			if (scrolling) {
				paramTextPosition.advance(j);
			}
		} else {
			hitArea = new Rect(paramTextPosition.x, paramTextPosition.y, 0, 0);
		}
	}

	public final void paint(Graphics paramGraphics) {
		drawImage(paramGraphics, 0);
	}

	private void drawImage(Graphics paramGraphics, int paramInt) {
		if (legend != null) {
			paramGraphics.drawImage(legend.getImage(), paramInt + ((Rect)hitArea).left, ((Rect)hitArea).top, 20);
		}
	}
}
