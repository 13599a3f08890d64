import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start job and the home screen (J1): the MIDlet of the descriptor shows its splash, then its home
 * (wheel) screen with its five actions drawn inside the screen (the other job tests go from it through
 * each of its keys).
 */
public class StartTest {

    @Test
    public void startShowsTheHomeScreenWithItsActions() throws Exception {
        Phone.start();
        assertSame(Phone.midlet(), ((AppBase2) Navigator.getInstance()).midlet);
        PlayerScreen2 home = (PlayerScreen2) Phone.screen();
        int[] pixels = Phone.pixels(home);
        ImageSprite[] actions = {PlayerScreen2.playButton, PlayerScreen2.buttons[0], PlayerScreen2.buttons[1],
            PlayerScreen2.buttons[2], PlayerScreen2.buttons[3]};
        for (int i = 0; i < actions.length; i++) {
            Bounds a = actions[i].bounds;
            assertTrue(a.x >= 0 && a.y >= 0 && a.x + a.width <= home.getWidth() && a.y + a.height <= home.getHeight());
            // most of its pixels differ from the background
            int count = 0;
            for (int y = a.y; y < a.y + a.height; y++) {
                for (int x = a.x; x < a.x + a.width; x++) {
                    count += pixels[y * home.getWidth() + x] != pixels[0] ? 1 : 0;
                }
            }
            assertTrue("action " + i + " drawn", count * 2 > a.width * a.height);
        }
    }
}
