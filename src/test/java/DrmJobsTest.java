import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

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
        track = Phone.putShopTrack(3, "e", "music/Square Dance.sdc");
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
        Phone.home();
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
        Phone.waitForText(AppBase.getString("err.download.anyErr") + "(Forbidden)");
        assertArrayEquals(trackBytes, Files.readAllBytes(track.toPath()));
        Phone.softKey("OK");
    }

    @Test
    public void trackInfoTellsTheLicenceState() throws Exception {
        useShop();
        LibraryJobsTest.myTracks();
        Phone.press(Phone.FIRE);
        Phone.option(AppBase.getString("ti.title"));
        Phone.waitForText(AppBase.getString("lt.unlimitedPlayback"));
        assertTrue(Phone.text().contains(AppBase.formatString("lt.isInvalid", new String[] {"407"})));
    }

    @Test
    public void subscriptionLicenceFromTheShopIsRefused() throws Exception {
        useShop();
        Phone.shopEntry("Subscription licence");
        Phone.waitForText(AppBase.getString("err.download.anyErr") + "(Forbidden)");
        Phone.softKey("OK");
    }

    // ---- steps through the program

    /** From the home screen into the first shop, up to its start page (the first use makes the device keys). */
    private static void useShop() throws InterruptedException {
        ShopServer.identities.clear();
        Phone.openShop("Demo Shop");
        assertFalse(ShopServer.identities.isEmpty());
        assertEquals(null, LicenseClock.getInstance().getStoredKeypair());
    }
}
