import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
    }

    private static ShopController shop() {
        return (ShopController) Navigator.getInstance().current;
    }

    /** Waits until the shop shows its page of the given title and no page is loading; returns the screen. */
    private static ShopScreen page(final String title) throws InterruptedException {
        boolean shown = Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                if (!(Phone.screen() instanceof ShopScreen) || !(Navigator.getInstance().current instanceof ShopController)
                        || ShopController.getLoader(shop()) != null) {
                    return false;
                }
                Vector stack = ShopController.getPageStack(shop());
                AbstractEntryList top = (AbstractEntryList) stack.lastElement();
                return title.equals(top.label) && ((ShopScreen) Phone.screen()).entries == top.entries
                        && ((ShopScreen) Phone.screen()).inputEnabled;
            }
        }, 20000);
        assertTrue("page " + title + ", on screen: " + Phone.screen(), shown);
        return (ShopScreen) Phone.screen();
    }

    /** Moves down to the entry whose text starts so, and fires it. */
    private static void open(String textStart) throws InterruptedException {
        ShopScreen screen = (ShopScreen) Phone.screen();
        for (int i = 0; i < screen.entries.length + 1; i++) {
            int at = screen.getIndex();
            if (at >= 0 && screen.entries[at].text.startsWith(textStart)) {
                Phone.press(Phone.FIRE);
                return;
            }
            Phone.press(Phone.DOWN);
        }
        throw new AssertionError("no entry " + textStart);
    }

    /** From the home screen to the shop's first page: the choice of the configured servers. */
    private static ShopScreen openShop() throws InterruptedException {
        Navigator.getInstance().showHome();
        assertTrue(Phone.waitForScreen(PlayerScreen2.class, 5000));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        return page("Choose a shop");
    }

    @Test
    public void bothConfiguredServersAreOfferedInAChoice() throws Exception {
        ShopScreen choice = openShop();
        assertEquals("Demo Shop", choice.entries[0].text);
        assertEquals("Second Shop", choice.entries[1].text);
        open("Second Shop");
        assertEquals("<shopImage1>Pulse Train (2)", page("Second Shop").entries[2].text);
    }

    @Test
    public void catalogCategoryAndTrackOpenAndBackReturns() throws Exception {
        openShop();
        open("Demo Shop");
        ShopScreen catalog = page("Demo Shop");
        assertEquals("<shopImage1>Ambient (2)", catalog.entries[1].text);
        open("<shopImage1>Electronic");
        page("Electronic");
        open("Two Notes");
        assertEquals("Album: Edges", page("Two Notes").entries[2].text);
        Phone.softKey("Back");
        page("Electronic");
        Phone.softKey("Back");
        page("Demo Shop");
    }

    @Test
    public void buyStepShowsTheUnpaidAnswer() throws Exception {
        openShop();
        open("Demo Shop");
        page("Demo Shop");
        open("All tracks");
        page("All tracks");
        open("Low Hum");
        page("Low Hum");
        open("Buy");
        assertEquals("The payment was not completed (unpaid).", page("Payment").entries[2].text);
    }

    @Test
    public void webLinksGoToPlatformRequest() throws Exception {
        openShop();
        open("Demo Shop");
        page("Demo Shop");
        messages.removeAllElements();
        open("Shop website (XHTML)");
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return messages.size() == 2;
            }
        }, 5000));
        String url = "http://localhost:" + Phone.shopPort + "/shop/web";
        assertTrue(messages.toString(), ((String) messages.elementAt(0)).endsWith(" " + url));
        assertTrue(messages.toString(), ((String) messages.elementAt(1)).endsWith(" " + url));
        page("Demo Shop");
    }

    @Test
    public void httpErrorIsReportedAsItsStatus() {
        HttpFetcher fetcher = new HttpFetcher("http://localhost:" + Phone.shopPort + "/shop/track?id=99", null, null, false);
        fetcher.run();
        assertFalse(fetcher.hasStream());
        assertEquals(404, fetcher.statusCode);
    }

    @Test
    public void linkPageNamesFileUrlArtistAndTitle() {
        GenericLinkDocument download = (GenericLinkDocument) AbstractEntryList.create(new String[] {
                "generic_link_page://", "download", "name", "http://h/1.sdc", "artist", "title" });
        assertFalse(download.isPreview() || download.isSubscriptionMetaLicense());
        assertEquals("name", download.url);
        assertEquals("http://h/1.sdc", download.title);
        assertEquals("artist", download.domain);
        assertEquals("title", download.description);
    }

    @Test
    public void unknownPageTypeIsShownAsErrorList() {
        AbstractEntryList page = AbstractEntryList.create(new String[] { "no page type", "second line" });
        assertEquals("Error", page.label);
        assertEquals("second line", page.entries[1].text);
    }

    @Test
    public void linkPrefixIsKeptApartFromTheUrl() {
        AbstractEntryList page = new GenericListDocument(new String[] { "generic_list_page://", "T",
                "Big", "MINFREE:3000000http://h/a.sdc", "Web", "wapbrowser@http://h/w" });
        assertEquals("http://h/a.sdc", page.entries[0].link);
        assertEquals("MINFREE:3000000", page.entries[0].kind);
        assertEquals("wapbrowser@http://h/w", page.entries[1].link);
        assertNull(new GenericListDocument(new String[] { "generic_list_page://", "T", "A", "http://h/a" }).entries[0].kind);
    }
}
