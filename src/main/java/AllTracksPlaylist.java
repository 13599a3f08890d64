/*
 * Keeps the list of every known track and mirrors each addition and removal into the shared
 * PlaylistCache. After a single add or remove it asks an optional LibraryList to reload. When
 * createTrack is handed a name that Playlist2 recognises as a playlist, it sets the name aside
 * instead of building a Track. Those set-aside names can be read back through getUnrecognized, and
 * each load or merge starts with an empty list of them.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class AllTracksPlaylist extends ListNode {

  /**
   * Playlist names handed to createTrack, replaced by an empty Vector at the start of each load or
   * merge.
   */
  private Vector unrecognizedEntries = new Vector();
  public LibraryList changeListener = null;

  public AllTracksPlaylist() {
    super("pl.allTracks", true, 1);
  }

  public final Track createTrack(final String markReady)
              throws Exception {
    // A playlist name yields null instead of a Track and is kept for getUnrecognized.
    if (Playlist2.isPlaylistName(markReady)) {
      unrecognizedEntries.addElement(markReady);
      return null;
    }
    return new Track(markReady);
  }

  public final void load(PlaylistFilter filter, Checkable task, boolean useAlt) throws Exception {
    // Starting afresh means getUnrecognized reports only the latest load rather than an
    // accumulation.
    if (unrecognizedEntries.size() != 0)
      unrecognizedEntries = new Vector();

    super.load(filter, task, useAlt);
  }

  public final Track merge(Track dummy, PlaylistFilter filter,
                               Checkable progressHandler,
                               boolean isLastOperation) {
    if (unrecognizedEntries.size() != 0)
      unrecognizedEntries = new Vector();

    return super.merge(dummy, filter, progressHandler, isLastOperation);
  }

  public final String[] getUnrecognized() {
    String[] unrecognized = new String[unrecognizedEntries.size()];
    unrecognizedEntries.copyInto(unrecognized);
    return unrecognized;
  }

  public final boolean isSelectable() {
    return true;
  }

  public final Track findTrack(String markReady) {
    for (int i = 0; i < tracks.length; i++)
      if (tracks[i].markReady.equals(markReady))
        return tracks[i];
    return null;
  }

  public final void removeTracks(Track[] marked) throws Exception {
    // Used as a set of marked tracks, so each old track is checked by a hash lookup based on
    // Track's equals and hashCode.
    final Hashtable markTable = new Hashtable();
    for (int i = 0; i < marked.length; i++)
      markTable.put(marked[i], marked[i]);
    final Vector survivors = new Vector();
    final Track[] oldTracks = tracks;
    final PlaylistCache lb = PlaylistCache.getInstance();
    // Cache work is deferred for the batch, and the finally block switches deferral off even if
    // clearing a file throws.
    lb.setDeferred(true);

    try {
    for (int i = 0; i < oldTracks.length; i++) {
      if (markTable.get(oldTracks[i]) == null) {
        survivors.addElement(oldTracks[i]);
        continue;
      }

      // Each marked track has its opened file cleared and is then dropped from the cache.
      Application.getInstance().openFile(oldTracks[i].markReady).clear();
      lb.removeTrack(oldTracks[i]);
    }
    } finally {
    lb.setDeferred(false);
    }
    // The array is swapped only after the loop, and it keeps the original order minus the marked
    // tracks.
    tracks = new Track[survivors.size()];
    survivors.copyInto(tracks);
  }

  public final Track addTrack(String fileName)
                        throws Exception {
    final Track entry = super.addTrack(fileName);

    // super.addTrack may return null; the cache is then left alone, but the listener is still told
    // to reload.
    if (entry != null)
      PlaylistCache.getInstance().addTrack(entry);

		if (changeListener != null)
			changeListener.reload();

    return entry;
  }

  public final Track remove(Track trackListenerIsChanging,
                           Track entry) {
    final Track next = super.remove(trackListenerIsChanging, entry);
    // The removed track, not the neighbour returned by super.remove, is taken out of the cache.
    PlaylistCache.getInstance().removeTrack(trackListenerIsChanging);
		if (changeListener != null)
			changeListener.reload();
    return next;
  }
}

// AllTracksPlaylist
