import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the program as MicroEmulator runs it (org.microemu.app.Headless in this JVM, the
 * descriptor music-player.jad, the shop stand-in on its port) with a memory card of its own, and presses
 * the phone's keys. One start per JVM: the build gives each test class its own.
 */
public final class Phone {

    /** Key codes of MicroEmulator's default device. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The folder MicroEmulator takes as user.home; the card is card("e") and card("c"). */
    public static final File HOME = new File(System.getProperty("java.io.tmpdir"), "phone-" + System.nanoTime());

    private static MIDlet midlet;

    /** Keys for MMPtest.properties and lines for the descriptor, set before the start. */
    private static String settings = "", descriptor = "";

    /** The ports of this run's shop stand-in and SMS receiver (free ones, so that runs don't meet). */
    public static int shopPort, smsPort;

    private Phone() {
    }

    /** A folder of the memory card (root "c" or "e"). */
    public static File card(String root) {
        File dir = new File(HOME, ".microemulator/filesystem/" + root);
        dir.mkdirs();
        return dir;
    }

    /** Copies a file of stubs/shop/media onto the card as root/path. */
    public static File putMedia(String media, String root, String path) throws IOException {
        File target = new File(card(root), path);
        target.getParentFile().mkdirs();
        InputStream in = new java.io.FileInputStream(new File("stubs/shop/media", media));
        OutputStream out = new FileOutputStream(target);
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
        return target;
    }

    /** Copies the shop stand-in's container of a track onto the card as root/path (the stand-in starts at need). */
    public static File putShopTrack(int id, String root, String path) throws IOException {
        if (shopPort == 0) {
            shopPort = shop.ShopServer.start(0);
        }
        File target = new File(card(root), path);
        target.getParentFile().mkdirs();
        InputStream in = new java.net.URL("http://localhost:" + shopPort + "/content/" + id + ".sdc").openStream();
        java.nio.file.Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        in.close();
        return target;
    }

    /** Keys ("key=value" lines) that override MMP.properties, through MMPtest.properties on the card. */
    public static void configure(String properties) {
        settings += properties + "\n";
    }

