import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under the library's jobs (LibraryJobsTest runs the jobs) that the jobs' own files don't
 * reach: ID3 tag details and genre numbers, searching by several words, and stepping through a
 * list (wrap, unplayable entries, repeat, shuffle).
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

    /** "(RX)" is the remix genre, named from the language file. */
    @Test
    public void remixCodeNamesRemix() throws Exception {
        card.config.dictionary.table.put("genre.remix", "Remix");
        card.put("//c/music/x.mp3", PlayerJobsTest.tagged(new String[] {"TCON", "(RX)"}, null, 440));
        assertEquals("Remix", new Track("//c/music/x.mp3").getGenres()[0].toString());
    }

    /**
     * A length that is no number keeps the rest of the tag; a v2.3 extended header (its size without
     * its own 4 bytes) is skipped to the frames; a year is midnight of 1 January GMT.
     */
    @Test
    public void tagRulesForLengthExtendedHeaderAndYear() throws Exception {
        card.put("//c/music/x.mp3", PlayerJobsTest.tagged(new String[] {"TIT2", "Evening Song", "TLEN", "n/a"}, null, 440));
        assertEquals("Evening Song", new Track("//c/music/x.mp3").title);

        byte[] plain = PlayerJobsTest.tagged(new String[] {"TIT2", "Ext Song"}, null, 440);
        int size = ((plain[6] & 127) << 21 | (plain[7] & 127) << 14 | (plain[8] & 127) << 7 | plain[9] & 127) + 10;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0x40,
            (byte) (size >> 21 & 127), (byte) (size >> 14 & 127), (byte) (size >> 7 & 127), (byte) (size & 127)});
        file.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 0, 0, 0});
        file.write(plain, 10, plain.length - 10);
        card.put("//c/music/x.mp3", file.toByteArray());
        assertEquals("Ext Song", new Track("//c/music/x.mp3").title);

        card.put("//c/music/x.mp3", PlayerJobsTest.tagged(new String[] {"TIT2", "Song", "TYER", "2006"}, null, 440));
        assertEquals(1136073600000L, new Track("//c/music/x.mp3").releaseDate);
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
