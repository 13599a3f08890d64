import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    /** The outer display's splash: its own image, the display's size. */
    static int[] splash() throws Exception {
        return pixels(ImageIO.read(OuterDisplayTest.class.getResource("/splash_outer.png")));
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
