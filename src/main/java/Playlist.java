/*
 * Keeps an array of tracks filled through PlaylistCache and orders it by lowercased title or by
 * shuffle, following one static sort order shared by every instance. It also answers navigation
 * queries, such as wrapping next/previous, skipping unplayable or unavailable tracks and random
 * picks, plus word searches over the same array. Repeat and random flags are read from the user
 * config, with the app config value as the default. load, refresh, addFirst and removeTrack
 * replace the array, while the two sorts and reverse rewrite it in place. Most methods dereference
 * tracks, so it must be set before they run; only size2 tolerates null.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class Playlist {
	public Track[] tracks = null;

	/**
	 * Static, so a change made through one playlist affects how every playlist sorts;
	 * savedSortOrder keeps the order in effect before a shuffle.
	 */
	private static int sortOrder = Playlist.SORT_BY_TITLE_DESC;
	private static int savedSortOrder = sortOrder;
	public static int getSortOrder() { return sortOrder; }

	public static boolean isRepeat() {
		final AppConfig config = AppBase.getInstance().config;
		// The user-level setting wins; the app-level value, or false, applies only as its default.
		return config.getUserBoolean("playRepeat", config.getBoolean("playRepeat", false));
	}

	public static boolean isRandom() {
		final AppConfig config = AppBase.getInstance().config;
		return config.getUserBoolean("playRandom", config.getBoolean("playRandom", false));
	}

	public static void setSortOrder(final int value) {
		if (value == SORT_BY_TITLE_ASC
			|| value == SORT_BY_TITLE_DESC
			|| value == SORT_BY_RANDOM) sortOrder = value;

		// Remember the last title order so tracks added while shuffled keep it
		if (value != SORT_BY_RANDOM) savedSortOrder = value;
	}

	public static void setPlayRepeat(final boolean value) {
		// A failed config write is logged and swallowed, so callers cannot tell the flag was not
		// stored.
		try {
			AppBase.getInstance().config.setUserBoolean("playRepeat", value);
		} catch (final Exception e) { AppBase.logError(46822381, e); }
	}

	public static void setPlayRandom(final boolean value) {
		try {
			AppBase.getInstance().config.setUserBoolean("playRandom", value);
		} catch (final Exception e) { AppBase.logError(44624381, e); }
	}

	/**
	 * Tracks are ordered by lowercased title through insertion; equal titles keep their load order
	 * because the scan stops at the first title greater. Both title orders produce ascending
	 * order here and only the per-track reversed flag differs.
	 */
	public void applySortOrder(final int value) {
		// The value is validated before the switch, so an unknown value reapplies the previously
		// stored order.
		setSortOrder(value);

		switch(sortOrder) {
			case SORT_BY_TITLE_ASC:
			case SORT_BY_TITLE_DESC:
				final boolean isReversed = sortOrder == SORT_BY_TITLE_DESC;

				for (int i = 0; i < tracks.length; ++i)
					tracks[i].setArtistFirst(isReversed);

				final Vector sorted = new Vector();
				// Insertion sort: j moves past every title less than or equal to the new one. For
				// example, inserting "b" into [a, b, c] stops at j=2, after the existing "b".
				for (int i = 0; i < tracks.length; ++i) {
					int j = 0;
					final String ti = tracks[i].getDisplayName().toLowerCase();

					while(j < sorted.size()
						&& ti.compareTo(((Track)sorted.elementAt(j)).getDisplayName().toLowerCase()) >= 0) ++j;

					sorted.insertElementAt(tracks[i], j);
				}

				// copyInto writes back into the same array object, which has the same length
				// because every track was inserted.
				sorted.copyInto(tracks);

				break;

			case SORT_BY_RANDOM:
				final Vector unsorted = new Vector();
				for (int i = 0; i < tracks.length; ++i)
					unsorted.addElement(tracks[i]);

				// Draws each slot from the shrinking pool, so every track lands exactly once.
				final Random rng = new Random(System.currentTimeMillis());
				for (int i = 0; i < tracks.length; ++i) {
					// The remainder can be negative, and abs maps it into range. For example, with
					// nextInt -7 and size 3, the remainder is -1 and the index is 1.
					final int index = Math.abs(rng.nextInt() % unsorted.size());

					tracks[i] = (Track)unsorted.elementAt(index);
					unsorted.removeElementAt(index);
				}

				break;

			default:;
		}
	}

	public Track createTrack(final String url) throws Exception {
		return new Track(url);
	}

	public void load(final Query source, final SplashCanvas options, final boolean loadBookmarks) throws Exception {
		try {
			final Vector loaded = PlaylistCache.getInstance().loadPlaylist(this, source, options, null, loadBookmarks);

			tracks = new Track[loaded.size()];
			loaded.copyInto(tracks);

			applySortOrder(sortOrder);
		} catch (final OutOfMemoryError e) {
			PlaylistCache.getInstance().clear();

			System.gc();

			throw e;
		}
	}

	// Public constants
	public static final int SORT_BY_TITLE_ASC = 1;
	public static final int SORT_BY_TITLE_DESC = 2;
	public static final int SORT_BY_RANDOM = 3;

	public final Track[] search(final String text) {
		// Returns the live array itself, not a copy, for null or empty text.
		if (text == null || text.length() == 0) return tracks;

		final Tokenizer st = new Tokenizer(text.toLowerCase(), ' ');
		final Vector tokens = new Vector();

		try {
			// A tokenizer exception ends collection but keeps the tokens read so far.
			while(st.hasMore()) {
				tokens.addElement(st.nextToken());
			}
		}
		catch (final Exception e) { }

		final Vector foundTracks = new Vector();
		// The cast requires this object to be a ValueItem at run time, otherwise search throws
		// ClassCastException.
		final boolean prefix = ((ValueItem) this).style == 2;
		// The local copy shadows the field for the rest of the method.
		final Track tracks[] = this.tracks;

		for (int i = 0; i < tracks.length; ++i) {
			final String name = tracks[i].formatDisplayName(prefix).toLowerCase();
			boolean found = true;

			// A track matches only when every space-separated token is a substring of its name.
			// For example, "foo bar" matches "bar - foo".
			for (int j = 0; j < tokens.size(); ++j) {
				if (name.indexOf((String)tokens.elementAt(j)) == -1) {
					found = false;
					break;
				}
			}

			if (found) foundTracks.addElement(tracks[i]);
		}

		final Track[] result = new Track[foundTracks.size()];
		foundTracks.copyInto(result);

		return result;
	}

	public final int size2() { return tracks != null? tracks.length: 0; }

	public final int indexOf(final Track track) {
		if (track == null) return -1;

		// Compares by reference, so an equal but distinct Track is not found.
		for (int i = 0; i < tracks.length; ++i)
			if (tracks[i] == track) return i;

		return -1;
	}

	public final Track next(final Track track) {
		final int index = indexOf(track);
		if (index == -1) return null;

		// Wraps around: on a 4-track list, index 3 gives tracks[0].
		return tracks[(index + 1) % tracks.length];
	}

	public final Track previous(final Track track) {
		final int index = indexOf(track);
		if (index == -1) return null;

		// Index 0 wraps to the last track.
		return tracks[(index - 1 >= 0)? index - 1: tracks.length - 1];
	}

	public final Track nextPlayable(final Track currentTrack, final boolean playNext, final boolean checkAvailability) {
		// A one-track list returns the current track without checking whether it is playable.
		if (tracks.length == 1) return currentTrack;

		// Repeat keeps the current track unless the caller explicitly asked to advance.
		if (isRepeat()
			&& currentTrack != null
			&& !playNext) return currentTrack;

		final int index = indexOf(currentTrack);

		// Random mode is checked before the not-found case, so an unknown current track still gets
		// a random pick.
		if (isRandom()) return pickRandom(index, checkAvailability);

		if (index == -1) return currentTrack;

		// Scans forward from the current track to the end, then from the start up to it.
		// Unavailable tracks are skipped only when checkAvailability is set.
		for (int i = index + 1; i < tracks.length; ++i)
			if (!tracks[i].isUnplayable()
				&& !(checkAvailability && !tracks[i].isAvailable())) return tracks[i];

		for (int i = 0; i < index; ++i)
			if (!tracks[i].isUnplayable()
				&& !(checkAvailability && !tracks[i].isAvailable())) return tracks[i];

		// Only reached with a found index, so currentTrack is non-null here.
		if (!currentTrack.isUnplayable()
			&& !(checkAvailability && !currentTrack.isAvailable())) return currentTrack;

		return null;
	}

	public final Track previousPlayable(final Track currentTrack, final boolean playPrevious, final boolean checkAvailability) {
		if (tracks.length == 1) return currentTrack;

		if (isRepeat()
			&& currentTrack != null
			&& !playPrevious) return currentTrack;

		final int index = indexOf(currentTrack);

		if (isRandom()) return pickRandom(index, checkAvailability);

		if (index == -1) return currentTrack;

		// Mirrors nextPlayable: scans backward to the start, then from the end down to the current
		// track.
		for (int i = index - 1; i >= 0; --i)
			if (!tracks[i].isUnplayable()
				&& !(checkAvailability && !tracks[i].isAvailable())) return tracks[i];

		for (int i = tracks.length - 1; i > index; --i)
			if (!tracks[i].isUnplayable()
				&& !(checkAvailability && !tracks[i].isAvailable())) return tracks[i];

		if (!currentTrack.isUnplayable()
			&& !(checkAvailability && !currentTrack.isAvailable())) return currentTrack;

		return null;
	}

	/**
	 * Draws distinct indices until one is playable; the current index is pre-marked so it is never
	 * picked. When every index has been tried it falls back to the current track. A currentIndex
	 * of -1 is not pre-marked and falls back to null.
	 */
	private final Track pickRandom(final int currentIndex, final boolean checkAvailability) {
		if (tracks.length <= 1) return currentIndex == -1 ? null : tracks[currentIndex]; // At worst stay on the current track

		final Random rng = new Random(System.currentTimeMillis());
		/*non-final*/ Hashtable selectedIndices = new Hashtable();
		/*non-final*/ Integer currentIndexInt = new Integer(currentIndex);
		// Pre-marking the current index lets the loop stop once all the other indices are tried.
		// For example, with 3 tracks, current index 1 and both others unplayable, the set reaches
		// {1,0,2} and tracks[1] is returned.
		if (currentIndex != -1) selectedIndices.put(currentIndexInt, currentIndexInt);

		while(true) {
			final int nextIndex = Math.abs(rng.nextInt() % tracks.length);
			final Integer nextIndexInt = new Integer(nextIndex);

			// Repeated draws are discarded, so each iteration that gets past here tests a new
			// index.
			if (selectedIndices.get(nextIndexInt) != null) continue;

			selectedIndices.put(nextIndexInt, nextIndexInt);

			if (!tracks[nextIndex].isUnplayable()
				&& !(checkAvailability && !tracks[nextIndex].isAvailable())) return tracks[nextIndex];

			// The fallback track is returned without checking whether it is playable.
			if (selectedIndices.size() == tracks.length) // At worst stay on the current track
				return currentIndex == -1 ? null : tracks[currentIndex];
		}
	}

	public String toString() {
		String strPlaylist = "playlist\n";

		for (int i = 0; i < tracks.length; ++i)
			strPlaylist += tracks[i].getDisplayName() + "\n";

		return strPlaylist;
	}

	public Track removeTrack(final Track track, final Track currentTrack) {
		final Vector tracks = new Vector();
		Track selectedTrack = null;
		int index = -1;

		// Drops every element identical to track; index ends at the last such position.
		for (int i = 0; i < this.tracks.length; ++i)
			if (this.tracks[i] != track) tracks.addElement(this.tracks[i]);
			else index = i;

		this.tracks = new Track[tracks.size()];
		tracks.copyInto(this.tracks);

		// Selects the track that slid into the removed slot, or the new last one. For example,
		// removing C from [A,B,C] selects B. If track was absent, it is logged and returned
		// itself.
		if (this.tracks.length == 0) selectedTrack = null;
		else if (index == -1) {
			AppBase.logError(6500, track.path);

			selectedTrack = track;
		} else if (index < this.tracks.length) selectedTrack = this.tracks[index];
		else selectedTrack = this.tracks[this.tracks.length - 1];

		return selectedTrack;
	}

	public void addFirst(final Track subTrack) {
		// While shuffled, the display flag follows the last title order; the new track is
		// prepended without re-sorting.
		if (sortOrder == SORT_BY_RANDOM)
			subTrack.setArtistFirst(savedSortOrder == SORT_BY_TITLE_DESC);
		else subTrack.setArtistFirst(sortOrder == SORT_BY_TITLE_DESC);

		final Track[] tracks = new Track[this.tracks.length + 1];
		tracks[0] = subTrack;

		for (int i = 0; i < this.tracks.length; ++i)
			tracks[i + 1] = this.tracks[i];

		this.tracks = tracks;
	}

	public final Track findByName(final String name) {
		// Case-insensitive match on path, returning the first hit. A null name throws
		// NullPointerException.
		final String lowercaseName = name.toLowerCase();

		for (int i = 0; i < tracks.length; ++i)
			if (tracks[i].path.toLowerCase().equals(lowercaseName)) return tracks[i];

		return null;
	}

	public Track refresh(final Track currentTrack, final Query source, final SplashCanvas options, final boolean loadBookmars) {
		Track selectedTrack = currentTrack;

		try {
			/*non-final*/ Hashtable tracks = null;

			// Without bookmarks, the current tracks are handed to loadPlaylist keyed by lowercased
			// path.
			if (!loadBookmars) {
				tracks = new Hashtable();

				for (int i = 0; i < this.tracks.length; ++i) {
					final Track track = this.tracks[i];

					tracks.put(track.path.toLowerCase(), track);
				}
			}

			final Vector loaded = PlaylistCache.getInstance().loadPlaylist(this, source, options, tracks, loadBookmars);

			this.tracks = new Track[loaded.size()];
			loaded.copyInto(this.tracks);

			applySortOrder(sortOrder);

			// Re-finds the previous selection by lowercased path, because the reload returns new
			// array contents. If it is gone, the first track is selected instead.
			if (selectedTrack != null) {
				/*non-final*/ Track found = null;
				final String name = selectedTrack.path.toLowerCase();

				for (int i = 0; i < loaded.size(); ++i) {
					final Track track = (Track)loaded.elementAt(i);

					if (track.path.toLowerCase().equals(name)) {
						found = track;
						break;
					}
				}

				selectedTrack = found;
			}

			if (selectedTrack == null && this.tracks.length != 0) selectedTrack = this.tracks[0];
		} catch (final Exception e) { AppBase.logError(6507, e); }

		return selectedTrack;
	}

	public final void reverse() {
		final Vector reversed = new Vector();

		// Builds the reversed sequence and then copies it back into the same array.
		for (int i = tracks.length - 1; i >= 0; --i)
			reversed.addElement(tracks[i]);

		reversed.copyInto(tracks);
	}

	/**
	 * Only the first case-insensitive path match is read again from its file and handed to
	 * onEntryDeleted; the array itself is not changed.
	 */
	public final void removeByName(final String name) throws Exception {
		final String lowercaseName = name.toLowerCase();

		for (int i = 0; i < tracks.length; ++i) {
			if (tracks[i].path.toLowerCase().equals(lowercaseName)) {
				// roundTrip runs before the hook, so onEntryDeleted sees the track after its
				// reread.
				tracks[i].roundTrip();
				onEntryDeleted(tracks[i]);

				return;
			}
		}
	}

	/**
	 * Does nothing here; removeByName calls it for the matched track.
	 */
	public void onEntryDeleted(final Track track) {
	}
}
