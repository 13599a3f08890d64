import java.util.Hashtable;
import java.util.Vector;

public final class NewTracksPlaylist extends ValueItem {
    public NewTracksPlaylist() {
        super("pl.newTracks", true, 6);
    }

    /**
     * Lists the tracks of the all-tracks playlist that appear in none of the given playlists. The
     * Hashtable serves as a set, so matching uses Track's equals and hashCode.
     */
    public final void computeNewTracks(ItemHolder allTracksPlaylist, Playlist2[] array) {
        Hashtable<Object, Object> ht = new Hashtable<Object, Object>();

        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < ((Playlist) array[i]).tracks.length; ++j) {
                ht.put((Object) ((Playlist) array[i]).tracks[j],
                        (Object) ((Playlist) array[i]).tracks[j]);
            }
        }

        Vector<Object> vector = new Vector<Object>();

        for (int i = 0; i < ((Playlist) allTracksPlaylist).tracks.length; ++i) {
            if (ht.get((Object) ((Playlist) allTracksPlaylist).tracks[i]) == null) {
                vector.addElement((Object) ((Playlist) allTracksPlaylist).tracks[i]);
            }
        }

        final Track[] tracks = new Track[vector.size()];
        vector.copyInto((Object[]) tracks);
        ((Playlist) this).tracks = tracks;
        // Sort mode 1 is used when showTitleFirst is set, otherwise mode 2.
        applyMode(AppBase.getInstance().config.getBoolean("showTitleFirst", false) ? 1 : 2);
    }

    public final boolean isFocusable() {
        return true;
    }
}
