import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application core as the start builds it: FileStorage reading /MMP.properties, the user
 * settings file on the record store and on a JSR-75 file, the skin and the English strings.
 * MicroEmulator runs headless in this JVM to give record stores and the memory card.
 */
public class CoreTest {

    /** Test helper: a MIDlet that only gives the tests MicroEmulator's context. */
    public static final class HostMidlet extends MIDlet {
        static volatile HostMidlet started;

        protected void startApp() { started = this; }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }

    private static File home;

    @BeforeClass
    public static void startHost() throws Exception {
        home = new File(System.getProperty("java.io.tmpdir"), "coretest" + System.nanoTime());
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        AppConfig.setLoadDictionary(true);
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {
                    "--appclassloader", "system", "--rms", "memory", HostMidlet.class.getName() });
            }
        };
        host.setDaemon(true);
        host.start();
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
        assertEquals(60000L, AppConfig.getConnectTimeoutMillis());
        assertEquals(2, config.configSections.length);
        assertEquals("Demo Shop", config.configSections[0].name);
        assertEquals("http://localhost:8765/shop?VER=1261", config.configSections[0].url);
    }

    @Test
    public void userSettingsKeptInRecordStore() throws Exception {
        start().config.setUserInt("fontSize", 3);
        String[] stores = RecordStore.listRecordStores();
        assertTrue(java.util.Arrays.asList(stores).contains("DigiCont.properties"));
        assertEquals(3, start().config.getUserInt("fontSize", 0));
    }

    @Test
    public void userSettingsKeptInFileWhereTestPropertiesPointThem() throws Exception {
        File testProperties = new File(home, ".microemulator/filesystem/e/music/MMPtest.properties");
        testProperties.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(testProperties);
        out.write("jsr75.settings.path=c/\n".getBytes("ISO8859_1"));
        out.close();
        try {
            start().config.setUserBoolean("playRandom", true);
            assertTrue(new File(home, ".microemulator/filesystem/c/DigiCont.properties").exists());
            assertTrue(start().config.getUserBoolean("playRandom", false));
        } finally {
            testProperties.delete();
        }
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
        try {
            PageFactory.getInstance().getItem("icon.playlist.none_us");
            fail("a missing entry must throw, the icon fallbacks rest on it");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void stringTranslatedFromLanguageFile() {
        start();
        assertEquals("Settings", AppBase.getString("set.title"));
        assertEquals("3 of 5", AppBase.formatString("lt.remainingPlays.cnt", new Object[] { "3", "5" }));
    }
}
