import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The UI rules the jobs rest on: the home screen's actions and keys, key mapping, multi-tap text
 * entry, the commands of message pages and the busy indicator, in the started program.
 */
public class UiManagerTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /** Draws the screen as the display would and gives its pixels. */
    private static int[] render(Canvas screen) throws Exception {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class).invoke(screen, image.getGraphics());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    /** A handler that keeps what it was handed. */
    private static final class Handed implements ResultHandler {
        volatile Object arg;

        public void accept(Object arg) {
            this.arg = arg;
        }

        Object await() throws InterruptedException {
            for (int i = 0; i < 40 && arg == null; i++) {
                Thread.sleep(50);
            }
            Object got = arg;
            arg = null;
            return got;
        }
    }

    /** True when most pixels of the area differ from the background. */
    private static boolean drawn(int[] pixels, int width, Bounds area, int background) {
        int count = 0;
        for (int y = area.y; y < area.y + area.height; y++) {
            for (int x = area.x; x < area.x + area.width; x++) {
                count += pixels[y * width + x] != background ? 1 : 0;
            }
        }
        return count * 2 > area.width * area.height;
    }

    /** The page the program shows now, once the display shows it too. */
    private static ItemScreen shown() throws InterruptedException {
        final Object page = UiManager.getInstance().currentScreen;
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() == page;
            }
        }, 2000));
        return (ItemScreen) page;
    }

    /** J1: the home screen draws all five actions, and each arrow key focuses the one lying that way. */
    @Test
    public void homeScreenShowsItsActionsWhereTheKeysLead() throws Exception {
        UiManager.getInstance().pushScreen(Navigator.getInstance().current);
        assertTrue(Phone.waitForScreen(PlayerScreen2.class, 2000));
        PlayerScreen2 home = (PlayerScreen2) Phone.screen();
        ImageSprite play = PlayerScreen2.playButton;
        assertSame(play, PlayerScreen2.focused);
        int[] pixels = render(home);
        int background = pixels[0];
        int[][] moves = { { Phone.UP, Phone.DOWN, 0, -1 }, { Phone.DOWN, Phone.UP, 0, 1 },
                { Phone.LEFT, Phone.RIGHT, -1, 0 }, { Phone.RIGHT, Phone.LEFT, 1, 0 } };
        Object[] actions = new Object[moves.length];
        for (int i = 0; i < moves.length; i++) {
            Phone.press(moves[i][0]);
            ImageSprite action = PlayerScreen2.focused;
            actions[i] = action.tag;
            Bounds a = action.bounds, p = play.bounds;
            int dx = (a.x + a.width / 2) - (p.x + p.width / 2), dy = (a.y + a.height / 2) - (p.y + p.height / 2);
            assertTrue("action lies the way of its key", dx * moves[i][2] > 0 || dy * moves[i][3] > 0);
            assertTrue(a.x >= 0 && a.y >= 0 && a.x + a.width <= home.getWidth() && a.y + a.height <= home.getHeight());
            assertTrue("action drawn while not focused", drawn(pixels, home.getWidth(), a, background));
            Phone.press(moves[i][1]);
            assertSame(play, PlayerScreen2.focused);
        }
        assertTrue(drawn(pixels, home.getWidth(), play.bounds, background));
        assertTrue(Arrays.asList(actions).containsAll(
                Arrays.asList(new Object[] { Command2.JUKEBOX_VERSION, Command2.MY_TRACKS, Command2.SETTINGS, Placeholders.get() })));
    }

    @Test
    public void formatTimeGivesMinutesAndSeconds() {
        assertEquals("1:05", UiManager.formatTime(65));
        assertEquals("12:34", UiManager.formatTime(754));
    }

    @Test
    public void hardKeysMapToPlayerCommandsOnlyWhenEnoughAreSet() {
        UiManager.setKeyCodes(-20, -21, -22, 0, 0, 0);
        assertSame(Command2.PREVIOUS_SONG, UiManager.getKeyCommand(-20));
        assertSame(Command2.PLAY, UiManager.getKeyCommand(-21));
        assertNull(UiManager.getKeyCommand(0));

        UiManager.setKeyCodes(-20, 0, 0, 0, 0, 0);
        assertNull(UiManager.getKeyCommand(-20));
    }

    @Test
    public void keysCycleThroughTheirCharacters() {
        char c = UiManager.nextChar('\u0000', Canvas.KEY_NUM2);
        assertEquals('a', c);
        c = UiManager.nextChar(c, Canvas.KEY_NUM2);
        c = UiManager.nextChar(c, Canvas.KEY_NUM2);
        c = UiManager.nextChar(c, Canvas.KEY_NUM2);
        assertEquals('2', c);
        assertEquals('a', UiManager.nextChar(c, Canvas.KEY_NUM2));
        assertEquals(' ', UiManager.nextChar('\u0000', Canvas.KEY_STAR));
        assertEquals('\u0000', UiManager.nextChar('\u0000', Canvas.KEY_POUND));
    }

    private static void type(InputPage page, int[] keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            page.keyPressed(keys[i]);
            page.keyReleased(keys[i]);
            Thread.sleep(50);
        }
    }

    /** Multi-tap: repeated presses cycle, the key's next press after the pause starts a new letter, # toggles the case. */
    @Test
    public void inputPageTypesByMultiTapAndHandsOnTheText() throws Exception {
        Handed handler = new Handed();
        InputPage page = new InputPage(handler, "Name", "Name of the playlist:", "", Command2.CANCEL, Command2.OK);
        UiManager.getInstance().setCurrent2(page);
        shown();
        type(page, new int[] { Canvas.KEY_NUM2, Canvas.KEY_NUM2 });
        assertEquals("b", page.getText());
        Thread.sleep(1300);
        type(page, new int[] { Canvas.KEY_NUM2, Canvas.KEY_POUND, Canvas.KEY_NUM3, Canvas.KEY_STAR, Canvas.KEY_NUM9 });
        assertEquals("baD W", page.getText());
        type(page, new int[] { UiManager.getBackspaceKey() });
        assertEquals("baD ", page.getText());
        type(page, new int[] { Phone.FIRE });
        assertSame(Command2.OK, handler.await());
    }

    /** A message page hands the command of each soft key to its handler; with input off it takes no keys. */
    @Test
    public void messagePageHandsItsCommandsToItsHandler() throws Exception {
        Handed handler = new Handed();
        UiManager.getInstance().showDialog("Title", "Text", Command2.MSG_OK, Command2.CANCEL, handler);
        assertTrue(shown() instanceof SubtitledPage);
        Phone.softKey(AppBase.getString("msg.cmd.cancel"));
        assertSame(Command2.CANCEL, handler.await());
        Phone.softKey(AppBase.getString("msg.cmd.ok"));
        assertSame(Command2.MSG_OK, handler.await());

        UiManager.getInstance().showMenu("Menu", new Object[] { Command2.MSG_OK, Command2.CANCEL }, handler);
        shown();
        UiManager.setInteractive(false);
        Phone.press(Phone.FIRE);
        assertNull(handler.await());
        UiManager.setInteractive(true);
        Phone.press(Phone.FIRE);
        assertSame(Command2.MSG_OK, handler.await());
    }

    /** setBusy shows the busy animation on the current page; showing another page stops it. */
    @Test
    public void busyIndicatorRunsUntilTheNextPage() throws Exception {
        UiManager.getInstance().showDialog("Wait", "Text", null, null, null);
        ItemScreen page = shown();
        int[] idle = render(page);
        UiManager.setBusy(true);
        Thread.sleep(300);
        assertFalse(Arrays.equals(idle, render(page)));
        UiManager.getInstance().showDialog("Next", "Text", null, null, null);
        shown();
        assertTrue(Arrays.equals(idle, render(page)));
    }
}
