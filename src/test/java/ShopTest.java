import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shop.ShopServer;

/** The shop (J14): pages of the shop server stand-in, loaded and parsed by the program's own code. */
public class ShopTest {

    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        base = "http://localhost:" + ShopServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        ShopServer.stop();
    }

    /** Loads a page the way the shop does: HttpFetcher, then the page lines, then the page type. */
    private static AbstractEntryList page(String url) throws Exception {
        HttpFetcher fetcher = new HttpFetcher(url, null, null, false);
        fetcher.run();
        assertTrue(url, fetcher.hasStream());
        return AbstractEntryList.create(StreamUtil.readLines(fetcher.stream, fetcher.getContentLength(), fetcher.source));
    }

    private static MenuItemData entry(AbstractEntryList page, String textStart) {
        for (int i = 0; i < page.entries.length; i++) {
            if (page.entries[i].text.startsWith(textStart)) {
                return page.entries[i];
            }
        }
        throw new AssertionError("no entry " + textStart + " on " + page.label);
    }

    @Test
    public void catalogLeadsToCategoryTrackAndUnpaidBuy() throws Exception {
        AbstractEntryList start = page(base + "/shop?VER=1261");
        assertTrue(start instanceof GenericListDocument);
        assertEquals("Demo Shop", start.label);
        assertEquals("", entry(start, "<B>").link);

        AbstractEntryList category = page(entry(start, "<shopImage1>Ambient").link);
        assertEquals("Ambient", category.label);
        assertEquals(2, category.entries.length);

        AbstractEntryList track = page(entry(category, "Low Hum").link);
        assertEquals("Low Hum", track.label);
        AbstractEntryList buy = page(entry(track, "Buy (EUR 0.99)").link);
        entry(buy, "The payment was not completed (unpaid)");
    }

    @Test
    public void linkPagesNameTheFileAndTheTrack() throws Exception {
        GenericLinkDocument preview = (GenericLinkDocument) page(base + "/shop/preview?id=3");
        assertTrue(preview.isPreview());
        assertTrue(preview.title.endsWith("/preview/3.wav"));
        assertEquals("Square Dance", preview.description);
        assertEquals("Pulse Train", preview.domain);

        GenericLinkDocument download = (GenericLinkDocument) page(base + "/shop/download?id=3");
        assertFalse(download.isPreview() || download.isSubscriptionMetaLicense());
        assertTrue(download.title.endsWith("/content/3.sdc"));
    }

    @Test
    public void httpErrorIsReportedAsItsStatus() {
        HttpFetcher fetcher = new HttpFetcher(base + "/shop/track?id=99", null, null, false);
        fetcher.run();
        assertFalse(fetcher.hasStream());
        assertEquals(404, fetcher.statusCode);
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
