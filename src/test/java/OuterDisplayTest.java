import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The outer display job: on a phone with an outer display (Motorola R2 firmware, hasOuterDisplay,
 * SDC-smallSD) the program shows its splash there, then the track that plays.
 */
public class OuterDisplayTest {

    static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** The splash of the outer display without /splash_outer.png: background, title at y 62, logo at y 143. */
    static int[] splash() throws Exception {
        BufferedImage image = new BufferedImage(128, 160, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(ImageIO.read(OuterDisplayTest.class.getResource("/default_bg.png")), 0, 0, null);
        g.drawImage(ImageIO.read(OuterDisplayTest.class.getResource("/splash_title.png")), 0, 62, null);
        g.drawImage(ImageIO.read(OuterDisplayTest.class.getResource("/splash_logo.png")), 0, 143, null);
        return pixels(image);
    }

    @Test
    public void outerDisplayShowsTheSplashThenThePlayingTrack() throws Exception {
        File png = new File(Phone.HOME, "outer.png");
        System.setProperty("device.software.version", "R2TEST_U_01.00");
        System.setProperty("secondarydisplay.png", png.getPath());
        Phone.configure("hasOuterDisplay=1");
        Phone.describe("SDC-smallSD: true");
        Phone.putMedia("twonotes.wav", "e", "music/twonotes.wav");
        Phone.start();
        assertArrayEquals(splash(), pixels(ImageIO.read(png)));

        Phone.press(Phone.FIRE); // "Now playing" on the home screen plays the card's track
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MediaPlayback.getInstance() != null && MediaPlayback.getInstance().getState() == 2;
            }
        }, 10000));
        Thread.sleep(500);
        int[] playing = pixels(ImageIO.read(png));
        assertFalse(java.util.Arrays.equals(splash(), playing));
    }
}
