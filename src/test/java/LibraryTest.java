import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under the library's jobs (LibraryJobsTest runs the jobs): playlist files, hidden tracks,
 * tags and genres, and searching, sorting and stepping through a list.
 */
public class LibraryTest {
    private MemoryCard card;

    @Before
    public void setUp() {
        card = MemoryCard.install();
        Playlist.setPlayRepeat(false);
        Playlist.setPlayRandom(false);
    }

    /** An MP3 file: an ID3v2.3 tag with the given text frames (id, text pairs), then audio bytes. */
    static byte[] mp3(String[] frames) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            byte[] text = frames[i + 1].getBytes("ISO8859_1");
            body.write(frames[i].getBytes("ISO8859_1"));
            int size = text.length + 1;
            body.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
            body.write(text);
        }
        int size = body.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0,
            (byte) ((size >> 21) & 127), (byte) ((size >> 14) & 127), (byte) ((size >> 7) & 127), (byte) (size & 127)});
        body.writeTo(file);
        file.write(new byte[5000]);
        return file.toByteArray();
    }

    static ValueItem list(String[] titleArtist) {
        ValueItem list = new ValueItem("test", false, 2);
        list.tracks = new Track[titleArtist.length / 2];
        for (int i = 0; i < list.tracks.length; i++) {
            list.tracks[i] = new Track("//c/music/" + i + ".mp3", "audio/mpeg", titleArtist[2 * i], titleArtist[2 * i + 1]);
        }
        return list;
    }

    static String[] titles(Track[] tracks) {
        String[] titles = new String[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            titles[i] = tracks[i].title;
        }
        return titles;
    }

    @Test
    public void tagsAndGenreNamesComeFromTheFile() throws Exception {
        card.config.dictionary.table.put("genres",
            "Blues;Classic Rock;Country;Dance;Disco;Funk;Grunge;Hip-Hop;Jazz;Metal;New Age;Oldies;Other;Pop;R&B;Rap;Reggae;Rock");
        card.put("//c/music/x.mp3", mp3(new String[] {"TIT2", "Angie", "TPE1", "Stones", "TALB", "Best", "TCON", "(17)Live"}));

        Track track = new Track("//c/music/x.mp3");
        assertEquals("Angie", track.title);
        assertEquals("Stones", track.artist);
        assertEquals("Best", track.album);
        assertEquals("Rock", track.getGenres()[0].toString());

        ItemHolder all = new ItemHolder();
        all.tracks = new Track[] {track};
        GenreList genres = new GenreList();
        genres.load(all);
        assertEquals("Rock [1]", genres.tracks[0].artist);
        assertSame(track, genres.filterByGenre(genres.tracks[0].getGenres()[0]).tracks[0]);
    }

    @Test
    public void playlistFileKeepsNameAndTrackPaths() throws Exception {
        ItemHolder all = new ItemHolder();
        all.tracks = list(new String[] {"A", "x", "B", "y"}).tracks;

        Playlist2 saved = new Playlist2("Road");
        saved.tracks = new Track[] {all.tracks[1], all.tracks[0]};
        saved.activate();
        assertEquals("Road\n//c/music/1.mp3\n//c/music/0.mp3\n", card.text(saved.path));

        // relative paths are read against the playlist's folder; unknown files are dropped
        card.put("//c/music/old.playlist", "Old\n0.mp3\n//c/music/gone.mp3\n".getBytes("ISO8859_1"));
        Playlist2 loaded = Playlist2.load("//c/music/old.playlist", all);
        assertEquals("Old", loaded.getText());
        assertArrayEquals(new Track[] {all.tracks[0]}, loaded.tracks);

        loaded.delete();
        assertFalse(card.exists("//c/music/old.playlist"));
    }

    @Test
    public void hiddenTracksStayHiddenAfterARestart() throws Exception {
        card.config.userSettings.put("showHideTrackCmd", "1");
        Track[] tracks = list(new String[] {"A", "x", "B", "y"}).tracks;
        new HiddenTrackStore().saveHidden(tracks, new boolean[] {false, true});

        HiddenTrackStore store = new HiddenTrackStore();
        assertArrayEquals(new Track[] {tracks[0]}, store.filterVisible(tracks));
        assertTrue(store.markHidden(tracks)[1]);
    }

    @Test
    public void searchNeedsEveryWordOfTheShownName() {
        ValueItem list = list(new String[] {"Cd", "Ab", "Cd", "Xy", "Ef", "Ab"});
        list.applyMode(1);
        assertArrayEquals(new Track[] {list.tracks[0]}, list.search("ab cd"));
        assertEquals(3, list.search("").length);
    }

    @Test
    public void sortOrdersByTheShownName() {
        ValueItem list = list(new String[] {"b", "z", "a", "y", "c", "x"});
        list.applyMode(1);
        assertArrayEquals(new String[] {"a", "b", "c"}, titles(list.tracks));
        list.applyMode(2);
        assertArrayEquals(new String[] {"c", "a", "b"}, titles(list.tracks));
        list.applyMode(3);
        assertEquals(3, list.size2());
        assertEquals(3, list.search(null).length);
    }

    @Test
    public void nextAndPreviousWrapSkipUnplayableAndFollowRepeat() {
        ValueItem list = list(new String[] {"a", "", "b", "", "c", ""});
        Track[] t = list.tracks;
        assertSame(t[0], list.next(t[2]));
        assertSame(t[2], list.previous(t[0]));

        t[1].markCoverChecked();
        assertSame(t[2], list.nextPlayable(t[0], true, false));
        assertSame(t[0], list.previousPlayable(t[2], true, false));

        Playlist.setPlayRepeat(true);
        assertTrue(Playlist.isRepeat());
        assertSame(t[0], list.nextPlayable(t[0], false, false));
        assertSame(t[2], list.nextPlayable(t[0], true, false));
    }

    @Test
    public void randomPlayNeverRepeatsTheCurrentTrack() {
        ValueItem list = list(new String[] {"a", "", "b", "", "c", ""});
        Playlist.setPlayRandom(true);
        for (int i = 0; i < 20; i++) {
            assertNotSame(list.tracks[1], list.nextPlayable(list.tracks[1], true, false));
        }
    }
}
