import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class InputField extends ListItem {
    private int horizontalPadding = 4;

    private boolean caretVisible = true;

    private int blinkInterval = 500;

    private int charCommitDelay = 1000;

    private long nextBlinkTime = System.currentTimeMillis()
            + blinkInterval;

    private long pendingCharTime = System.currentTimeMillis();

    private boolean charPending = false;

    // triple-tap handling state
    private char lastKeyChar = '\u0000';
    private int lastKeyCode = 0;

    private TrackHeader style = null;

    private Font font;

    private boolean uppercase = false;

    public int caretPos;

    private int abcWidth;

    private int textTopOffset;

    private boolean hideModeIndicator = false;

    private boolean showModeIndicator = true;

    public String text;

    public InputField (String code, String text, TrackHeader style, 
    		boolean hideModeIndicator, PlaylistScreen playlistView) {
        this.style = style;
        this.hideModeIndicator = hideModeIndicator;

        if (code == null) {
            code = "";
        }
        this.text = code;

        font = UiManager.getFont(style.name);
        textTopOffset = 2;
        caretPos = code.length();
        setModeIndicator(!hideModeIndicator);
    }

    public final void setModeIndicator (boolean state) {
        showModeIndicator = state;
        if (showModeIndicator) {
            abcWidth = font.stringWidth("ABC");
        } else {
            abcWidth = 0;
        }
    }

    public final void paint (Graphics g) {
        final Bounds bb = bounds;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        if (System.currentTimeMillis() >= nextBlinkTime) {
            nextBlinkTime = System.currentTimeMillis() + blinkInterval;
            caretVisible = !caretVisible;
        }
        if (charPending && System.currentTimeMillis() >= pendingCharTime) {
            lastKeyChar = '\u0000';
            charPending = false;
        }
        int width = bounds.width - abcWidth - horizontalPadding;

        g.setClip(bb.x, bb.y, width, bb.height);

        // draw the background rectangle of the user input section
        g.setColor(style.payloadSize);
        if (style.altMimeType.equals("O")) {
            g.drawRect(bb.x, bb.y, width - 1, bb.height - 1);
        } else {
            g.fillRect(bb.x, bb.y, width, bb.height);
        }
        String left = text;
        String middle = null;
        String right = null;
        int lw = font.stringWidth(left);
        int caretX = 0;
        int mw = 0;

        if (charPending) {
            if (caretPos > 0) {
                left = text.substring(0, caretPos - 1);
                middle = text.substring(caretPos - 1, caretPos);
                // the text to the right of the pending character
                right = text.substring(caretPos);
                lw = font.stringWidth(left);
                mw = font.stringWidth(middle);
                if (style.altMimeType.equals("O")) {
                    g.setColor(style.payloadSize);
                } else {
                    // highlight color for the pending character
                    g.setColor(style.format);
                }
                g.fillRect(bb.x + horizontalPadding + lw, bb.y
                        + textTopOffset, mw, font.getHeight());
            }
        } else if (caretVisible) {
            // caret
            lw = font.stringWidth(text.substring(0, caretPos));
            caretX = bb.x + horizontalPadding + lw - 1;
            int caretTopY = bb.y + textTopOffset;
            int caretBottomY = caretTopY + font.getHeight();

            if (style.altMimeType.equals("O")) {
                g.setColor(style.payloadSize);
            } else {
                // caret color
                g.setColor(style.format);
            }
            g.drawLine(caretX, caretTopY, caretX, caretBottomY);
            g.drawLine(caretX - 2, caretTopY, caretX + 2, caretTopY);
            g.drawLine(caretX - 2, caretBottomY, caretX + 2, caretBottomY);
        }

        // draw the editable text
        // left substring if any
        g.setColor(style.flags);
        g.setFont(this.font);
        g.drawString(left, bb.x + horizontalPadding, bb.y
                + textTopOffset, Graphics.TOP | Graphics.LEFT);
        // right substring if any
        if (right != null) {
            g.drawString(right, bb.x + horizontalPadding + lw + mw, bb.y
                    + textTopOffset, Graphics.TOP | Graphics.LEFT);
        }
        // middle char if any
        if (middle != null) {
            // color of the pending character
            g.setColor(style.length);
            g.drawString(middle, bb.x + horizontalPadding + lw, bb.y
                    + textTopOffset, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

        if (!hideModeIndicator && showModeIndicator) {
            String indicator = "ABC";
            if (!uppercase) {
                indicator = indicator.toLowerCase();
            }
            int indicatorX = bb.x + width + horizontalPadding;
            g.setColor(style.flags);

            g.drawString(indicator, indicatorX, bb.y + textTopOffset,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void moveCaretToX (int localX) {
        if (!PlatformFlags.isAlwaysTrue) {
            return;
        }
        int x = localX - bounds.x;

        if (x > font.stringWidth(text)) {
            // x being over the actual text width means end-of-line
            caretPos = text.length();
        } else {
            for (int i = 0; i < text.length(); i++) {
                if (x > font.stringWidth(text.substring(0, i))) {
                    caretPos = i;
                }
            }
        }
        resetBlink();
    }

    private void insertChar (char c) {
        // check whether the char being added fits into the available space,
        // and bail out without updating otherwise
        int inputWidth = font.stringWidth(text + c);
        int maxWidth = bounds.width - 2 * horizontalPadding - abcWidth;

        if (inputWidth < maxWidth) {
            // split up the text into "everything to the left of the caret",
            // and "everything to the right of the caret"
            String left = text.substring(0, caretPos);
            String right = caretPos < text.length() ? text
                    .substring(caretPos) : "";

            // concatenate the new text from the part up to the caret,
            // the character to insert, and the part right of the caret
            text = left + c + right;
            caretPos++;
        }
    }

    private void replaceChar (char newChar) {
        String left = text.substring(0, caretPos - 1);
        String right = caretPos < text.length() ? text.substring(caretPos)
                : "";

        // concatenate the new text from the left part up to the character
        // to be replaced, the character to insert instead, and the part
        // right of the caret
        text = left + newChar + right;
    }

    private void backspace () {
        deleteCharAt(caretPos);
    }

    private void deleteCharAt (int idx) {
        lastKeyChar = '\u0000';
        charPending = false;

        if (idx > -1 && idx < text.length()) {
            String left = text.substring(0, idx);
            String right = text.substring(idx + 1, text.length());

            text = left + right;
            if (idx < caretPos) {
                caretPos--;
            }
        }
        resetBlink();
    }

    /**
     * Deletes the character to the left of the caret, if any.
     */
    public final void deleteBack () {
        deleteCharAt(caretPos - 1);
    }

    public final void handleEvent (ScrollState state) {
        bounds = new Bounds(state.posX, state.scrollY, state.remainingWidth,
                font.getHeight() + 4);
        state.scrollBy(font.getHeight() + 4);
    }

    /**
     * Forces the specified character into the correct case (lower case or
     * upper case) as indicated by the uppercase flag. If <code>showModeIndicator
     * </code> is <code>false</code>, the character is returned unmodified.
     */
    private char applyCase (char c) {
        if (showModeIndicator) {
            if (uppercase) {
                c = Character.toUpperCase(c);
            } else {
                c = Character.toLowerCase(c);
            }
        }
        return c;
    }

    public final boolean handleKey (int keyCode, int gameAction) {
        if (UiManager.getInstance().isAnimating()) {
            return true;
        }
        if (keyCode != lastKeyCode) {
            lastKeyChar = '\u0000';
            charPending = false;
        }
        if (keyCode == UiManager.getCaseToggleKey()) {
            if (!showModeIndicator) {
                return false;
            }
            lastKeyChar = '\u0000';
            uppercase = !uppercase;
            return true;
        }
        if (keyCode == UiManager.getBackspaceKey()) {
            deleteBack();
            return true;
        } else if (keyCode == UiManager.getClearKey()) {
            backspace();
            return true;
        }
        char next = UiManager.nextChar(lastKeyChar, keyCode);
        lastKeyChar = next;
        lastKeyCode = keyCode;
        if (next != '\u0000') {
            char adjusted;
            adjusted = applyCase(next);
            int oldLength = text.length();
            if (!charPending) {
                insertChar(adjusted);
            } else {
                replaceChar(adjusted);
            }
            pendingCharTime = System.currentTimeMillis() + charCommitDelay;
            charPending = charPending || text.length() > oldLength;
        } else if ((next = UiManager.getInstance().charFor(gameAction,
                keyCode)) != '\u0000') {
            char adjusted;
            adjusted = applyCase(next);
            if (!charPending) {
                insertChar(adjusted);
            } else {
                replaceChar(adjusted);
            }
            charPending = false;
        } else {
            switch (gameAction) {
            case Canvas.LEFT:
                lastKeyChar = '\u0000';
                if (charPending) {
                    charPending = false;
                }
                if (caretPos > 0) {
                    caretPos--;
                }
                resetBlink();
                return true;
            case Canvas.RIGHT:
                lastKeyChar = '\u0000';
                if (charPending) {
                    charPending = false;
                } else if (caretPos < text.length()) {
                    caretPos++;
                }
                resetBlink();
                return true;
            default:
                return false;
            }
        }
        return true;
    }

    private void resetBlink () {
        nextBlinkTime = System.currentTimeMillis() + blinkInterval;
        caretVisible = true;
    }

    public final void setBounds (int width, int itemWidth, int firstItemY,
            boolean aboveCaret, int caretBaseY) {
        int marginY = ((PageStyle) PageFactory.getInstance()
                .getItem("scrollbar")).marginY;
        Bounds newBounds;
        if (aboveCaret) {
            newBounds = new Bounds(itemWidth + marginY, caretBaseY - 1, width
                    - (2 * marginY - horizontalPadding + 1), font
                    .getHeight() + 4);
        } else {
            newBounds = new Bounds(itemWidth + marginY, firstItemY
                    - (font.getHeight() + 6), width
                    - (2 * marginY - horizontalPadding + 1), font
                    .getHeight() + 4);
        }
        bounds = newBounds;
    }
}
