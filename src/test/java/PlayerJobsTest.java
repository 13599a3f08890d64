import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player's jobs (J1, J5-J7, J27) from the home screen with the phone's keys: play with the time
 * moving, pause and go on, next and previous (joystick and hard keys), seek, stop, volume, repeat and
 * shuffle, the cover overlay, the track info page, and a video file.
 */
public class PlayerJobsTest {

    /** Hard keys of this run: 1 previous, 2 play/pause, 3 next, 0 stop. */
    private static final int PREVIOUS = Canvas.KEY_NUM1, PLAY_PAUSE = Canvas.KEY_NUM2, NEXT = Canvas.KEY_NUM3,
            STOP = Canvas.KEY_NUM0;

    @BeforeClass
    public static void startPhone() throws Exception {
        File music = new File(Phone.card("e"), "music");
        music.mkdirs();
        write(new File(music, "evening.wav"), tagged(new String[] {"TIT2", "Evening Song", "TPE1", "Test Artist",
            "TALB", "Test Album", "TYER", "2006"}, cover(), 440));
        write(new File(music, "night.wav"), tagged(new String[] {"TIT2", "Night Song", "TPE1", "Other Artist",
            "TALB", "Other Album", "TYER", "2007"}, null, 330));
        Phone.configure("player.usePLSongSel=0\nuseFastFwd=1\nhardkey.previousTrack=" + PREVIOUS
                + "\nhardkey.playPause=" + PLAY_PAUSE + "\nhardkey.nextTrack=" + NEXT + "\nhardkey.stop=" + STOP);
        Phone.start();
    }

