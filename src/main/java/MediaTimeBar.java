import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A widget for displaying playback position and various
 * media counters. Supports alignment and optional icons.
 * Icons are drawn before the text.
 */
public final class MediaTimeBar extends Widget {

	/** Style sheet element from markup. */
	private Record textStyle = null;

	/** Drawing font. */
	private Font font = null;

	/** Dynamic text displaying elapsed playback. */
	private String prefix = "", suffix = null;

	/** Controls whether and where the suffix is shown. */
	private boolean suffixAllowed = true, suffixFirst = true;

	/** Optional icons. */
	private Image[] icons = null;

	/** Padding between the image and the text. */
	private int iconGap = 5;

	/** Horizontal text anchor. */
	private int alignment = Graphics.LEFT;

	/**
	 * Sets the counter text from the playback offset and duration.
	 * @param duration total time
	 * @param offset from beginning
	 */
	public final void setCounterText(int duration, int offset) {
		// Display playback time in label.
		if (duration < 0) {
			prefix = "";
		} else if (duration == 0 && offset == 0) {
			prefix = "";
		} else if (duration == 0) {
			prefix = Platform2.formatTime(offset);
		} else {
			prefix = new StringBuffer(Platform2.formatTime(offset))
					.append(" / ").append(Platform2.formatTime(duration))
					.toString();
		}
	}

	/**
	 * Creates a time element from a style sheet record.
	 * @param rec style sheet record
	 * @param iconNumber number of image slots
	 * @param canSuffix totally disables the suffix feature
	 */
	public MediaTimeBar(ConfigElement rec, int iconNumber,
			boolean canSuffix) {
		this.textStyle = (Record) rec;
		font = (Font) Platform2.getInstance().getResource(textStyle.label);
		suffixAllowed = canSuffix;
		// Set alignment according to style sheet.
		alignment = textStyle.alias.equals("left") ? Graphics.LEFT
				: textStyle.alias.equals("right") ? Graphics.RIGHT
						: Graphics.HCENTER;
		// Set drawing area.
		hitArea = new Rect(textStyle.count, textStyle.limit, 0, font.getHeight());
		// Allocate memory for images.
		icons = new Image[iconNumber];
	}

	/**
	 * Sets the icon at the given slot.
	 * @param i icon image to be used
	 * @param index pointer
	 */
	public final void setIcon(Image i, int index) {
		icons[index] = i;
	}

	/**
	 * Gets icon by index.
	 * @param index image pointer
	 * @return null or image data
	 */
	public final Image getIcon(int index) {
		return icons[index];
	}

	/**
	 * Determines row height.
	 */
	public final int computeHeight() {
		int h = font.getHeight();
		for (int i = 0; i < icons.length; i++) {
			if (icons[i] != null) {
				h = Math.max(h, icons[i].getHeight());
			}
		}
		return h;
	}

	public final void paint(Graphics g) {
		// Report playback time.
		String text = prefix;
		if (suffix != null) {
			if (suffixFirst) {
				StringBuffer sb = new StringBuffer(text);
				sb.append(" ");
				sb.append(suffix);
				text = sb.toString();
			} else {
				text = suffix;
			}
		}
		int textX = hitArea.left;
		int textY = hitArea.top;
		// Draw icons.
		if (icons.length > 0 && text.length() != 0) {
			// Try to align with text.
			int fontH = font.getHeight();
			int maxIconH = 0;
			for (int i = 0; i < icons.length; i++) {
				if (icons[i] == null)
					continue;
				int iconH;
				if ((iconH = icons[i].getHeight()) > maxIconH) {
					maxIconH = iconH;
				}
				int iconY = textY;
				if (fontH > iconH) {
					iconY += (fontH - iconH) / 2;
				}
				// Draw image before text.
				g.drawImage(icons[i], textX, iconY, Graphics.TOP
						| Graphics.LEFT);
				textX += icons[i].getWidth() + iconGap;
			}
			// Center text against taller icons.
			if (fontH < maxIconH) {
				textY += (maxIconH - fontH) / 2;
			}
		}
		// Draw text.
		if (text.length() != 0) {
			g.setFont(font);
			g.setColor(textStyle.flags);
			int x;
			switch (alignment) {
			case Graphics.LEFT:
				x = textX;
				break;
			case Graphics.HCENTER:
				int w = hitArea.left + hitArea.width - textX;
				x = textX + w / 2;
				break;
			case Graphics.RIGHT:
				x = hitArea.left + hitArea.width;
				break;
			default:
				x = textX;
				break;
			}
			textX = x;
			g.drawString(text, textX, textY, Graphics.TOP | alignment);
		}
	}

	/**
	 * Adds suffix to fixed prefix from updates.
	 * @param suffixContents second half of text
	 * @param after if not, the suffix replaces the prefix
	 */
	public final void setSuffix(String suffixContents, boolean after) {
		if (suffixAllowed) {
			suffixFirst = after;
			suffix = suffixContents;
		}
	}
}
