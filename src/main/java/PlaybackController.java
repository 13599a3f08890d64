/**
 * Contract for the object that owns playback state: the current song, the song list and queue,
 * shuffle, the per-item selection flags, a filter text and a status string. It also exposes the
 * screen it drives and lets a caller move to another named screen with a playlist controller and
 * context.
 */
public interface PlaybackController {
    public void setCurrentSong(Track track);

    public void showSong(Track track);

    public void setLoading(boolean loading);

    public void navigate(String name, PlaylistController controller, ValueItem list, Track track, Object context, Object data, String status);

    public void setPlaylist(ValueItem list);

    public void setShuffle(boolean shuffle);

    public void setSelection(boolean[] selection);

    public void removeSong(Track track);

    public String getFilterText();

    public ItemScreen getView();

    public ValueItem getSongList();

    public Track getCurrentSong();

    public boolean[] getSelectionState();

    public boolean isPlaying();

    public int getIndex();

    public ValueItem getQueue();

    public String getStatus();

    public void refresh();
}
