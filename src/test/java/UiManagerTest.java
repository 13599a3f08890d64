import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The UI rules the jobs rest on, in the started program: long times, hard keys mapped only when enough
 * are set, multi-tap text entry, menus without input and the busy indicator.
 */
public class UiManagerTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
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

    /** The player's times of ten minutes and more show both minute digits (the job's tracks are shorter). */
    @Test
    public void longTimesShowTwoMinuteDigits() {
        assertEquals("12:34", UiManager.formatTime(754));
    }

    /** Hard keys map to player commands only while enough are set. */
    @Test
    public void hardKeysMapToPlayerCommandsOnlyWhenEnoughAreSet() {
        UiManager.setKeyCodes(-20, -21, -22, 0, 0, 0);
        assertSame(Command2.PREVIOUS_SONG, UiManager.getKeyCommand(-20));
        UiManager.setKeyCodes(-20, 0, 0, 0, 0, 0);
        assertNull(UiManager.getKeyCommand(-20));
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

    /**
     * A full field takes no more letters: the key that did not fit, pressed again, keeps the last letter, and
     * with the caret at the start, repeated presses of a key change nothing.
     */
    @Test
    public void fullInputFieldKeepsItsText() throws Exception {
        InputPage page = new InputPage(new Handed(), "Name", "Name of the playlist:", "", Command2.CANCEL, Command2.OK);
        UiManager.getInstance().setCurrent2(page);
        shown();
        int[] keys = { Canvas.KEY_NUM2, Canvas.KEY_NUM3 };
        int i = 0;
        for (String before = null; !page.getText().equals(before); i++) {
            assertTrue(i < 200);
            before = page.getText();
            type(page, new int[] { keys[i % 2] });
        }
        String full = page.getText();
        type(page, new int[] { keys[(i - 1) % 2] });
        assertEquals(full, page.getText());

        Thread.sleep(1300);
        for (i = 0; i < full.length(); i++) {
            type(page, new int[] { Phone.LEFT });
        }
        type(page, new int[] { Canvas.KEY_NUM4, Canvas.KEY_NUM4 });
        assertEquals(full, page.getText());
    }

    /** A page with fewer icons beside its rows than rows lays out. */
    @Test
    public void pageWithFewerIconsThanRowsLaysOut() throws Exception {
        UiManager.getInstance().showDialog("Wait", "Text", null, null, null);
        ItemScreen page = shown();
        page.addItem(new TextLabel2(page.theme, "one", 0));
        page.addItem(new TextLabel2(page.theme, "two", 1));
        page.setExtraItems(new ListItem[] { new ImageSprite2() });
        page.relayout();
    }

    /** A scroll bar of a list one pixel longer than its view: dragging the thumb keeps the offset in range. */
    @Test
    public void dragOnAScrollBarWithAlmostNothingToScroll() {
        ScrollState2 bar = new ScrollState2();
        bar.handleEvent(new ScrollState(0, 20, 240, 300, new Size(240, 320), new Point(0, 0), new Size(240, 320), 0));
        bar.setRange(301, 300);
        bar.startDrag(25);
        bar.dragTo(60);
        assertTrue("offset " + bar.offset, bar.offset >= 0 && bar.offset <= 1);
    }

    /** A menu with input switched off takes no keys; switched on again, it hands on its command. */
    @Test
    public void menuTakesNoKeysWhileInputIsOff() throws Exception {
        Handed handler = new Handed();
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
        int[] idle = Phone.pixels(page);
        UiManager.setBusy(true);
        Thread.sleep(300);
        assertFalse(Arrays.equals(idle, Phone.pixels(page)));
        UiManager.getInstance().showDialog("Next", "Text", null, null, null);
        shown();
        assertTrue(Arrays.equals(idle, Phone.pixels(page)));
    }
}
