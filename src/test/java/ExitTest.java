import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit (J29): the shop is left through its options menu and its back key, both back to the home screen;
 * the home screen's exit ends the MIDlet (MicroEmulator then shows its launcher).
 */
public class ExitTest {

    @Test
    public void shopLeftToHomeAndHomeExitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.openShop();
        Phone.option(AppBase.getString("cmd.backToWheelHome"));
        assertHome();

        Phone.openShop();
        Phone.softKey(AppBase.getString("shop.cmd.back"));
        assertHome();

        Phone.softKey(AppBase.getString("cmd.exit"));
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != Phone.midlet();
            }
        }, 5000));
    }

    private static void assertHome() throws InterruptedException {
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof PlayerScreen2 && Navigator.getInstance().current instanceof PlaylistController;
            }
        }, 5000));
        Thread.sleep(200);
    }
}