    /** Lines ("Key: value") added to the descriptor. */
    public static void describe(String lines) {
        descriptor += lines + "\n";
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    /** Starts the shop stand-in and the program, and waits for its home (wheel) screen. */
    public static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        card("c");
        card("e");
        System.setProperty("user.home", HOME.getPath());
        System.setProperty("java.awt.headless", "true");
        System.setProperty("phone.imsi", "001010123456789");
        System.setProperty("phone.imei", "350000000000017");
        if (shopPort == 0) {
            shopPort = shop.ShopServer.start(0);
        }
        java.net.DatagramSocket probe = new java.net.DatagramSocket();
        smsPort = probe.getLocalPort();
        probe.close();
        write(new File(card("e"), "music/MMPtest.properties"), settings
                + "server.1.shop=http://localhost:" + shopPort + "/shop\n"
                + "server.2.shop=http://localhost:" + shopPort + "/shop2\n");
        String jad = new String(java.nio.file.Files.readAllBytes(new File("music-player.jad").toPath()), "ISO-8859-1");
        final File phoneJad = new File(HOME, "phone.jad");
        write(phoneJad, jad.replaceAll("SMS-Port: \\d+", "SMS-Port: " + smsPort) + descriptor);
        // the MIDlet the descriptor names (MIDlet-1: name, icon, class)
        final String midletClass = jad.replaceAll("(?s).*MIDlet-1:[^\n]*,\\s*(\\S+)\\s*\n.*", "$1");
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                        "--propertiesjad", phoneJad.getPath(), midletClass});
            }
        };
        host.setDaemon(true);
        host.start();
        if (!waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null && screen() instanceof PlayerScreen2;
            }
        }, 20000)) {
            throw new IllegalStateException("the program did not reach its home screen: " + screen());
        }
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** The screen the program shows now. */
    public static Displayable screen() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    /** Presses the soft key that shows the command of this label: MicroEmulator runs that command. */
    public static void softKey(String label) throws InterruptedException {
        java.util.Vector buttons = org.microemu.device.DeviceFactory.getDevice().getSoftButtons();
        for (int i = 0; i < buttons.size(); i++) {
            javax.microedition.lcdui.Command c = ((org.microemu.device.impl.SoftButton) buttons.elementAt(i)).getCommand();
            if (c != null && c.getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, screen());
                Thread.sleep(100);
                return;
            }
        }
        throw new IllegalStateException("no soft key " + label + " on " + screen());
    }

    /** Presses and releases a key on the current screen. */
    public static void press(int keyCode) throws InterruptedException {
        Displayable d = screen();
        if (d instanceof PlayerScreen2) {
            ((PlayerScreen2) d).keyPressed(keyCode);
            ((PlayerScreen2) d).keyReleased(keyCode);
        } else if (d instanceof PlayerScreen) {
            ((PlayerScreen) d).keyPressed(keyCode);
            ((PlayerScreen) d).keyReleased(keyCode);
        } else if (d instanceof ItemScreen) {
            ((ItemScreen) d).keyPressed(keyCode);
            ((ItemScreen) d).keyReleased(keyCode);
        } else {
            throw new IllegalStateException("no key screen: " + d);
        }
        Thread.sleep(100);
    }

    /** A state of the program a test waits for. */
    public interface Condition {
        boolean holds();
    }

    /** Waits up to millis for the condition; tells whether it came. */
    public static boolean waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** Waits for a screen of the given class. */
    public static boolean waitForScreen(final Class type, long millis) throws InterruptedException {
        return waitFor(new Condition() {
            public boolean holds() {
                return type.isInstance(screen());
            }
        }, millis);
    }

    /** The running MIDlet (the program's MidletHost). */
    public static MIDlet midlet() {
        return midlet;
    }

    // ---- steps through the program that several test classes take

    private static void check(boolean holds, String what) {
        if (!holds) {
            throw new AssertionError(what + ", on screen: " + screen() + " " + text());
        }
    }

    /** Shows the home screen and brings its wheel's focus back to the centre (play). */
    public static void home() throws InterruptedException {
        Navigator.getInstance().showHome();
        check(waitForScreen(PlayerScreen2.class, 5000), "home screen");
        Thread.sleep(200);
        int[] towardsCentre = {RIGHT, DOWN, LEFT, UP};
        for (int i = 0; i < 4; i++) {
            if (PlayerScreen2.focused == PlayerScreen2.buttons[i]) {
                press(towardsCentre[i]);
            }
        }
    }

    /** From the home screen into the shop, up to its first page (the choice of shops). */
    public static ShopScreen openShop() throws InterruptedException {
        home();
        press(RIGHT);
        press(FIRE);
        return shopPage(null);
    }

    /** From the home screen into the shop of this name (one of the choice of shops), up to its start page. */
    public static ShopScreen openShop(String name) throws InterruptedException {
        openShop();
        shopEntry(name);
        return shopPage(name);
    }

    /** Waits until the shop shows its page of this title (or any page), loaded and taking keys. */
    public static ShopScreen shopPage(final String title) throws InterruptedException {
        check(waitFor(new Condition() {
            public boolean holds() {
                return screen() instanceof ShopScreen && ((ShopScreen) screen()).inputEnabled
                        && (title == null || title.equals(((ShopScreen) screen()).getBannerText()))
                        && Navigator.getInstance().current instanceof ShopController
                        && ShopController.getLoader((ShopController) Navigator.getInstance().current) == null;
            }
        }, 20000), "shop page " + title);
        return (ShopScreen) screen();
    }

    /** Moves down the shop page to the entry whose text starts so, and fires it. */
    public static void shopEntry(String textStart) throws InterruptedException {
        ShopScreen page = (ShopScreen) screen();
        for (int i = 0; i <= page.entries.length; i++) {
            int at = page.getIndex();
            if (at >= 0 && page.entries[at].text.startsWith(textStart)) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no shop entry " + textStart);
    }

    /** Opens the screen's options unless shown, and picks the entry of this text by its number key. */
    public static void option(String text) throws InterruptedException {
        if (!(screen() instanceof TrackSelectionMenu)) {
            softKey(AppBase.getString("player.cmd.options"));
            check(waitForScreen(TrackSelectionMenu.class, 3000), "options");
        }
        final TrackSelectionMenu menu = (TrackSelectionMenu) screen();
        for (int i = 0; i < menu.entries.length; i++) {
            if (menu.entries[i].text.equals(text)) {
                press(javax.microedition.lcdui.Canvas.KEY_NUM1 + i);
                check(waitFor(new Condition() {
                    public boolean holds() {
                        return screen() != menu;
                    }
                }, 3000), "menu left");
                Thread.sleep(200);
                return;
            }
        }
        throw new AssertionError("no option " + text);
    }

    /** The texts of the page shown (its text items); "" on another screen. */
    public static String text() {
        StringBuffer text = new StringBuffer();
        if (screen() instanceof ItemScreen) {
            ListItem[] items = ((ItemScreen) screen()).items;
            for (int i = 0; items != null && i < items.length; i++) {
                if (items[i] instanceof TextLabel2) {
                    text.append(((TextLabel2) items[i]).text);
                }
            }
        }
        return text.toString();
    }

    /** Waits for a page (message or menu, not a download's progress) of this title. */
    public static void waitForPage(final String title) throws InterruptedException {
        check(waitFor(new Condition() {
            public boolean holds() {
                return screen() instanceof ItemScreen && !(screen() instanceof DownloadProgressPage)
                        && title.equals(((ItemScreen) screen()).getBannerText());
            }
        }, 20000), "page " + title);
    }

    /** Waits for a page that tells this text. */
    public static void waitForText(final String part) throws InterruptedException {
        check(waitFor(new Condition() {
            public boolean holds() {
                return text().indexOf(part) >= 0;
            }
        }, 10000), part);
    }

    /** Paints the screen as the display would and gives its pixels. */
    public static int[] pixels(javax.microedition.lcdui.Canvas screen) {
        int width = screen.getWidth(), height = screen.getHeight();
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(width, height);
        ((Paintable) screen).paint2(shot.getGraphics());
        int[] pixels = new int[width * height];
        shot.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }
}
