/*
 * Keeps a list of tracks: entries that are playlist files are set aside as paths in trackList,
 * while all other entries become Track objects. load and reload discard paths left from an earlier
 * pass before delegating. Removing and deleting tracks keeps PlaylistCache in step with the tracks
 * array, which this object reads and replaces through its Playlist view.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class ItemHolder extends ValueItem {

	private Vector trackList = new Vector();
	
	public ItemHolder() {
		
		super("pl.allTracks", true, 1);
	}
	
	public final Track createTrack(String path) throws Exception {
		
		// Playlist files yield null, so the caller gets no Track for them.
		if (Playlist2.isPlaylistFile(path)) {
			
			trackList.addElement(path);
			return null;
		}
		return new Track(path);
	}

	public final void load(Query token, SplashCanvas progressView, boolean continueOnError) throws Exception {
		
		// Paths from an earlier load are discarded before loading again.
		if (trackList.size() != 0) {

			trackList = new Vector();
		}
		super.load(token, progressView, continueOnError);
	}
	
	public final Track reload(Track track, Query token, SplashCanvas progressView, boolean continueOnError) {

		if (trackList.size() != 0) {

			trackList = new Vector();
		}
		return super.refresh(track, token, progressView, continueOnError);
	}
	
	public final void addTrackPath(String name) {
		
		trackList.addElement(name);
	}
	
	/**
	 * Case-insensitive; removes only the first match and does nothing when none matches.
	 */
	public final void removeTrackPath(String name) {
		
		String lower = name.toLowerCase();
		
		for (int i = 0; i < trackList.size(); i++) {
			
			if (((String) trackList.elementAt(i)).toLowerCase().equals(lower)) {
				
				trackList.removeElementAt(i);
				return;
			}
		}
	}
	
	/**
	 * Returns a new array, so changing it leaves trackList untouched.
	 */
	public final String[] getTrackPaths() {
		
		String[] names = new String[trackList.size()];
		trackList.copyInto(names);
		return names;
	}
	
	public final boolean isFocusable() {
		
		return true;
	}
	
	/**
	 * Compares whole paths case-insensitively; returns the first match, or null.
	 */
	public final Track findTrackByName(String name) {
		
		String lower = name.toLowerCase();
		Track[] tracks = ((Playlist) this).tracks;
		
		for (int i = 0; i < tracks.length; i++) {
			
			if (tracks[i].path.toLowerCase().equals(lower)) {
				
				return tracks[i];
			}
		}
		return null;
	}
	
	public final void removeTracks(Track[] tracks) throws Exception {
		
		// The tracks to remove go into a Hashtable so each current track is checked with one
		// lookup rather than a nested scan.
		Hashtable removalSet = new Hashtable();
		
		for (int i = 0; i < tracks.length; i++) {
			
			removalSet.put(tracks[i], tracks[i]);
		}
		Vector remaining = new Vector();

		Track[] currentTracks = ((Playlist) this).tracks;
		PlaylistCache cache;
		
		(cache = PlaylistCache.getInstance()).setDeferSave(true);
		try {
		// Kept tracks stay in their order; for each removed one, the file at its path is deleted
		// and its cache entry is removed while cache saving is deferred.
		for (int i = 0; i < currentTracks.length; i++) {
			
			if (removalSet.get(currentTracks[i]) == null) {
				
				remaining.addElement(currentTracks[i]);
			} 
			else {
				
				AppBase.getInstance().openStorage(currentTracks[i].path).delete();
				cache.removeItem(currentTracks[i]);
			}
		}
		} finally {
			cache.setDeferSave(false);
		}
		// tracks is replaced only after the loop, so an exception inside it leaves the array
		// unchanged.
		Track[] updatedTracks = new Track[remaining.size()];

		remaining.copyInto(updatedTracks);

		((Playlist) this).tracks = updatedTracks;
	}
	
	public final void onEntryDeleted(Track track) {
		
		super.onEntryDeleted(track);
		// After the inherited handling, the track is added to PlaylistCache.
		PlaylistCache.getInstance().addItem(track);
	}
	
	public final Track removeTrack(Track track, Track replacement) {
		
		Track replaced = super.removeTrack(track, replacement);
		// The removed track is also dropped from PlaylistCache; the inherited result is returned
		// unchanged.
		PlaylistCache.getInstance().removeItem(track);
		return replaced;
	}

}
