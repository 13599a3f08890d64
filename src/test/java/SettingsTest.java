import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings, about, help and diagnostics (J11-J13) from the home screen with the phone's keys. The user
 * settings file (DigiCont.properties, on the phone memory c/ as the descriptor's SDC keys place it) is
 * written before the start as an earlier run left it: the start puts it in force, and the settings page
 * stores its changes there for the next start.
 */
public class SettingsTest {

    /** What the start made of the stored settings, taken right after it. */
    private static String titleAtStart;
    private static boolean boldAtStart, randomAtStart;
    private static int fontSizeAtStart;

    @BeforeClass
    public static void startPhone() throws Exception {
        OutputStream out = new FileOutputStream(new File(Phone.card("c"), "DigiCont.properties"));
        out.write("language=de\nplayRandom=1\nfontSize=16\nboldFont=1\n".getBytes("ISO-8859-1"));
        out.close();
        Phone.configure("log.level=2");
        Phone.configure("showDeleteSRL=1");
        Phone.configure("subscription=1");
        Phone.configure("panelAnimTable=100 50 0");
        Phone.start();
        titleAtStart = AppBase.getString("set.title");
        boldAtStart = UiManager.boldFont;
        fontSizeAtStart = UiManager.fontSize;
        randomAtStart = Playlist.isRandom();
    }

    @Test
    public void storedSettingsInForceAfterTheStart() {
        assertEquals("Einstellungen", titleAtStart);
        assertTrue(boldAtStart);
        assertEquals(Font.SIZE_LARGE, fontSizeAtStart);
        assertTrue(randomAtStart);
    }

    @Test
    public void settingsPageStoresItsChoicesForTheNextStart() throws Exception {
        home();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForScreen(OptionsPage.class, 5000));
        OptionsPage page = (OptionsPage) Phone.screen();
        assertTrue(page.isPlayRandom());
        assertEquals("de", page.getSelectedLanguage());
        // shuffle off, then English (the first language, listed after shuffle and the two list options),
        // then the animations (after the two languages) off
        Phone.press(Phone.FIRE);
        select(page, 3);
        assertEquals("Settings", page.getBannerText());
        select(page, 5);
        Phone.softKey(AppBase.getString("cmd.backToWheelPage"));
        assertTrue(Phone.waitForScreen(PlayerScreen2.class, 5000));

        // the next start's load of the settings (from the file on c/)
        AppConfig next = new AppConfig();
        next.initialize(AppBase.getInstance(), Version.getBuildCode(), Phone.midlet());
        assertFalse(next.getUserBoolean("playRandom", true));
        assertEquals("en", next.userProperties.get("language"));
        assertTrue(next.getUserBoolean("boldFont", false));
        assertFalse(next.getUserBoolean("animationEnabled", true));
    }

    @Test
    public void aboutAndHelpPagesOpen() throws Exception {
        home();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForScreen(SubtitledPage.class, 5000));
        assertEquals(AppBase.getString("version.title"), ((ItemScreen) Phone.screen()).getBannerText());
        assertTrue(text(Phone.screen()).indexOf(Version.getVersionString()) >= 0);

        home();
        option("pageHelp.cmd");
        assertTrue(Phone.waitForScreen(SubtitledPage.class, 5000));
        assertEquals(AppBase.getString("pageHelp.wheelPage"), text(Phone.screen()));
    }

    @Test
    public void logShownAndCleared() throws Exception {
        AppBase.logError(4711, "seen in the log");
        home();
        option("debug.logging");
        assertTrue(Phone.waitForScreen(SubtitledPage.class, 5000));
        assertTrue(text(Phone.screen()).indexOf("4711: seen in the log") >= 0);
        Phone.softKey(AppBase.getString("debug.logging.clear"));
        assertTrue(Phone.waitForScreen(PlayerScreen2.class, 5000));
        assertEquals("", AppBase.getInstance().getLog());
    }

    @Test
    public void subscriptionLicenceStatusShownAndLicenceDeleted() throws Exception {
        // a stored subscription licence the licence server never confirmed, and the licence manager
        // that a licence download sets up
        RecordStoreUtil.saveRecord("SubscriptionRentalLicense.lic",
                "license.type=subscriptionPlayback\n\0".getBytes("ISO-8859-1"));
        LicenseManager.getInstance();
        home();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForScreen(OptionsPage.class, 5000));
        assertTrue(text(Phone.screen()).indexOf(AppBase.getString("srl.set.title")) >= 0);

        home();
        option("debug.deleteSRL");
        assertTrue(Phone.waitForScreen(PlayerScreen2.class, 5000));
        assertFalse(RecordStoreUtil.hasRecords("SubscriptionRentalLicense.lic"));
    }

    // ---- steps through the program

    private static void home() throws InterruptedException {
        Navigator.getInstance().showHome();
        assertTrue(Phone.waitForScreen(PlayerScreen2.class, 5000));
        Thread.sleep(200);
    }

    /** Moves the settings page's focus down to the option of that place and fires it. */
    private static void select(OptionsPage page, int option) throws InterruptedException {
        for (int i = 0; i < 20 && page.getSelectedItem().type != option; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(option, page.getSelectedItem().type);
        Phone.press(Phone.FIRE);
    }

    /** Opens the home screen's options and picks the entry of that text by its number key. */
    private static void option(String key) throws InterruptedException {
        Phone.softKey(AppBase.getString("player.cmd.options"));
        assertTrue(Phone.waitForScreen(TrackSelectionMenu.class, 3000));
        TrackSelectionMenu menu = (TrackSelectionMenu) Phone.screen();
        for (int i = 0; i < menu.entries.length; i++) {
            if (menu.entries[i].text.equals(AppBase.getString(key))) {
                Phone.press(Canvas.KEY_NUM1 + i);
                return;
            }
        }
        throw new AssertionError("no option " + key);
    }

    /** The texts of a page's items. */
    private static String text(Object screen) {
        StringBuffer text = new StringBuffer();
        ListItem[] items = ((ItemScreen) screen).items;
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof TextLabel2) {
                text.append(((TextLabel2) items[i]).text);
            }
        }
        return text.toString();
    }
}
