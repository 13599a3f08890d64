/*
 * Starts the application core inside a headless MicroEmulator and checks what it loads:
 * configuration, record-store settings, the skin, the command labels and the formatted strings.
 * startHost runs once: it points user.home at a fresh temporary directory and launches the
 * emulator on a daemon thread, whose startApp publishes the MIDlet in HostMidlet.started. Every
 * test calls start, which builds a new FileStorage on that one MIDlet. Record stores live in
 * emulator memory for the whole run, so a setting written through one start can be read through
 * the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application core as the start builds it: FileStorage reading /MMP.properties, the user
 * settings on the record store (where no descriptor key puts them on a card: SettingsTest), the skin,
 * the command labels and the strings.
 * MicroEmulator runs headless in this JVM to give record stores and the memory card.
 */
public class CoreTest {

    /** Test helper: a MIDlet that only gives the tests MicroEmulator's context. */
    public static final class HostMidlet extends MIDlet {
        /**
         * Written on the emulator thread and polled by the test thread, hence volatile.
         */
        static volatile HostMidlet started;

        protected void startApp() { started = this; }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }

    @BeforeClass
    public static void startHost() throws Exception {
        // nanoTime makes the directory new for each run, so no earlier run's files are picked up.
        File home = new File(System.getProperty("java.io.tmpdir"), "coretest" + System.nanoTime());
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        AppConfig.setLoadDictionary(true);
        Thread host = new Thread() {
            public void run() {
                // The system class loader lets the emulator load this test's own MIDlet class;
                // "--rms memory" keeps record stores in memory.
                org.microemu.app.Headless.main(new String[] {
                    "--appclassloader", "system", "--rms", "memory", HostMidlet.class.getName() });
            }
        };
        // A daemon thread does not keep the JVM alive after the tests end.
        host.setDaemon(true);
        host.start();
        // Waits at most 200 × 50 ms = 10 s; if startApp never runs, started stays null and start
        // passes null to initialize.
        for (int i = 0; i < 200 && HostMidlet.started == null; i++) {
            Thread.sleep(50);
        }
    }

    private static FileStorage start() {
        FileStorage app = new FileStorage(null);
        app.initialize(HostMidlet.started);
        return app;
    }

    @Test
    public void configurationComesFromMmpProperties() {
        AppConfig config = start().config;
        assertEquals("/skin.properties", config.getString("skin.config.name"));
        // 60000 ms is a 60-second connect timeout.
        assertEquals(60000L, AppConfig.getConnectTimeoutMillis());
        assertEquals(2, config.configSections.length);
        assertEquals("Demo Shop", config.configSections[0].name);
        assertEquals("http://localhost:8765/shop?VER=1261", config.configSections[0].url);
    }

    /** True when a record store, read through RmsStore, holds the text. */
    private static boolean storeHolds(String text) throws Exception {
        // listRecordStores gives null when no store exists, hence the null check in the loop.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            // ISO8859_1 maps each byte to one char, so indexOf searches the raw record bytes.
            if (new String(StreamUtil.readBytes(new RmsStore(stores[i]).openInput(), -1), "ISO8859_1").indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void userSettingsKeptInRecordStore() throws Exception {
        start().config.setUserInt("fontSize", 3);
        assertTrue(storeHolds("fontSize"));
        // Read back through a second, fresh FileStorage rather than the one that wrote it.
        assertEquals(3, start().config.getUserInt("fontSize", 0));
    }

    /** A write larger than the record buffer is stored whole. */
    @Test
    public void bigRecordStoreWriteReadsBack() throws Exception {
        FileStorage app = start();
        // The 20000 bytes follow a pattern of i × 7 cut to a byte, so a chunk stored out of place
        // or lost makes the arrays differ.
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        // The "@rms/" path sends the storage to a record store, the case the test name covers.
        java.io.OutputStream out = app.openStorage("@rms/bigfile").openOutput();
        out.write(data);
        out.close();
        assertArrayEquals(data, StreamUtil.readBytes(app.openStorage("@rms/bigfile").openInput(), -1));
    }

    @Test
    public void skinEntryParsedByPageFactory() {
        start();
        TrackHeader page = (TrackHeader) PageFactory.getInstance().getItem("page.message");
        assertEquals("mediumPlainFont", page.name);
        assertEquals(0xFFFFFF, page.blockCount);
        assertEquals(20, page.endOffset);
        assertEquals("R", page.mimeType);
        SoftkeyBarItem keys = (SoftkeyBarItem) PageFactory.getInstance().getItem("softkeyBar.default");
        assertEquals(0x333399, keys.backgroundColor);
        // Lookups of a missing skin entry must throw IllegalArgumentException; returning null
        // would fail this test.
        try {
            PageFactory.getInstance().getItem("icon.playlist.none_us");
            fail("a missing entry must throw, the icon fallbacks rest on it");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Each entry of the skin file builds its widget, and each image it names is in the jar. */
    @Test
    public void everySkinEntryAndImageLoads() throws Exception {
        start();
        Hashtable skin = StreamUtil.loadProperties(
                getClass().getResourceAsStream(AppBase.getInstance().config.getString("skin.config.name")));
        for (Enumeration names = skin.keys(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            assertNotNull(name, PageFactory.getInstance().getItem(name));
            // Fields are split on commas; any field starting with "/" is taken as an image path,
            // and ImageCache.emptyImage as the sign that it failed to load.
            String[] fields = ((String) skin.get(name)).split(",");
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].trim().startsWith("/")) {
                    assertNotSame(name, ImageCache.emptyImage, ImageCache.getImage(fields[i].trim()));
                }
            }
        }
        // images the screens load by their own names (splash, player status, cover art)
        String[] images = { "/default_bg.png", "/splash_title.png", "/splash_logo.png",
                "/play_keyguard.png", "/play_pause.png", "/play_repeat.png", "/play_shuffle.png",
                "/player_next_doing.png", "/player_prev_doing.png", "/OutOfMemory.png" };
        for (int i = 0; i < images.length; i++) {
            assertNotSame(images[i], ImageCache.emptyImage, ImageCache.getImage(images[i]));
        }
    }

    /** Every command the screens show has its text in the language file. */
    @Test
    public void everyCommandLabelIsTranslated() throws Exception {
        start();
        Class[] owners = { Command2.class, PlaylistController.class, PlayerScreen.class, VideoPlayerCanvas.class,
                InputPage.class, MediaDownloadTask.class, JmpCommandHandler.class };
        for (int i = 0; i < owners.length; i++) {
            java.lang.reflect.Field[] fields = owners[i].getDeclaredFields();
            for (int j = 0; j < fields.length; j++) {
                // Only static fields of type Command2 are checked; setAccessible reaches private
                // ones, and get(null) works because they are static.
                if (java.lang.reflect.Modifier.isStatic(fields[j].getModifiers())
                        && fields[j].getType() == Command2.class) {
                    fields[j].setAccessible(true);
                    Command2 command = (Command2) fields[j].get(null);
                    // endOfMediaCommand is the player's end-of-track event, never shown
                    if (command != null && command.label.length() > 0 && !fields[j].getName().equals("endOfMediaCommand")) {
                        assertTrue(owners[i].getName() + "." + fields[j].getName(), AppBase.hasString(command.label));
                    }
                }
            }
        }
    }

    @Test
    public void stringFilledInFromLanguageFile() {
        start();
        // The language file's entry must place the two arguments so that "3" and "5" give "3 of
        // 5".
        assertEquals("3 of 5", AppBase.formatString("lt.remainingPlays.cnt", new Object[] { "3", "5" }));
    }
}
