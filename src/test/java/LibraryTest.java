import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under the library's jobs (LibraryJobsTest runs the jobs) that the jobs' own files don't
 * reach: genre numbers, searching by several words, and stepping through a list (wrap, unplayable
 * entries, repeat, shuffle).
 */
public class LibraryTest {
    private MemoryCard card;

    @Before
    public void setUp() {
        card = MemoryCard.install();
        Playlist.setPlayRepeat(false);
        Playlist.setPlayRandom(false);
    }

    static ValueItem list(String[] titleArtist) {
        ValueItem list = new ValueItem("test", false, 2);
        list.tracks = new Track[titleArtist.length / 2];
        for (int i = 0; i < list.tracks.length; i++) {
            list.tracks[i] = new Track("//c/music/" + i + ".mp3", "audio/mpeg", titleArtist[2 * i], titleArtist[2 * i + 1]);
        }
        return list;
    }

    /** A genre an ID3 tag gives by its number, "(17)", is named from the language file's list of genres. */
    @Test
    public void genreNumberNamesItsGenre() throws Exception {
        card.config.dictionary.table.put("genres",
            "Blues;Classic Rock;Country;Dance;Disco;Funk;Grunge;Hip-Hop;Jazz;Metal;New Age;Oldies;Other;Pop;R&B;Rap;Reggae;Rock");
        card.put("//c/music/x.mp3", PlayerJobsTest.tagged(new String[] {"TCON", "(17)Live"}, null, 440));
        assertEquals("Rock", new Track("//c/music/x.mp3").getGenres()[0].toString());
    }

    @Test
    public void searchNeedsEveryWordOfTheShownName() {
        ValueItem list = list(new String[] {"Cd", "Ab", "Cd", "Xy", "Ef", "Ab"});
        list.applyMode(1);
        assertArrayEquals(new Track[] {list.tracks[0]}, list.search("ab cd"));
        assertEquals(3, list.search("").length);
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
