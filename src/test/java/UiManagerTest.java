import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class UiManagerTest {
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
}
