/*
 * Animates a horizontal sprite strip loaded from the spec's first item and split into
 * spec.thirdValue equal frames. Each start() call advances one frame, and paint draws that frame
 * at the spec offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation extends Animation {
    private int frame = 0;
    private TrackList spec = null;
    private Image spriteSheet = null;

    public final void start() {
        frame++;
    }

    public SpriteAnimation(final ConfigElement configElement) {
        spec = (TrackList) configElement;
        spriteSheet = ImageCache.loadImage(spec.items[0]);
        setBounds(spec.firstValue, spec.secondValue);
    }

    public final void setBounds(final int n, final int n2) {
        final int n3 = spriteSheet.getWidth() / spec.thirdValue;
        final int height = spriteSheet.getHeight();
        bounds = new Rect(n, n2, n3, height);
    }

    public final void paint(final Graphics g) {
        if (started && g != null && spriteSheet != null) {
            final int n2 = spriteSheet.getWidth() / spec.thirdValue;
            final int n3 = n2;
            final int height = spriteSheet.getHeight();
            // For a 120-pixel sheet with four frames, each frame is 30 wide, so frame 6 draws from
            // x = 6 % 4 * 30 = 60. Anchor 20 is TOP | LEFT.
            final int n4 = frame % spec.thirdValue * n2;
            g.drawRegion(spriteSheet, n4, 0, n3, height, 0, super.position.left + spec.firstValue,
                    super.position.top + spec.secondValue, 20);
        }
    }

    public final boolean isRunning() {
        return true;
    }
}
