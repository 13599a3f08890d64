import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings, about, help and diagnostics (J11-J13) from the home screen with the phone's keys. The user
 * settings an earlier run stored are on the phone memory c/ (where the descriptor's SDC keys place them)
 * before the start: the start puts them in force, and the settings page stores its changes there for the
 * next start.
 */
public class SettingsTest {

    /** What the start made of the stored settings, taken right after it. */
    private static String titleAtStart;
    private static boolean boldAtStart, randomAtStart;
    private static int fontSizeAtStart;

    @BeforeClass
    public static void startPhone() throws Exception {
        // an earlier run's settings, stored by the program's own settings store (on a card in memory),
        // then put on the phone memory
        MemoryCard earlier = MemoryCard.install();
        String[] settings = {"language", "de", "playRandom", "1", "fontSize", "16", "boldFont", "1"};
        for (int i = 0; i < settings.length; i += 2) {
            earlier.config.userProperties.put(settings[i], settings[i + 1]);
        }
        earlier.config.saveUserProperties();
        String path = (String) earlier.files.keys().nextElement();
        Files.write(new File(Phone.card("c"), path.substring(path.lastIndexOf('/') + 1)).toPath(), earlier.data(path));
        Phone.configure("log.level=2");
        Phone.configure("showDeleteSRL=1");
        Phone.configure("subscription=1");
        Phone.configure("panelAnimTable=100 50 0");
        Phone.start();
        // a stored subscription licence the licence server never confirmed
        RecordStoreUtil.saveRecord("SubscriptionRentalLicense.lic",
                "license.type=subscriptionPlayback\n\0".getBytes("ISO-8859-1"));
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
        OptionsPage page = settingsPage();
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
        Phone.home();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForScreen(SubtitledPage.class, 5000));
        assertEquals(AppBase.getString("version.title"), ((ItemScreen) Phone.screen()).getBannerText());
        assertTrue(Phone.text().indexOf(Version.getVersionString()) >= 0);

        Phone.home();
        Phone.option(AppBase.getString("pageHelp.cmd"));
        assertTrue(Phone.waitForScreen(SubtitledPage.class, 5000));
        assertEquals(AppBase.getString("pageHelp.wheelPage"), Phone.text());
    }

    @Test
    public void logShownAndCleared() throws Exception {
        AppBase.logError(4711, "seen in the log");
        Phone.home();
        Phone.option(AppBase.getString("debug.logging"));
        assertTrue(Phone.waitForScreen(SubtitledPage.class, 5000));
        assertTrue(Phone.text().indexOf("4711: seen in the log") >= 0);
        Phone.softKey(AppBase.getString("debug.logging.clear"));
        assertTrue(Phone.waitForScreen(PlayerScreen2.class, 5000));
        assertEquals("", AppBase.getInstance().getLog());
    }

    @Test
    public void subscriptionLicenceStatusShownAndLicenceDeleted() throws Exception {
        settingsPage();
        assertTrue(Phone.text().indexOf(AppBase.getString("srl.set.title")) >= 0);

        Phone.home();
        Phone.option(AppBase.getString("debug.deleteSRL"));
        assertTrue(Phone.waitForScreen(PlayerScreen2.class, 5000));
        assertFalse(RecordStoreUtil.hasRecords("SubscriptionRentalLicense.lic"));
    }

    // ---- steps through the program

    /** From the home screen to the settings page. */
    private static OptionsPage settingsPage() throws InterruptedException {
        Phone.home();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForScreen(OptionsPage.class, 5000));
        return (OptionsPage) Phone.screen();
    }

    /** Moves the settings page's focus down to the option of that place and fires it. */
    private static void select(OptionsPage page, int option) throws InterruptedException {
        for (int i = 0; i < 20 && page.getSelectedItem().type != option; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(option, page.getSelectedItem().type);
        Phone.press(Phone.FIRE);
    }
}
