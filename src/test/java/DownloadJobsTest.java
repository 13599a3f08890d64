import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.media.Player;

import shop.ShopServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Preview, download and resume (J18-J20), from the shop stand-in's track pages with the phone's keys:
 * a preview plays, a download lands in the library and plays, an aborted download is listed under
 * pending downloads and resumes with a Range request, and a second download asks before overwriting.
 */
public class DownloadJobsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void previewPlays() throws Exception {
        trackPage(1, "Morning Tone");
        choose("Preview");
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof DownloadProgressPage && ((DownloadProgressPage) Phone.screen()).preview
                        && MediaPlayback.getInstance().getState() == 2;
            }
        }, 10000));
        Player player = MediaPlayback.getInstance().player;
        // the preview is the track's first half: 6000 bytes of 8000 a second
        assertEquals(750000, player.getDuration());
        // played to its end, the shop's track page comes back
        trackPageShown("Morning Tone");
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void downloadLandsInTheLibraryAndPlays() throws Exception {
        trackPage(3, "Square Dance");
        choose("Download");
        downloaded("SquareDancePulseTrain.sdc", body(3));
        // playing it while it loads needs a licence, which the shop stand-in never gives: the DRM's message
        message("Download");
        Phone.softKey("OK");
        trackPageShown("Square Dance");
        // the library, All tracks, the track: its public part plays
        library();
        select(null, 1);
        Phone.press(Phone.FIRE);
        select("/SquareDancePulseTrain.sdc", 0);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MediaPlayback.getInstance().getState() == 2;
            }
        }, 10000));
        MediaPlayback.getInstance().release();
    }

    @Test
    public void abortedDownloadIsPendingAndResumesWithARangeRequest() throws Exception {
        ShopServer.rate = 1000;
        trackPage(2, "Low Hum");
        choose("Download");
        final File file = new File(Phone.card("e"), "music/LowHumTheSineWaves.sdc");
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return file.length() >= 4096;
            }
        }, 20000));
        Phone.softKey("Cancel");
        message("Cancel download");
        Phone.softKey("Yes");
        message("Download cancelled");
        ShopServer.rate = 0;
        int kept = (int) file.length();
        assertTrue(kept < 12000);
        Phone.softKey("Shop");
        trackPageShown("Low Hum");

        // the library brought up to date: Pending downloads, the track
        library();
        assertEquals(1, PlaylistController.loadedList.songs.size2());
        select(null, 7);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                Track t = ((PlaylistScreen) Phone.screen()).getCurrentSong();
                return t != null && t.path.endsWith("/LowHumTheSineWaves.sdc");
            }
        }, 5000));
        assertFalse(((PlaylistScreen) Phone.screen()).getCurrentSong().isMetadataLoaded());
        Phone.press(Phone.FIRE);
        message("Resume download");
        byte[] body = body(2);
        ShopServer.ranges.clear();
        Phone.softKey("Yes");
        Track track = downloaded("LowHumTheSineWaves.sdc", body);
        assertEquals("bytes=-" + (track.getFileSize() - kept), ShopServer.ranges.get(0));
        assertEquals(1, ShopServer.ranges.size());
    }

    @Test
    public void secondDownloadAsksBeforeOverwriting() throws Exception {
        trackPage(4, "Two Notes");
        choose("Download");
        byte[] body = body(4);
        downloaded("TwoNotesPulseTrain.sdc", body);
        message("Download");
        Phone.softKey("OK");
        trackPageShown("Two Notes");
        ShopServer.ranges.clear();
        choose("Download");
        message("Track exists");
        Phone.softKey("No");
        trackPageShown("Two Notes");
        assertTrue(ShopServer.ranges.isEmpty());
        choose("Download");
        message("Track exists");
        Phone.softKey("Yes");
        downloaded("TwoNotesPulseTrain.sdc", body);
        assertEquals(Arrays.asList(""), ShopServer.ranges);
    }

    // ---- steps through the program, shared with SmsTest

    /**
     * Waits for the download's progress page, then until the file on the card ends with the container's
     * key block and media as the shop sends them; returns the file's track in the library.
     */
    static Track downloaded(final String name, final byte[] body) throws Exception {
        assertTrue("progress page, on screen: " + Phone.screen(), Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof DownloadProgressPage && !((DownloadProgressPage) Phone.screen()).preview;
            }
        }, 20000));
        // its bar of received bytes spans the screen inside its margins
        Bounds bar = ((DownloadProgressPage) Phone.screen()).progressBar.bounds;
        assertTrue(bar.toString(), bar.height > 0 && bar.x > 0 && bar.x + bar.width == Phone.screen().getWidth() - bar.x);
        final File file = new File(Phone.card("e"), "music/" + name);
        final Track[] track = new Track[1];
        assertTrue(name + " complete and in the library", Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                try {
                    byte[] got = Files.readAllBytes(file.toPath());
                    if (got.length < body.length || !Arrays.equals(body, Arrays.copyOfRange(got, got.length - body.length, got.length))) {
                        return false;
                    }
                    Track[] tracks = PlaylistController.loadedList.getAllTracks().tracks;
                    for (int i = 0; i < tracks.length; i++) {
                        if (tracks[i].path.endsWith("/" + name) && tracks[i].getFileSize() == got.length) {
                            track[0] = tracks[i];
                            return true;
                        }
                    }
                } catch (Exception e) {
                    // not yet there
                }
                return false;
            }
        }, 30000));
        return track[0];
    }

    /** The part of the track's container after its header, as the shop sends it. */
    static byte[] body(int id) throws Exception {
        byte[] sent = StreamUtil.readBytes(new java.net.URL(shop() + "/content/" + id + ".sdc").openStream(), -1);
        int nul = 0;
        while (sent[nul] != 0) {
            nul++;
        }
        return Arrays.copyOfRange(sent, nul + 1, sent.length);
    }

    /** Moves down a library list to the track of that path end, or to the entry of that kind (rating). */
    static void select(final String path, final int rating) throws InterruptedException {
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                Track t = ((PlaylistScreen) Phone.screen()).getCurrentSong();
                if (t != null && (path == null ? t.rating == rating : t.path.endsWith(path))) {
                    return true;
                }
                try {
                    Phone.press(Phone.DOWN);
                } catch (InterruptedException e) {
                    return false;
                }
                return false;
            }
        }, 5000));
    }

    /** From the home screen, Options, "Update library": the library is read again and its lists shown. */
    static void library() throws InterruptedException {
        Navigator.getInstance().showHome();
        assertTrue(Phone.waitForScreen(PlayerScreen2.class, 5000));
        Phone.softKey("Options");
        message("Options");
        Phone.softKey("Select");
        assertTrue(Phone.waitForScreen(PlaylistScreen.class, 10000));
    }

    /** Waits for a message page (or menu) of that title. */
    static void message(final String title) throws InterruptedException {
        assertTrue("message " + title + ", on screen: " + Phone.screen(), Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof ItemScreen && !(Phone.screen() instanceof DownloadProgressPage)
                        && title.equals(((ItemScreen) Phone.screen()).getBannerText());
            }
        }, 20000));
    }

    /** The shop stand-in's address. */
    static String shop() {
        return "http://localhost:" + Phone.shopPort;
    }

    /** From the home screen, opens the shop at a track's page (as a message's link does). */
    static ShopScreen trackPage(int id, String title) throws InterruptedException {
        Navigator.getInstance().showHome();
        assertTrue(Phone.waitForScreen(PlayerScreen2.class, 5000));
        Navigator.getInstance().openWheel(new String[] {shop() + "/shop/track?id=" + id});
        return trackPageShown(title);
    }

    /** Waits for the shop's page of the given title, loaded and taking keys. */
    static ShopScreen trackPageShown(final String title) throws InterruptedException {
        assertTrue("shop page " + title + ", on screen: " + Phone.screen(), Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof ShopScreen && title.equals(((ShopScreen) Phone.screen()).getBannerText())
                        && ((ShopScreen) Phone.screen()).inputEnabled && Navigator.getInstance().current instanceof ShopController
                        && ShopController.getLoader((ShopController) Navigator.getInstance().current) == null;
            }
        }, 20000));
        return (ShopScreen) Phone.screen();
    }

    /** Moves down to the shop entry of that text and fires it. */
    static void choose(String text) throws InterruptedException {
        ShopScreen screen = (ShopScreen) Phone.screen();
        for (int i = 0; i <= screen.entries.length; i++) {
            int at = screen.getIndex();
            if (at >= 0 && screen.entries[at].text.equals(text)) {
                Phone.press(Phone.FIRE);
                return;
            }
            Phone.press(Phone.DOWN);
        }
        throw new AssertionError("no entry " + text);
    }
}