    @Test
    public void playsFromTheHomeScreenWithTheTimeMoving() throws Exception {
        Phone.home();
        Phone.press(Phone.FIRE);
        final PlayerScreen player = playing();
        final String start = player.mediaTimeLabel.text;
        assertTrue(start, start.endsWith("/ 0:20"));
        assertTrue("time moves from " + start, Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return player.mediaTimeLabel.text.compareTo(start) > 0 && player.titleBar.text.equals(AppBase.getString("player.title.playing"));
            }
        }, 3000));

        // pause holds the time, play goes on from there with the same track
        Track track = PlaylistController.getCurrentTrack();
        Phone.press(Phone.FIRE);
        settled(3);
        long paused = MediaPlayback.getInstance().getMediaTimeMicros();
        Thread.sleep(500);
        assertEquals(paused, MediaPlayback.getInstance().getMediaTimeMicros());
        Phone.press(Phone.FIRE);
        settled(2);
        assertTrue(MediaPlayback.getInstance().getMediaTimeMicros() > paused);
        assertSame(track, PlaylistController.getCurrentTrack());
    }

    @Test
    public void nextPreviousSeekAndStopKeys() throws Exception {
        playing();
        Track first = PlaylistController.getCurrentTrack();
        Phone.press(Phone.RIGHT);
        Track second = nowPlaying(null, first);
        Phone.press(Phone.LEFT);
        nowPlaying(first, null);
        Phone.press(NEXT);
        nowPlaying(second, null);
        Phone.press(PREVIOUS);
        nowPlaying(first, null);

        // held, the next key seeks forward ten times as fast as it plays, and does not skip on release
        holdNext();
        assertSame(first, PlaylistController.getCurrentTrack());

        Phone.press(PLAY_PAUSE);
        settled(3);
        Phone.press(PLAY_PAUSE);
        settled(2);
        Phone.press(STOP);
        settled(4);
    }

    @Test
    public void trackPickedInTheLibraryPlaysAloneFromTheStart() throws Exception {
        playing();
        Track was = PlaylistController.getCurrentTrack();
        MediaPlayback.getInstance().player.setMediaTime(10000000);
        Phone.option(AppBase.getString("wp.cmd_mytracks"));
        LibraryJobsTest.shows(PlaylistController.loadedList);
        LibraryJobsTest.open("All tracks");
        Track picked = LibraryJobsTest.focus("Night Song".equals(was.title) ? "Evening Song" : "Night Song");
        Phone.press(Phone.FIRE);
        nowPlaying(picked, null);
        assertTrue(MediaPlayback.getInstance().getMediaTimeMicros() < 3000000);
    }

    @Test
    public void fileUriPlaybackPlaysByLocator() throws Exception {
        playing();
        Track was = PlaylistController.getCurrentTrack();
        // as useFileURIplayback=1 sets it: the engine opens the file:// locator itself
        MediaPlayback.getInstance().ready = true;
        try {
            Phone.press(Phone.RIGHT);
            nowPlaying(null, was);
            long at = MediaPlayback.getInstance().getMediaTimeMicros();
            Thread.sleep(500);
            assertTrue(MediaPlayback.getInstance().getMediaTimeMicros() > at);
        } finally {
            MediaPlayback.getInstance().ready = false;
        }
    }

    @Test
    public void volumeKeys() throws Exception {
        final PlayerScreen player = playing();
        Phone.press(Phone.DOWN);
        final int level = MediaPlayback.getDefaultVolume() == 100 ? 90 : MediaPlayback.getDefaultVolume() + 10;
        if (level == 90) {
            assertTrue(Phone.waitFor(volume(90), 2000));
        }
        Phone.press(Phone.UP);
        assertTrue(Phone.waitFor(volume(level), 2000));
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return ("Volume " + level + "%").equals(player.mediaTimeLabel.suffix);
            }
        }, 2000));
        Phone.press(Phone.DOWN);
        assertTrue(Phone.waitFor(volume(level - 10), 2000));
    }

    @Test
    public void repeatAndShuffleToggle() throws Exception {
        PlayerScreen player = playing();
        Phone.option("Repeat on");
        assertTrue(Playlist.isRepeat());
        assertSame(ImageCache.getImage("/play_repeat.png"), player.mediaTimeLabel.getIcon(1));
        Phone.option("Repeat off");
        Phone.option("Shuffle on");
        assertTrue(Playlist.isRandom());
        assertSame(ImageCache.getImage("/play_shuffle.png"), player.mediaTimeLabel.getIcon(1));
        Phone.option("Shuffle off");
        assertTrue(!Playlist.isRepeat() && !Playlist.isRandom());
    }

    @Test
    public void coverOverlayAndTrackInfo() throws Exception {
        playingEvening();
        // the cover overlay (the * key, or the options) shows the 40x40 cover in the middle of the screen;
        // without it, the cover sits beside the text
        PlayerScreen player = (PlayerScreen) Phone.screen();
        int middle = (player.getWidth() - 40) / 2;
        assertTrue(coverLeft(player) >= 0 && coverLeft(player) < middle);
        Phone.press(Canvas.KEY_STAR);
        assertEquals(middle, coverLeft(player));
        Phone.option("Hide cover");
        assertTrue(coverLeft(player) < middle);

        Phone.option("Track info");
        assertTrue(Phone.waitForScreen(SubtitledPage.class, 3000));
        SubtitledPage page = (SubtitledPage) Phone.screen();
        assertEquals("Track info", page.getBannerText());
        String info = ((TextLabel2) page.items[0]).text;
        assertTrue(info, info.indexOf("Evening Song") >= 0 && info.indexOf("Test Artist") >= 0
                && info.indexOf("Test Album") >= 0 && info.indexOf("2006") >= 0 && info.indexOf("evening.wav") >= 0);
    }

    @Test
    public void playerClearedFromTheCoverOverlayPaintsAsWithoutIt() throws Exception {
        PlayerScreen player = playingEvening();
        PlaylistController controller = (PlaylistController) Navigator.getInstance().current;
        Track evening = PlaylistController.getCurrentTrack();
        int[][] cleared = new int[2][];
        for (int overlay = 0; overlay < 2; overlay++) {
            controller.play(evening);
            nowPlaying(evening, null);
            if (overlay == 1) {
                Phone.press(Canvas.KEY_STAR);
                assertEquals((player.getWidth() - 40) / 2, coverLeft(player));
            }
            // playing again from stopped starts with stopPlayer(), which clears the player screen before the track is set
            Phone.press(STOP);
            settled(4);
            controller.stopPlayer();
            cleared[overlay] = Phone.pixels(player);
        }
        assertArrayEquals(cleared[0], cleared[1]);
    }

    @Test
    public void albumsListTracksDiscByDiscAndAddToAPlaylistFromACoveredAlbum() throws Exception {
        // one album on two discs: disc 2 track 1 comes first by name
        File alpha = new File(Phone.card("e"), "music/alpha.wav"), beta = new File(Phone.card("e"), "music/beta.wav");
        write(alpha, tagged(new String[] {"TIT2", "Alpha", "TPE1", "Band", "TALB", "Two Discs", "TPOS", "2/2", "TRCK", "1"}, null, 550));
        write(beta, tagged(new String[] {"TIT2", "Beta", "TPE1", "Band", "TALB", "Two Discs", "TPOS", "1/2", "TRCK", "5"}, null, 660));
        LibraryJobsTest.myTracks();
        LibraryJobsTest.rescan("//e/music/beta.wav");
        LibraryJobsTest.open("Albums");
        assertArrayEquals(new String[] {"Beta", "Alpha"}, LibraryJobsTest.labels(LibraryJobsTest.open("Two Discs").tracks));
        alpha.delete();
        beta.delete();
        LibraryJobsTest.myTracks();
        LibraryJobsTest.menu(PlaylistController.scanFsCmd);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return PlaylistController.loadedList.library.findTrackByName("//e/music/beta.wav") == null;
            }
        }, 5000));

        // Add to playlist from an album with a cover opens the selection, its one track ticked
        LibraryJobsTest.myTracks();
        LibraryJobsTest.open("Albums");
        LibraryJobsTest.open("Test Album");
        LibraryJobsTest.focus("Evening");
        LibraryJobsTest.menu(PlaylistController.addToPlaylistCommand);
        LibraryJobsTest.selecting();
        assertArrayEquals(new boolean[] {true}, ((PlaylistScreen) Phone.screen()).getSelectionState());
    }

    @Test
    public void videoFileOpensTheVideoPlayer() throws Exception {
        PlayerScreen player = playing();
        write(new File(Phone.card("e"), "music/clip.3gp"), new byte[4000]);
        Track clip = new Track("//e/music/clip.3gp");
        Track before = PlaylistController.getCurrentTrack();
        ((PlaylistController) Navigator.getInstance().current).play(clip);
        // the video player takes the clip, and the engine, which finds no 3GP box structure in it, refuses it: the error shown
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof SubtitledPage
                        && ((SubtitledPage) Phone.screen()).getBannerText().equals(AppBase.getString("playlist.err.title"));
            }
        }, 5000));
        assertTrue(player instanceof VideoPlayerCanvas);
        assertSame(clip, PlaylistController.getCurrentTrack());
        assertEquals(4, MediaPlayback.getInstance().getState());
        ((PlaylistController) Navigator.getInstance().current).play(before);
        nowPlaying(before, null);
    }

    @Test
    public void videoFilesAreListedAndPlayFromTheirHeaders() throws Exception {
        File harbourFile = new File(Phone.card("e"), "music/Film - Harbour.3gp");
        File trailerFile = new File(Phone.card("e"), "music/Film - Trailer.mp4");
        write(harbourFile, movie("3gp6", 18000, 96, 72, 15, false));
        write(trailerFile, movie("isom", 40000, 320, 240, 25, true));
        // Update library lists them in My tracks (MMP.properties maps .3gp and .mp4 to the engine's video types)
        LibraryJobsTest.myTracks();
        LibraryJobsTest.rescan("//e/music/Film - Harbour.3gp");
        assertTrue(Phone.waitFor(listed(true), 5000));
        LibraryJobsTest.open("All tracks");
        Track trailer = LibraryJobsTest.focus("Trailer");
        Phone.press(Phone.FIRE);
        nowPlaying(trailer, null);
        // the duration is the movie header's
        String time = ((PlayerScreen) Phone.screen()).mediaTimeLabel.text;
        assertTrue(time, time.endsWith("/ 0:40"));

        Phone.option(AppBase.getString("wp.cmd_mytracks"));
        LibraryJobsTest.shows(PlaylistController.loadedList);
        LibraryJobsTest.open("All tracks");
        final Track harbour = LibraryJobsTest.focus("Harbour");
        Phone.press(Phone.FIRE);
        nowPlaying(harbour, null);
        final PlayerScreen player = (PlayerScreen) Phone.screen();
        final String start = player.mediaTimeLabel.text;
        assertTrue(start, start.endsWith("/ 0:18"));
        assertTrue("time moves from " + start, Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return player.mediaTimeLabel.text.compareTo(start) > 0;
            }
        }, 3000));
        // the video area has the picture's size from the track header, in the middle of the screen
        VideoControl video = (VideoControl) MediaPlayback.getInstance().getVideoControl();
        assertEquals(96, video.getDisplayWidth());
        assertEquals(72, video.getDisplayHeight());
        assertEquals((player.getWidth() - 96) / 2, video.getDisplayX());

        // Options: Full screen, then its opposite; a key leaves full screen (and does no more)
        Phone.option(AppBase.getString("player.cmd.fsOn"));
        assertEquals(player.getWidth(), video.getDisplayWidth());
        Phone.option(AppBase.getString("player.cmd.fsOff"));
        assertEquals(96, video.getDisplayWidth());
        Phone.option(AppBase.getString("player.cmd.fsOn"));
        Phone.press(Phone.FIRE);
        assertEquals(96, video.getDisplayWidth());
        assertEquals(2, MediaPlayback.getInstance().getState());

        // holding the next key seeks through the frames at the file's frame rate, and the time runs up to the duration
        assertEquals(15, ((FramePositioningControl) MediaPlayback.getInstance().getFramePositioningControl()).mapTimeToFrame(1000000));
        holdNext();
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MediaPlayback.getInstance().getMediaTimeMicros() >= 17000000 && PlaylistController.getCurrentTrack() == harbour;
            }
        }, 12000));
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return PlaylistController.getCurrentTrack() != harbour;
            }
        }, 3000));

        // the card as before for the other tests
        harbourFile.delete();
        trailerFile.delete();
        LibraryJobsTest.myTracks();
        LibraryJobsTest.menu(PlaylistController.scanFsCmd);
        assertTrue(Phone.waitFor(listed(false), 5000));
    }

    // ---- steps through the program

    /** The player screen with a track playing (started from the home screen when none plays). */
    private static PlayerScreen playing() throws Exception {
        if (!(Phone.screen() instanceof PlayerScreen) || MediaPlayback.getInstance().getState() != 2) {
            Phone.home();
            Phone.press(Phone.FIRE);
        }
        assertTrue("on screen: " + Phone.screen(), Phone.waitForScreen(VideoPlayerCanvas.class, 5000));
        settled(2);
        return (PlayerScreen) Phone.screen();
    }

    /** The player screen with Evening Song (the track with a cover) playing. */
    private static PlayerScreen playingEvening() throws Exception {
        playing();
        for (int i = 0; !"Evening Song".equals(PlaylistController.getCurrentTrack().title); i++) {
            assertTrue(i < 3);
            Track was = PlaylistController.getCurrentTrack();
            Phone.press(NEXT);
            nowPlaying(null, was);
        }
        return (PlayerScreen) Phone.screen();
    }

    /** Waits until a track plays: the given one, or any but the given other one; answers it. */
    private static Track nowPlaying(final Track track, final Track notTrack) throws InterruptedException {
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                Track now = PlaylistController.getCurrentTrack();
                return (track == null ? now != notTrack : now == track) && MediaPlayback.getInstance().getState() == 2
                        && MediaPlayback.getInstance().player.getMediaTime() > 0;
            }
        }, 5000));
        // the command that started it ends before the next key is taken
        Thread.sleep(300);
        return PlaylistController.getCurrentTrack();
    }

    /** Paints the screen and answers where the cover's top left pixel is drawn (x), or -1. */
    private static int coverLeft(Canvas screen) {
        int width = screen.getWidth();
        int[] pixels = Phone.pixels(screen);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 160 && (i + 39 * width + 39 < pixels.length)
                    && (pixels[i + 39 * width + 39] & 0xFFFFFF) == (234 << 16 | 234 << 8 | 160)) {
                return i % width;
            }
        }
        return -1;
    }

    /** Holds the next key on the player long enough to seek: the time moves on by more than five seconds. */
    private static void holdNext() throws InterruptedException {
        PlayerScreen player = (PlayerScreen) Phone.screen();
        long before = MediaPlayback.getInstance().getMediaTimeMicros();
        player.keyPressed(Phone.RIGHT);
        Thread.sleep(600);
        player.keyRepeated(Phone.RIGHT);
        player.keyReleased(Phone.RIGHT);
        assertTrue(MediaPlayback.getInstance().getMediaTimeMicros() > before + 5000000);
    }

    /** The library holds both video files, or neither. */
    private static Phone.Condition listed(final boolean both) {
        return new Phone.Condition() {
            public boolean holds() {
                ItemHolder library = PlaylistController.loadedList.library;
                return (library.findTrackByName("//e/music/Film - Harbour.3gp") != null) == both
                        && (library.findTrackByName("//e/music/Film - Trailer.mp4") != null) == both;
            }
        };
    }

    /** Waits for the playback state (2 playing, 3 paused, 4 none) and for the command that made it to end. */
    private static void settled(final int state) throws InterruptedException {
        assertTrue("state " + state, Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MediaPlayback.getInstance().getState() == state;
            }
        }, 5000));
        Thread.sleep(300);
    }

    /** The program's volume and the level of the playing player's VolumeControl are both at the level. */
    private static Phone.Condition volume(final int level) {
        return new Phone.Condition() {
            public boolean holds() {
                VolumeControl control = (VolumeControl) MediaPlayback.getInstance().player.getControl("VolumeControl");
                return MediaPlayback.getDefaultVolume() == level && control.getLevel() == level;
            }
        };
    }

    // ---- files for the memory card

    /** A 20-second 8 kHz tone as a WAV file with an ID3v2.3 tag in front: text frames, and a cover (PNG) when given. */
    static byte[] tagged(String[] frames, byte[] cover, int hertz) throws Exception {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length + (cover == null ? 0 : 2); i += 2) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(0);
            if (i < frames.length) {
                body.write(frames[i + 1].getBytes("ISO-8859-1"));
            } else {
                body.write("image/png\0\3\0".getBytes("ISO-8859-1"));
                body.write(cover);
            }
            tag.write((i < frames.length ? frames[i] : "APIC").getBytes("ISO-8859-1"));
            tag.write(new byte[] {0, (byte) (body.size() >> 16), (byte) (body.size() >> 8), (byte) body.size(), 0, 0});
            body.writeTo(tag);
        }
        int n = tag.size(), rate = 8000, samples = rate * 20;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 127), (byte) (n >> 14 & 127), (byte) (n >> 7 & 127),
            (byte) (n & 127)});
        tag.writeTo(file);
        file.write("RIFF".getBytes("ISO-8859-1"));
        int[] header = {36 + samples, 0x45564157, 0x20746d66, 16, 1 | 1 << 16, rate, rate, 1 | 8 << 16, 0x61746164, samples};
        for (int i = 0; i < header.length; i++) {
            file.write(new byte[] {(byte) header[i], (byte) (header[i] >> 8), (byte) (header[i] >> 16), (byte) (header[i] >> 24)});
        }
        for (int i = 0; i < samples; i++) {
            file.write((int) (128 + 60 * Math.sin(2 * Math.PI * hertz * i / rate)));
        }
        return file.toByteArray();
    }

    /** A 40x40 PNG cover. */
    private static byte[] cover() throws Exception {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                image.setRGB(x, y, x * 6 << 16 | y * 6 << 8 | 160);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * A 3GP/MP4 file (ISO base media file format): ftyp, and a moov box with the movie header (mvhd: time scale
     * 1000, the duration) and one video track (tkhd with the picture size in 16.16 fixed point; mdia with mdhd,
     * hdlr 'vide' and the sample times, stts, for the frame rate), with the media data box (mdat) before or after it.
     */
    static byte[] movie(String brand, int millis, int width, int height, int fps, boolean dataFirst) throws Exception {
        int[] mvhd = new int[25], tkhd = new int[21];
        mvhd[3] = 1000;
        mvhd[4] = millis;
        tkhd[3] = 1;
        tkhd[5] = millis;
        tkhd[19] = width << 16;
        tkhd[20] = height << 16;
        byte[] none = new byte[0];
        byte[] stbl = box("stbl", new int[0], box("stts", new int[] {0, 1, millis * fps / 1000, 600 / fps}, none));
        byte[] mdia = box("mdia", new int[0], join(box("mdhd", new int[] {0, 0, 0, 600, millis * 600 / 1000, 0}, none),
            join(box("hdlr", new int[] {0, 0, 0x76696465, 0, 0, 0, 0}, none), box("minf", new int[0], stbl))));
        byte[] moov = box("moov", new int[0], join(box("mvhd", mvhd, none), box("trak", new int[0], join(box("tkhd", tkhd, none), mdia))));
        byte[] mdat = box("mdat", new int[100], none);
        return join(box("ftyp", new int[] {0, 0}, brand.getBytes("ISO-8859-1")), dataFirst ? join(mdat, moov) : join(moov, mdat));
    }

    /** A box: its size and type, 32-bit words, then the boxes (or bytes) inside. */
    private static byte[] box(String type, int[] words, byte[] inside) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(8 + 4 * words.length + inside.length);
        out.writeBytes(type);
        for (int i = 0; i < words.length; i++) {
            out.writeInt(words[i]);
        }
        out.write(inside);
        return bytes.toByteArray();
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
