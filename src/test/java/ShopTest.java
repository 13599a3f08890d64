/*
 * Drives the shop end to end on one started phone: tests open it from the home screen, move
 * through its pages by entry text and soft keys, and check the entries each page shows. The last
 * two tests skip the phone and build pages straight from their text lines to check how the page
 * type line and the link prefixes are parsed. One listener, registered in the setup, gathers the
 * text of each message MicroEmulator shows into the shared messages vector, which the web-link
 * test clears and then reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The shop (J14, J25): opened from the home screen with the phone's keys, its pages loaded from the shop
 * server stand-in by ShopController, and the page parsing rules the shop rests on.
 */
public class ShopTest {

    /** What MicroEmulator was asked to show: platformRequest reports the URL it is asked to handle there. */
    private static final Vector messages = new Vector();

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        // Registered after the start, so only messages shown from then on are gathered, whatever
        // their level.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
    }

    @Test
    public void bothConfiguredServersAreOfferedInAChoice() throws Exception {
        ShopScreen choice = Phone.openShop();
        // The two configured servers appear as the first two entries, in this order.
        assertEquals("Demo Shop", choice.entries[0].text);
        assertEquals("Second Shop", choice.entries[1].text);
        Phone.shopEntry("Second Shop");
        assertEquals("<shopImage1>Pulse Train (2)", Phone.shopPage("Second Shop").entries[2].text);
    }

    @Test
    public void catalogCategoryAndTrackOpenAndBackReturns() throws Exception {
        ShopScreen catalog = Phone.openShop("Demo Shop");
        // Entry text keeps the image tag and the "(2)" count suffix as they come from the page.
        assertEquals("<shopImage1>Ambient (2)", catalog.entries[1].text);
        Phone.shopEntry("<shopImage1>Electronic");
        Phone.shopPage("Electronic");
        Phone.shopEntry("Two Notes");
        assertEquals("Album: Edges", Phone.shopPage("Two Notes").entries[2].text);
        // Each Back goes up one level: track to category, then category to catalog.
        Phone.softKey("Back");
        Phone.shopPage("Electronic");
        Phone.softKey("Back");
        Phone.shopPage("Demo Shop");
    }

    @Test
    public void buyStepShowsTheUnpaidAnswer() throws Exception {
        Phone.openShop("Demo Shop");
        Phone.shopEntry("All tracks");
        Phone.shopPage("All tracks");
        Phone.shopEntry("Low Hum");
        Phone.shopPage("Low Hum");
        Phone.shopEntry("Buy");
        assertEquals("The payment was not completed (unpaid).", Phone.shopPage("Payment").entries[2].text);
    }

    @Test
    public void webLinksGoToPlatformRequest() throws Exception {
        Phone.openShop("Demo Shop");
        // Cleared here so that only this test's messages count toward the two awaited below.
        messages.removeAllElements();
        Phone.shopEntry("Shop website (XHTML)");
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // Waits up to 5000 ms; both messages must end with a space and the URL.
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return messages.size() == 2;
            }
        }, 5000));
        // Built from shopPort so the expected URL follows the port the shop server uses.
        String url = "http://localhost:" + Phone.shopPort + "/shop/web";
        assertTrue(messages.toString(), ((String) messages.elementAt(0)).endsWith(" " + url));
        assertTrue(messages.toString(), ((String) messages.elementAt(1)).endsWith(" " + url));
        Phone.shopPage("Demo Shop");
    }

    @Test
    public void unknownPageTypeIsShownAsErrorList() {
        // The first line names no known page type, so the page becomes an error list and the
        // second line lands at entries[1].
        AbstractEntryList page = AbstractEntryList.create(new String[] { "no page type", "second line" });
        assertEquals("Error", page.label);
        assertEquals("second line", page.entries[1].text);
    }

    @Test
    public void linkPrefixIsKeptApartFromTheUrl() {
        // After the type and title lines, the lines come in text-and-link pairs: "Big" with the
        // MINFREE link, "Web" with the wapbrowser link.
        AbstractEntryList page = new GenericListDocument(new String[] { "generic_list_page://", "T",
                "Big", "MINFREE:3000000http://h/a.sdc", "Web", "wapbrowser@http://h/w" });
        // The MINFREE:3000000 prefix is split off into kind, and the link starts at "http".
        assertEquals("http://h/a.sdc", page.entries[0].link);
        assertEquals("MINFREE:3000000", page.entries[0].kind);
        // The wapbrowser@ prefix is not split off; it stays part of the link.
        assertEquals("wapbrowser@http://h/w", page.entries[1].link);
        // A link with no prefix leaves kind null.
        assertNull(new GenericListDocument(new String[] { "generic_list_page://", "T", "A", "http://h/a" }).entries[0].kind);
    }
}
