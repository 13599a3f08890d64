/*
 * Breaks a string into lines that fit a pixel width for a font. Lines break at the last space, at
 * an explicit newline, or mid-word when a line has no space. With a line limit, the last allowed
 * line is shortened or filled to fit a suffix, and the optional positions array reports where that
 * line started, where reading stopped and the last break character.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
    /**
     * positions, when given, needs at least one slot: [0] is the truncated line's start or -1, [1]
     * where reading stopped, and [2] the last space or newline index or -1. maxLines -1 means no
     * limit.
     */
    public static String[] wrapText(final String value, final Font font, final int maxWidth, final int maxLines, final String suffix, final int[] positions) {
        // A non-positive width yields no lines and leaves positions untouched.
        if (maxWidth <= 0) {
            return new String[0];
        }
        final Vector<String> strings = new Vector<String>();
        int start = 0;
        int count = 0;
        int lastSpace = 0;
        int lineWidth = 0;
        if (positions != null) {
            positions[0] = -1;
            if (positions.length >= 3) {
                positions[2] = -1;
            }
        }
        if (value.length() != 0) {
            final int length = value.length();
            final char[] chars = new char[length];
            value.getChars(0, length, chars, 0);
            while (start + count < length) {
                lineWidth += font.charWidth(chars[start + count]);
                // Widths are summed per character; with 10-pixel characters and maxWidth 30, "ab
                // cd" reaches 40 at "c", so "ab" is emitted and the next line starts at "cd".
                if (lineWidth > maxWidth || chars[start + count] == '\n') {
                    int lineStart = start;
                    int lineLength;
                    if (lineWidth > maxWidth) {
                        // With no space yet, the line breaks before the overflowing character but
                        // takes at least one, so a glyph wider than the line still advances; a
                        // space at the line's first position leaves lastSpace at 0 and counts as
                        // none.
                        if (lastSpace == 0) {
                            if (count == 0 && chars[start + count] != '\n') {
                                count = 1;
                            }
                            lineLength = count;
                            start += count;
                        }
                        else {
                            // Breaks at the last space and drops the space from both lines.
                            lineLength = lastSpace;
                            start += lastSpace + 1;
                        }
                    }
                    else {
                        if (positions != null && positions.length >= 3) {
                            positions[2] = start + count;
                        }
                        lineLength = count;
                        start += count + 1;
                    }
                    // Lines are added freely until the one that would reach maxLines, which goes
                    // to the truncation branch.
                    if (maxLines == -1 || strings.size() + 1 < maxLines) {
                        strings.addElement(new String(chars, lineStart, lineLength));
                        count = 0;
                        lastSpace = 0;
                        lineWidth = 0;
                    }
                    else {
                        // last allowed line: shorten it or fill it up so that the suffix fits
                        String line;
                        if (suffix != null) {
                            int textWidth = font.charsWidth(chars, lineStart, lineLength);
                            final int suffixWidth = font.stringWidth(suffix);
                            // Too wide with the suffix: characters are dropped from the end until
                            // text plus suffix fits or the line is empty.
                            if (textWidth + suffixWidth > maxWidth) {
                                while (lineLength > 0 && textWidth + suffixWidth > maxWidth) {
                                    textWidth -= font.charWidth(chars[lineStart + --lineLength]);
                                }
                            }
                            else {
                                final int spaceWidth = font.charWidth(' ');
                                // With room for a space, the line grows by one character counted
                                // at a space's width, then takes following characters, newlines
                                // read as spaces, while text plus suffix still fits.
                                if (textWidth + spaceWidth + suffixWidth <= maxWidth) {
                                    ++lineLength;
                                    textWidth += spaceWidth;
                                    while (start < chars.length) {
                                        char c = chars[start++];
                                        if (c == '\n') {
                                            c = ' ';
                                        }
                                        final int nextWidth = font.charWidth(c);
                                        if (textWidth + nextWidth + suffixWidth > maxWidth) {
                                            break;
                                        }
                                        textWidth += nextWidth;
                                        ++lineLength;
                                    }
                                }
                            }
                            line = new String(chars, lineStart, lineLength).replace('\n', ' ') + suffix;
                        }
                        else {
                            line = new String(chars, lineStart, lineLength);
                        }
                        if (positions != null) {
                            positions[0] = lineStart;
                            if (positions.length > 1) {
                                positions[1] = start;
                            }
                        }
                        strings.addElement(line);
                        count = 0;
                        // Reading ends here and the rest of the string is dropped; count is zero,
                        // so nothing is added after the loop.
                        break;
                    }
                }
                else {
                    if (chars[count + start] == ' ') {
                        lastSpace = count;
                        if (positions != null && positions.length >= 3) {
                            positions[2] = start + count;
                        }
                    }
                    ++count;
                }
            }
            if (count != 0) {
                strings.addElement(new String(chars, start, count));
            }
        }
        final String[] result = new String[strings.size()];
        strings.copyInto(result);
        return result;
    }
}
