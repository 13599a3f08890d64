/**
 * Wraps a given track array as a playlist item, keyed "pl.filteredTracks", that can take focus.
 */
public final class FilteredTracksList extends ValueItem {
    public FilteredTracksList (Track[] tracks) {
        super("pl.filteredTracks", true, 13);
        ((Playlist) this).tracks = tracks;
    }

    public final boolean isFocusable () {
        return true;
    }
}
