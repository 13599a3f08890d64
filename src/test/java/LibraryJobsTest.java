/*
 * Drives the music library through the emulated phone's keys and checks the result both on screen
 * and on the card's files. A class setup writes tracks, a partial shop download and a playlist
 * file under the card's music folder, then starts the phone once for all tests. The helpers open
 * the library view, move the focus, open entries and pick option-menu commands by number key, each
 * waiting up to five seconds for the screen it expects. The tests share that one card and run in
 * name order, so each depends on what the earlier ones deleted, hid or added.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The library's jobs (J2-J4, J8-J10) from the home screen's "My tracks" entry with the phone's keys:
 * browse the lists, rescan the card, jump by letter and filter, edit playlists, delete a track file and
 * hide tracks. The tests run in name order on one card: each leaves the tracks the later ones use.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryJobsTest {
    /**
     * Folder that holds the card's music, set once in startPhone; playlistFile and the
     * file-existence checks read it.
     */
    private static File music;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Each call copies a media resource onto card "e" at the given path, before the phone
        // starts, so the first library load already sees the files.
        Phone.putMedia("morning.wav", "e", "music/Stones - Angie.wav");
        Phone.putMedia("square.wav", "e", "music/Beatles - Help.wav");
        // The third track lies in music/sub, so two getParentFile steps reach the music folder
        // itself.
        music = Phone.putMedia("twonotes.wav", "e", "music/sub/Beatles - Yesterday.wav").getParentFile().getParentFile();
        // a downloaded track (album and genre in its header) and an interrupted download, from the shop stand-in
        Phone.putShopTrack(1, "e", "music/sine.sdc");
        File part = Phone.putShopTrack(4, "e", "music/part.sdc");
        // Arrays.copyOf cuts the file to exactly 6000 bytes (padding with zeros if it were
        // shorter), so it stays a partial download that the library lists under Pending downloads.
        Files.write(part.toPath(), Arrays.copyOf(Files.readAllBytes(part.toPath()), 6000));
        // a playlist of two files and one that is gone (left out of the list)
        Files.write(new File(music, "road.playlist").toPath(),
            "Road\nStones - Angie.wav\nsub/Beatles - Yesterday.wav\nBeatles - Gone.wav\n".getBytes("ISO-8859-1"));
        // Configured before Phone.start so the started application reads the setting.
        Phone.configure("showHideTrackCmd=1");
        Phone.start();
    }

    /** Opens My tracks from the home screen; answers the library view. */
    static PlaylistScreen myTracks() throws Exception {
        // From the home screen, one step down and FIRE opens the My tracks entry.
        Phone.home();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        return shows(PlaylistController.loadedList);
    }

    /** Waits until the library view shows list. */
    static PlaylistScreen shows(final ValueItem list) throws Exception {
        // Compares the queue by identity with the given list, so the wait only ends once that very
        // list object is on screen.
        assertTrue("shows " + list.getText(), Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof PlaylistScreen && ((PlaylistScreen) Phone.screen()).getQueue() == list;
            }
        }, 5000));
        return (PlaylistScreen) Phone.screen();
    }

    static String label(Track entry) {
        // A group entry or a track without a title is shown by its artist field instead.
        return entry.title.length() > 0 ? entry.title : entry.artist;
    }

    static String[] labels(Track[] entries) {
        String[] labels = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            labels[i] = label(entries[i]);
        }
        return labels;
    }

    /** Moves the focus down to the entry whose label starts with text. */
    static Track focus(String text) throws Exception {
        PlaylistScreen view = (PlaylistScreen) Phone.screen();
        // At most 12 steps down; the assertion that follows fails the test if no entry with that
        // label prefix was reached.
        for (int i = 0; i < 12 && !label(view.getCurrentSong()).startsWith(text); i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue(text, label(view.getCurrentSong()).startsWith(text));
        return view.getCurrentSong();
    }

    /** Opens the entry whose label starts with text; answers the list it shows. */
    static ValueItem open(String text) throws Exception {
        final PlaylistScreen view = (PlaylistScreen) Phone.screen();
        // The queue before opening is kept so the wait below can tell that FIRE replaced it.
        final ValueItem shown = view.getQueue();
        focus(text);
        Phone.press(Phone.FIRE);
        assertTrue(text, Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // Opening swaps the queue inside the same view object, so the screen must still be
                // this view while its queue has changed.
                return view.getQueue() != shown && Phone.screen() == view;
            }
        }, 5000));
        return view.getQueue();
    }

    /** Chooses command from the view's options menu, with its number key. */
    static void menu(Object command) throws Exception {
        PlaylistScreen view = (PlaylistScreen) Phone.screen();
        PlaylistController controller = (PlaylistController) Navigator.getInstance().current;
        // The options menu lists the controller's commands for the current view, list and focused
        // track in this order, which gives the command's position.
        int index = Arrays.asList(controller.getCommands(view, view.getSongList(), view.getCurrentSong())).indexOf(command);
        assertTrue(Command2.labelOf(command), index >= 0);
        Phone.softKey(AppBase.getString("jukebox.cmd.options"));
        assertTrue(Phone.waitForScreen(TrackSelectionMenu.class, 5000));
        // Number keys start at KEY_NUM1 for the first item, so index 2 is chosen with KEY_NUM3;
        // keys run only up to KEY_NUM9, the ninth item.
        Phone.press(Canvas.KEY_NUM1 + index);
    }

    /** Waits for the library view in its mode of selecting tracks (for a playlist, to hide). */
    static void selecting() throws Exception {
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // The view's isPlaying() answering true marks the selecting mode here.
                return Phone.screen() instanceof PlaylistScreen && ((PlaylistScreen) Phone.screen()).isPlaying();
            }
        }, 5000));
    }

    /**
     * Presses follow each other directly, so repeated presses of one key cycle its letters: four
     * presses of 7 give "s", 6 then 444 then 99 give "mix".
     */
    static void type(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
        }
    }

    static String playlistFile(String name) throws Exception {
        // Takes the first .playlist file whose text begins with the name and a newline; that
        // newline keeps "Road" from matching a file named "Roads".
        File[] files = music.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().endsWith(".playlist")) {
                // Files are read as ISO-8859-1, the same charset startPhone used to write them.
                String text = new String(Files.readAllBytes(files[i].toPath()), "ISO-8859-1");
                if (text.startsWith(name + "\n")) {
                    return text;
                }
            }
        }
        return null;
    }

    @Test
    public void browseOpensEveryListOfTheLibrary() throws Exception {
        // Road counts 2 because its third line names a file that isn't on the card.
        PlaylistScreen view = myTracks();
        assertArrayEquals(new String[] {"All tracks [5]", "Pending downloads [1]", "Road [2]", "Artists [4]",
            "Albums [2]", "Genres [2]", "New tracks [3]"}, labels(view.getQueue().tracks));

        String[][] lists = {
            {"All tracks", "Help", "Yesterday", "Two Notes", "Angie", "Morning Tone"},
            {"Pending", "Two Notes"},
            {"Road", "Angie", "Yesterday"},
            {"Artists", "Beatles [2]", "Pulse Train [1]", "Stones [1]", "The Sine Waves [1]"},
            {"Albums", "Edges", "First Light"},
            {"Genres", "Ambient [1]", "Electronic [1]"},
            {"New tracks", "Help", "Two Notes", "Morning Tone"}};
        // Each list is opened by its own label, checked entry by entry, then LEFT returns to the
        // library view.
        for (int i = 0; i < lists.length; i++) {
            assertEquals(lists[i][0], Arrays.asList(lists[i]).subList(1, lists[i].length),
                Arrays.asList(labels(open(lists[i][0]).tracks)));
            Phone.press(Phone.LEFT);
            shows(PlaylistController.loadedList);
        }
        // a group opens the tracks of one artist, album or genre
        open("Artists");
        assertArrayEquals(new String[] {"Help", "Yesterday"}, labels(open("Beatles").tracks));
        // Two LEFT presses are needed from a group: back to Artists, then back to the library
        // view.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        shows(PlaylistController.loadedList);
        open("Genres");
        assertArrayEquals(new String[] {"Morning Tone"}, labels(open("Ambient").tracks));
    }

    @Test
    public void deleteTrackRemovesTheFileAndTheEntry() throws Exception {
        // Help is still present here because the browse test changed nothing.
        myTracks();
        open("All tracks");
        final Track help = focus("Help");
        menu(PlaylistController.deleteCommand);
        // Deleting asks for confirmation first; yes is then given with the soft key.
        assertTrue(Phone.waitForScreen(SubtitledPage.class, 5000));
        Phone.softKey(AppBase.getString("msg.cmd.yes"));
        // The wait ends only when Help is gone from the library and the library screen is back.
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return PlaylistController.loadedList.getAllTracks().indexOf(help) == -1 && Phone.screen() instanceof PlaylistScreen;
            }
        }, 5000));
        // The track's file itself is removed from the card, not just its entry.
        assertFalse(new File(music, "Beatles - Help.wav").exists());
        assertEquals(-1, ((PlaylistScreen) Phone.screen()).getQueue().indexOf(help));
    }

    @Test
    public void hideTracksLeavesThemOutOfTheLists() throws Exception {
        myTracks();
        // Ruby is added after start, so it only appears after the rescan below.
        Phone.putMedia("lowhum.wav", "e", "music/Stones - Ruby.wav");
        rescan("//e/music/Stones - Ruby.wav");
        menu(PlaylistController.hideTracksCommand);
        selecting();
        // In selecting mode FIRE marks the focused entry; RIGHT then applies the marks.
        focus("Ruby");
        Phone.press(Phone.FIRE);
        Track morning = focus("Morning Tone");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        PlaylistScreen view = shows(PlaylistController.loadedList);
        assertEquals(-1, PlaylistController.loadedList.getAllTracks().indexOf(morning));
        // After Help was deleted the library held four tracks, plus Ruby makes five, minus the two
        // hidden leaves 3.
        assertEquals("All tracks [3]", label(view.getQueue().tracks[0]));
        assertTrue(new HiddenTrackStore().markHidden(new Track[] {morning})[0]);
        // an artist's list holds only its shown tracks, as its count says
        open("Artists");
        // Stones has Angie and Ruby, but Ruby is hidden, so the count and the list both show one
        // track.
        assertArrayEquals(new String[] {"Angie"}, labels(open("Stones [1]").tracks));
    }

    @Test
    public void moveThenCancelKeepsThePlaylistOrder() throws Exception {
        // Written after start, so the library only lists Trip after the rescan command.
        Files.write(new File(music, "trip.playlist").toPath(),
            "Trip\nStones - Angie.wav\nsub/Beatles - Yesterday.wav\npart.sdc\n".getBytes("ISO-8859-1"));
        final PlaylistScreen view = myTracks();
        menu(PlaylistController.scanFsCmd);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Arrays.asList(labels(view.getQueue().tracks)).contains("Trip [3]");
            }
        }, 5000));
        open("Trip");
        // The file's text before the move, to prove later that cancel wrote nothing.
        String file = playlistFile("Trip");
        focus("Two Notes");
        menu(PlaylistController.reorderCommand);
        assertTrue(Phone.waitForScreen(PlaylistScreen.class, 5000));
        // Two Notes is third, so two UP presses in reorder mode bring it to the top.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertArrayEquals(new String[] {"Two Notes", "Angie", "Yesterday"}, labels(view.getQueue().tracks));
        // Cancel restores the queue order that was shown before the reorder command.
        Phone.softKey(AppBase.getString("msg.cmd.cancel"));
        assertArrayEquals(new String[] {"Angie", "Yesterday", "Two Notes"}, labels(view.getQueue().tracks));
        assertEquals(file, playlistFile("Trip"));
    }

    @Test
    public void letterJumpAndFilterFindAnEntry() throws Exception {
        myTracks();
        open("All tracks");
        PlaylistScreen view = (PlaylistScreen) Phone.screen();
        // Four presses of 7 give "s", and the focus jumps to Angie, whose artist is Stones.
        type(new int[] {Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7});
        assertEquals("Angie", view.getCurrentSong().title);

        menu(PlaylistController.filterCommand);
        // The filter starts with empty text, which signals that the filter input is active.
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return "".equals(((PlaylistScreen) Phone.screen()).getFilterText());
            }
        }, 5000));
        // Two different keys, so no letter cycling: 8 gives "t" and 9 gives "w".
        type(new int[] {Canvas.KEY_NUM8, Canvas.KEY_NUM9});
        assertEquals("tw", view.getFilterText());
        assertArrayEquals(new String[] {"Two Notes"}, labels(view.getSongList().tracks));
    }

    @Test
    public void playlistIsCreatedFilledAndEmptied() throws Exception {
        final PlaylistScreen view = myTracks();
        menu(PlaylistController.newPlaylistCommand);
        assertTrue(Phone.waitForScreen(InputPage.class, 5000));
        // Multitap input of "mix" on the name page.
        type(new int[] {Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM9, Canvas.KEY_NUM9});
        assertEquals("mix", ((InputPage) Phone.screen()).getText());
        // FIRE accepts the name and opens the selecting mode for the new playlist's tracks.
        Phone.press(Phone.FIRE);
        selecting();
        PlaylistScreen select = (PlaylistScreen) Phone.screen();
        Track first = select.getCurrentSong();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Track second = select.getCurrentSong();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        shows(PlaylistController.loadedList);
        // A playlist file is its name on the first line, then one track path per line in the order
        // marked.
        assertEquals("mix\n" + first.path + "\n" + second.path + "\n", playlistFile("mix"));
        assertEquals("mix [2]", label(focus("mix")));

        // add the entry focused in all tracks
        open("All tracks");
        // Two steps down from the top of All tracks focuses the third entry.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Track third = view.getCurrentSong();
        menu(PlaylistController.addToPlaylistCommand);
        selecting();
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitForScreen(TrackSelectionMenu.class, 5000));
        // KEY_NUM1 picks the first playlist offered, which the test expects to be mix.
        Phone.press(Canvas.KEY_NUM1);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() == view;
            }
        }, 5000));
        // The added track goes to the end of the file.
        assertEquals("mix\n" + first.path + "\n" + second.path + "\n" + third.path + "\n", playlistFile("mix"));

        // remove the first entry
        Phone.press(Phone.LEFT);
        shows(PlaylistController.loadedList);
        open("mix");
        menu(PlaylistController.removeFromPlaylistCommand);
        selecting();
        // The first entry is focused on opening, so FIRE marks it for removal.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // size2() of 2 shows the removed entry has left the shown list.
                return Phone.screen() == view && view.getQueue().size2() == 2;
            }
        }, 5000));
        assertEquals("mix\n" + second.path + "\n" + third.path + "\n", playlistFile("mix"));
    }

    @Test
    public void playlistIsReorderedRenamedAndDeleted() throws Exception {
        myTracks();
        open("Road");
        menu(PlaylistController.reorderCommand);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof PlaylistScreen;
            }
        }, 5000));
        Phone.press(Phone.DOWN);
        // DOWN then FIRE moves the first entry below the second.
        Phone.press(Phone.FIRE);
        // Once saved, the playlist holds full card paths, not the relative names startPhone wrote.
        assertEquals("Road\n//e/music/sub/Beatles - Yesterday.wav\n//e/music/Stones - Angie.wav\n", playlistFile("Road"));

        Phone.press(Phone.LEFT);
        shows(PlaylistController.loadedList);
        focus("Road");
        menu(PlaylistController.renamePlaylistCommand);
        assertTrue(Phone.waitForScreen(InputPage.class, 5000));
        // The name field starts with Road, and four presses of 7 append "s".
        type(new int[] {Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7});
        Phone.press(Phone.FIRE);
        shows(PlaylistController.loadedList);
        assertEquals("Roads\n//e/music/sub/Beatles - Yesterday.wav\n//e/music/Stones - Angie.wav\n", playlistFile("Roads"));

        focus("Roads [2]");
        menu(PlaylistController.deletePlaylistCommand);
        assertTrue(Phone.waitForScreen(SubtitledPage.class, 5000));
        Phone.softKey(AppBase.getString("msg.cmd.yes"));
        PlaylistScreen view = shows(PlaylistController.loadedList);
        // Deletion removes the playlist's file from the card, as well as its entry in the library
        // list.
        assertFalse(new File(music, "road.playlist").exists());
        assertFalse(Arrays.asList(labels(view.getQueue().tracks)).contains("Roads [2]"));
    }

    @Test
    public void rescanFindsANewFile() throws Exception {
        myTracks();
        // Counted before adding the file, so the assertion below holds however many tracks earlier
        // tests left.
        int before = PlaylistController.loadedList.getAllTracks().size2();
        Phone.putMedia("lowhum.wav", "e", "music/Abba - Waterloo.wav");
        PlaylistScreen view = rescan("//e/music/Abba - Waterloo.wav");
        assertEquals("All tracks [" + (before + 1) + "]", label(view.getQueue().tracks[0]));
    }

    /** Updates the library from its view until it holds the file at path; answers the view. */
    static PlaylistScreen rescan(final String path) throws Exception {
        menu(PlaylistController.scanFsCmd);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // Waits on the library's own index for the path, since the scan runs in the
                // background.
                return PlaylistController.loadedList.library.findTrackByName(path) != null;
            }
        }, 5000));
        return shows(PlaylistController.loadedList);
    }
}
