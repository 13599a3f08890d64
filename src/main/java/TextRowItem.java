/*
 * Draws one line of text, optionally preceded by a row of icons, using the font, color and
 * alignment taken from a StreamRecord. Callers set the text directly or through setCountText, and
 * may add a suffix or an override. paint picks the string, draws the icons left to right, then
 * places the text by the alignment.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRowItem extends ListItem {
    public StreamRecord spec;
    public Font font;
    public String text;
    public String suffix;
    private boolean suffixAllowed;
    public boolean suffixWithSpace;
    public String overrideText;
    public Image[] icons;
    public int iconGap;
    public int alignment;

    public TextRowItem(BinaryReader parser, int iconCount, boolean suffixAllowed) {
        text = "";
        // The constructor parameter overwrites this a few lines below, and that value decides
        // whether setSuffix has any effect.
        this.suffixAllowed = true;
        suffixWithSpace = true;
        iconGap = 5;
        alignment = 4;

        spec = (StreamRecord) parser;
        font = UiManager.getFont(spec.label);
        this.suffixAllowed = suffixAllowed;

        // These are the MIDP anchor values: "left" gives LEFT (4), "right" gives RIGHT (8), and
        // anything else gives HCENTER (1).
        if (spec.description.equals("left")) {
            alignment = 4;
        } else if (spec.description.equals("right")) {
            alignment = 8;
        } else {
            alignment = 1;
        }

        // Width starts at zero and height at one font line; getPreferredHeight can report more
        // when icons are taller.
        bounds = new Bounds(spec.major, spec.minor, 0, font.getHeight());
        icons = new Image[iconCount];
    }

    public final void setCountText(int duration, int position) {
        if (duration < 0) {
            text = "";
            return;
        }

        // For example, duration 0 with position 65 shows only the formatted position, while
        // duration 200 with position 65 shows both, separated by " / ".
        if (duration == 0 && position == 0) {
            text = "";
        } else if (duration == 0) {
            text = UiManager.formatTime(position);
        } else {
            text = new StringBuffer(UiManager.formatTime(position)).append(" / ").append(UiManager.formatTime(duration)).toString();
        }
    }

    public final void setIcon(Image icon, int index) {
        // index must be below the icon count given to the constructor; a null slot is skipped when
        // painting and takes no space.
        icons[index] = icon;
    }

    public final Image getIcon(int index) {
        return icons[index];
    }

    public final int getPreferredHeight() {
        int height = font.getHeight();

        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                height = Math.max(height, icons[i].getHeight());
            }
        }

        return height;
    }

    public final void paint(Graphics g) {
        String displayText = text;

        // An override replaces everything. Otherwise the suffix is appended after a space, or
        // replaces the text when suffixWithSpace is false.
        if (overrideText != null) {
            displayText = overrideText;
        } else if (suffix != null) {
            if (suffixWithSpace) {
                displayText = displayText + " " + suffix;
            } else {
                displayText = suffix;
            }
        }

        Bounds bounds = this.bounds;
        int x = bounds.x;
        int y = bounds.y;

        // Icons are drawn only when there is text to show.
        if (icons.length > 0 && displayText.length() != 0) {
            int textHeight = font.getHeight();
            int maxIconHeight = 0;

            for (int i = 0; i < icons.length; i++) {
                if (icons[i] != null) {
                    int iconHeight = icons[i].getHeight();
                    if (iconHeight > maxIconHeight) {
                        maxIconHeight = iconHeight;
                    }

                    int iconY = y;
                    // An icon shorter than the text is centred on the text line, so a text height
                    // of 12 and an icon height of 8 put the icon 2 pixels down.
                    if (textHeight > iconHeight) {
                        iconY = y + (textHeight - iconHeight) / 2;
                    }

                    g.drawImage(icons[i], x, iconY, Graphics.TOP | Graphics.LEFT);
                    x += icons[i].getWidth() + iconGap;
                }
            }

            // Taller icons push the text down instead, so an icon height of 20 and a text height
            // of 12 move the text down 4.
            if (textHeight < maxIconHeight) {
                y += (maxIconHeight - textHeight) / 2;
            }
        }

        if (displayText.length() != 0) {
            g.setFont(font);
            g.setColor(spec.count);

            int textStartX;
            switch (alignment) {
                case 1:
                    // Centre alignment uses the space left after the icons, so bounds x 0, width
                    // 100 and icons ending at x 30 give a centre anchor at 65.
                    int availableWidth = (bounds.x + bounds.width) - x;
                    textStartX = x + availableWidth / 2;
                    break;
                case 8:
                    // Right alignment anchors on the right edge of the bounds, whatever space the
                    // icons took.
                    textStartX = bounds.x + bounds.width;
                    break;
                default:
                    textStartX = x;
                    break;
            }

            drawText(g, displayText, textStartX, y, Graphics.TOP | alignment);
        }
    }

    public final void setSuffix(String value, boolean addSpace) {
        // The call is ignored when the row was built with suffixAllowed false.
        if (suffixAllowed) {
            suffixWithSpace = addSpace;
            suffix = value;
        }
    }
}
