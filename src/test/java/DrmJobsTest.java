import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import shop.ShopServer;

/**
 * Device keys, protected tracks and licences (J21-J23) from the home screen with the phone's keys, against
 * the shop stand-in: the key pair is made on the first use of the shop, stored, sent with the shop's requests,
 * reused and exported; a track of the shop's without a licence for this phone plays its public part, then
 * its licence is asked for and the licence server's refusal shown; the track info tells the licence state;
 * the shop's subscription licence is refused.
 */
public class DrmJobsTest {

    private static final String IMEI = "350000000000017";

    /** The shop's container of track 3, passed on to this phone's card before the start. */
    private static File track;
    private static byte[] trackBytes;
    private static boolean registeredAtStart;

    @BeforeClass
    public static void startPhone() throws Exception {
        System.setProperty("phone.imei", IMEI);
        int port = ShopServer.start(0);
        track = new File(Phone.card("e"), "music/Square Dance.sdc");
        track.getParentFile().mkdirs();
        InputStream in = new URL("http://localhost:" + port + "/content/3.sdc").openStream();
        Files.copy(in, track.toPath());
        in.close();
        trackBytes = Files.readAllBytes(track.toPath());
        Phone.start();
        registeredAtStart = RecordStoreUtil.hasRecords("registration.sdc");
    }

    @Test
    public void keyPairMadeOnFirstShopUseSentStoredAndReused() throws Exception {
        assertFalse(registeredAtStart);
        useShop();
        String publicKey = LicenseClock.getInstance().getPublicKey();
        assertTrue(publicKey, publicKey.startsWith("x91x"));
        assertTrue(ShopServer.identities.contains(publicKey + " " + IMEI));
        byte[] stored = RegistrationFile.loadRegistration();

        // the next start holds no keys in memory: they are read back from the record store, none made
        for (String name : new String[] {"keyInfo", "keyData"}) {
            Field f = LicenseManager2.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        assertTrue(new KeyRegenerationTask().ensureKeypair(null));
        assertEquals(publicKey, LicenseClock.getInstance().getPublicKey());
        assertArrayEquals(stored, RegistrationFile.loadRegistration());
    }

    @Test
    public void registrationExportedWhereSet() throws Exception {
        useShop();
        AppBase.getInstance().config.userSettings.put("exportRegistration", "1");
        Navigator.exportRegistration();
        AppBase.getInstance().config.userSettings.remove("exportRegistration");
        File export = new File(Phone.card("e"), "music/registration.sdc.txt");
        String text = new String(Files.readAllBytes(export.toPath()), "ISO-8859-1");
        assertTrue(text.contains("\npublicKey=" + LicenseClock.getInstance().getPublicKey() + "\nIMEI=" + IMEI + "\n"));
        assertTrue(text.contains("\ndrm.hash=" + HexCodec.bytesToHex(RegistrationFile.loadRegistration()) + "\n"));
    }

    @Test
    public void unlicensedTrackPlaysItsPublicPartThenItsLicenceIsRefused() throws Exception {
        useShop();
        home();
        final PlaylistController player = (PlaylistController) Navigator.getInstance().current;
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MediaPlayback.getInstance().getState() == 2;
            }
        }, 10000));
        PlayerWrapper played = (PlayerWrapper) player.currentLoader;
        assertTrue(played.complete);
        assertEquals("http://localhost:" + Phone.shopPort + "/licence?id=3", played.contentType);
        // at the end of the public part the licence is asked for; the licence server refuses it
        dialog(AppBase.getString("err.download.anyErr") + "(Forbidden)");
        assertArrayEquals(trackBytes, Files.readAllBytes(track.toPath()));
        Phone.softKey("OK");
    }

    @Test
    public void trackInfoTellsTheLicenceState() throws Exception {
        useShop();
        home();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForScreen(PlaylistScreen.class, 5000));
        Phone.press(Phone.FIRE);
        Phone.softKey("Options");
        assertTrue(Phone.waitForScreen(TrackSelectionMenu.class, 3000));
        TrackSelectionMenu menu = (TrackSelectionMenu) Phone.screen();
        int i = 0;
        while (!menu.entries[i].text.equals(AppBase.getString("ti.title"))) {
            i++;
        }
        Phone.press(Canvas.KEY_NUM1 + i);
        dialog(AppBase.getString("lt.unlimitedPlayback"));
        assertTrue(text().contains(AppBase.formatString("lt.isInvalid", new String[] {"407"})));
    }

    @Test
    public void subscriptionLicenceFromTheShopIsRefused() throws Exception {
        useShop();
        ShopScreen page = (ShopScreen) Phone.screen();
        while (page.getIndex() < 0 || !page.entries[page.getIndex()].text.equals("Subscription licence")) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        dialog(AppBase.getString("err.download.anyErr") + "(Forbidden)");
        Phone.softKey("OK");
    }

    // ---- steps through the program

    /** The home screen, its wheel's focus back in the centre (play). */
    private static void home() throws InterruptedException {
        Navigator.getInstance().showHome();
        assertTrue(Phone.waitForScreen(PlayerScreen2.class, 5000));
        Thread.sleep(200);
        int[] towardsCentre = {Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.UP};
        for (int i = 0; i < 4; i++) {
            if (PlayerScreen2.focused == PlayerScreen2.buttons[i]) {
                Phone.press(towardsCentre[i]);
            }
        }
    }

    /** From the home screen into the first shop, up to its start page (the first use makes the device keys). */
    private static void useShop() throws InterruptedException {
        home();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForScreen(ShopScreen.class, 10000));
        ShopServer.identities.clear();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !ShopServer.identities.isEmpty() && Phone.screen() instanceof ShopScreen
                        && ((ShopScreen) Phone.screen()).inputEnabled
                        && ShopController.getLoader((ShopController) Navigator.getInstance().current) == null;
            }
        }, 10000));
        assertEquals(null, LicenseClock.getInstance().getStoredKeypair());
    }

    /** The text of the screen shown now. */
    private static String text() {
        StringBuffer text = new StringBuffer();
        if (Phone.screen() instanceof ItemScreen) {
            ListItem[] items = ((ItemScreen) Phone.screen()).items;
            for (int i = 0; i < items.length; i++) {
                if (items[i] instanceof TextLabel2) {
                    text.append(((TextLabel2) items[i]).text);
                }
            }
        }
        return text.toString();
    }

    /** Waits for a screen that tells this text. */
    private static void dialog(final String part) throws InterruptedException {
        assertTrue(part + ", on screen: " + text(), Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return text().contains(part);
            }
        }, 10000));
    }
}
