/*
 * Groups a playlist's tracks into albums and builds one summary row per album, then rebuilds a
 * single album as a sorted playlist on demand. load fills the groups table, keyed by makeAlbumKey,
 * from the holder's tracks and replaces this list's own tracks with the summary rows. Each summary
 * row carries the group key in its album field, so a caller can pass that value back to findAlbum.
 * findAlbum needs load to have run first and returns null otherwise.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class AlbumList extends ValueItem {
    private Hashtable groups;

    public AlbumList() {
        super("pl.albums", true, 8);
        this.style = 1;
    }

    /**
     * Builds a case-insensitive key from artist and album, for example ("Foo", "Bar") gives
     * "foo-bar" and a null or empty artist gives just "bar", so albums that differ only in letter
     * case share one group.
     */
    public static String makeAlbumKey(String artist, String album) {
        String out;
        out = "";
        if (artist != null && artist.length() > 0) {
            out = out + artist + "-";
        }
        out = out + album;
        return out.toLowerCase();
    }

    public final void load(ItemHolder holder) {
        Track track;
        String album;
        String artist;
        String key;
        Vector vector;
        Vector vector2;
        // A fresh table on each load, so groups from an earlier holder never mix with the new one.
        this.groups = new Hashtable();
        Track[] tracks = ((Playlist)holder).tracks;
        int i2 = 0;
        while (i2 < tracks.length) {
            track = tracks[i2];
            // Tracks with no album title are left out of every group.
            if ((album = track.album) == null || album.length() <= 0) {
                i2++;
                continue;
            }
            key = AlbumList.makeAlbumKey(artist = track.artist, album);
            if ((vector = (Vector)this.groups.get(key)) != null) {
                vector.addElement(track);
            } else {
                vector2 = new Vector();
                vector2.addElement(track);
                this.groups.put(key, vector2);
            }
            i2++;
        }
        // Summary rows follow the Hashtable's enumeration order, which does not follow album name
        // or insertion order.
        tracks = new Track[this.groups.size()];
        int n = 0;
        Enumeration enumeration = this.groups.elements();
        while (enumeration.hasMoreElements()) {
            vector = (Vector)enumeration.nextElement();
            Track[] group = new Track[vector.size()];
            vector.copyInto(group);
            // Every group holds at least one track, so group[0] exists; its artist and album
            // spelling stand for the whole group.
            artist = group[0].artist;
            String albumTitle = group[0].album;
            int trackCount = vector.size();
            // The fourth field shows the artist and track count, for example "Foo [12]", or " [3]"
            // when the artist is null.
            Track album2 = new Track("", "", albumTitle, new StringBuffer().append(artist == null ? "" : artist).append(" [").append(trackCount).append("]").toString());
            album2.album = AlbumList.makeAlbumKey(artist, albumTitle);
            album2.rating = 8;
            tracks[n++] = album2;
        }
        ((Playlist)this).tracks = tracks;
        this.applyMode(1);
    }

    public final boolean isFocusable() {
        return false;
    }

    public final ValueItem findAlbum(String key) {
        if (this.groups == null) {
            return null;
        }
        // Groups are created with one track and refilled to the same size below, so a group that
        // is found is never empty.
        Vector vector = (Vector)this.groups.get(key);
        if (vector == null) {
            return null;
        }
        Track[] tracks = new Track[vector.size()];
        vector.copyInto(tracks);
        // The stored group is emptied and refilled in sorted order, so the table keeps the sorted
        // list for later lookups.
        vector.removeAllElements();
        int i2 = 0;
        while (i2 < tracks.length) {
            int trackNum = tracks[i2].getTrackNumber();
            // A missing number (-1) becomes the largest int, so unnumbered tracks and discs sort
            // after numbered ones.
            if (trackNum == -1) {
                trackNum = Integer.MAX_VALUE;
            }
            int discNum = tracks[i2].getDiscNumber();
            if (discNum == -1) {
                discNum = Integer.MAX_VALUE;
            }
            String title = tracks[i2].title;
            int t = 0;
            while (t < vector.size()) {
                Track existing = (Track)vector.elementAt(t);
                int existingTrack = existing.getTrackNumber();
                if (existingTrack == -1) {
                    existingTrack = Integer.MAX_VALUE;
                }
                int existingDisc = existing.getDiscNumber();
                if (existingDisc == -1) {
                    existingDisc = Integer.MAX_VALUE;
                }
                // Insertion sort: stop at the first existing track that the new one should
                // precede, ordering by disc, then track number, then title. For example disc 1
                // track 2 goes before disc -1 track 1, because -1 is treated as the largest value.
                if (discNum < existingDisc || trackNum < existingTrack && discNum == existingDisc || trackNum == existingTrack && discNum == existingDisc && title.compareTo(existing.title) <= 0) break;
                ++t;
            }
            vector.insertElementAt(tracks[i2], t);
            ++i2;
        }
        vector.copyInto(tracks);
        ValueItem result = new ValueItem(tracks[0].album, false, 9);
        ((Playlist)result).tracks = tracks;
        return result;
    }
}
