import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start job: the MIDlet of the descriptor shows its splash, then its home (wheel) screen. */
public class StartTest {

    @Test
    public void startReachesTheHomeScreen() throws Exception {
        Phone.start();
        assertTrue(Phone.screen() instanceof PlayerScreen2);
        assertSame(Phone.midlet(), ((AppBase2) Navigator.getInstance()).midlet);
    }
}
