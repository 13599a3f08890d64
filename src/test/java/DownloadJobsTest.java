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
 * a preview plays, a download lands in the library, an aborted download is listed under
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
        Phone.shopEntry("Preview");
        previewPlaying();
        Player player = MediaPlayback.getInstance().player;
        // the preview is the track's first half: 6000 bytes of 8000 a second
        assertEquals(750000, player.getDuration());
        // played to its end, the shop's track page comes back
        Phone.shopPage("Morning Tone");
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void downloadLandsInTheLibrary() throws Exception {
        trackPage(3, "Square Dance");
        Phone.shopEntry("Download");
        downloaded("SquareDancePulseTrain.sdc", body(3));
        // playing it while it loads needs a licence, which the shop stand-in never gives: the DRM's message
        // (a track without its licence plays its public part: DrmJobsTest)
        Phone.waitForPage("Download");
        Phone.softKey("OK");
        Phone.shopPage("Square Dance");
    }

    @Test
    public void abortedDownloadIsPendingAndResumesWithARangeRequest() throws Exception {
        ShopServer.rate = 1000;
        trackPage(2, "Low Hum");
        Phone.shopEntry("Download");
        final File file = new File(Phone.card("e"), "music/LowHumTheSineWaves.sdc");
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return file.length() >= 4096;
            }
        }, 20000));
        Phone.softKey("Cancel");
        Phone.waitForPage("Cancel download");
        Phone.softKey("Yes");
        Phone.waitForPage("Download cancelled");
        ShopServer.rate = 0;
        int kept = (int) file.length();
        assertTrue(kept < 12000);
        Phone.softKey("Shop");
        Phone.shopPage("Low Hum");

        // the library brought up to date: Pending downloads, the track
        library();
        assertEquals(1, PlaylistController.loadedList.songs.size2());
        LibraryJobsTest.focus("Pending downloads");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                Track t = ((PlaylistScreen) Phone.screen()).getCurrentSong();
                return t != null && t.path.endsWith("/LowHumTheSineWaves.sdc");
            }
        }, 5000));
        assertFalse(((PlaylistScreen) Phone.screen()).getCurrentSong().isMetadataLoaded());
        Phone.press(Phone.FIRE);
        Phone.waitForPage("Resume download");
        byte[] body = body(2);
        ShopServer.ranges.clear();
        Phone.softKey("Yes");
        Track track = downloaded("LowHumTheSineWaves.sdc", body);
        assertEquals("bytes=-" + (track.getFileSize() - kept), ShopServer.ranges.get(0));
        assertEquals(1, ShopServer.ranges.size());
        // the emptied pending list is no longer the one that plays: My tracks opens the library
        Phone.waitForPage("Download");
        Phone.softKey("OK");
        LibraryJobsTest.myTracks();
    }

    @Test
    public void secondDownloadAsksBeforeOverwriting() throws Exception {
        trackPage(4, "Two Notes");
        Phone.shopEntry("Download");
        byte[] body = body(4);
        downloaded("TwoNotesPulseTrain.sdc", body);
        Phone.waitForPage("Download");
        Phone.softKey("OK");
        Phone.shopPage("Two Notes");
        ShopServer.ranges.clear();
        Phone.shopEntry("Download");
        Phone.waitForPage("Track exists");
        Phone.softKey("No");
        Phone.shopPage("Two Notes");
        assertTrue(ShopServer.ranges.isEmpty());
        Phone.shopEntry("Download");
        Phone.waitForPage("Track exists");
        Phone.softKey("Yes");
        downloaded("TwoNotesPulseTrain.sdc", body);
        assertEquals(Arrays.asList(""), ShopServer.ranges);
    }

    // ---- steps through the program, shared with SmsTest

    /** Waits until a preview plays on its progress page. */
    static void previewPlaying() throws InterruptedException {
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof DownloadProgressPage && ((DownloadProgressPage) Phone.screen()).preview
                        && MediaPlayback.getInstance().getState() == 2;
            }
        }, 20000));
    }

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

    /** From the home screen, Options, "Update library": the library is read again and its lists shown. */
    static void library() throws InterruptedException {
        Phone.home();
        Phone.option(AppBase.getString("dummy_syncPlaylist"));
        assertTrue(Phone.waitForScreen(PlaylistScreen.class, 10000));
    }

    /** The shop stand-in's address. */
    static String shop() {
        return "http://localhost:" + Phone.shopPort;
    }

    /** From the home screen, opens the shop at a track's page (as a message's link does). */
    static ShopScreen trackPage(int id, String title) throws InterruptedException {
        Phone.home();
        Navigator.getInstance().openWheel(new String[] {shop() + "/shop/track?id=" + id});
        return Phone.shopPage(title);
    }
}
