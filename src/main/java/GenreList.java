/*
 * Groups a playlist's tracks by genre and offers each genre as a browsable entry. load files every
 * track under each genre it reports, then builds one synthetic track per genre, labelled with the
 * genre and its track count and given rating 10. filterByGenre reads the same index to build a
 * list of one genre's tracks. load must run first, or filterByGenre returns null.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GenreList extends ValueItem {
	private Hashtable genreIndex;

	public GenreList() {
		super("pl.genres", true, 10);
	}

	/**
	 * The container must be a Playlist; tracks with no genres are left out of the index. Entries
	 * come out in Hashtable key order, not playlist order.
	 */
	public final void load(ItemHolder container) {
		genreIndex = new Hashtable();

		Track[] tracks = ((Playlist) container).tracks;

		for (int i = 0; i < tracks.length; i++) {
			Track track = tracks[i];
			Track.Genre[] genres = track.getGenres();

			if ((genres == null) || (genres.length <= 0)) {
				continue;
			}

			for (int j = 0; j < genres.length; j++) {
				Vector songs = (Vector) genreIndex.get(genres[j]);

				if (songs == null) {
					songs = new Vector();
					genreIndex.put(genres[j], songs);
				}

				songs.addElement(track);
			}
		}

		Track[] _tracks = new Track[genreIndex.size()];
		Enumeration genres = genreIndex.keys();
		int i = 0;

		while (genres.hasMoreElements()) {
			Track.Genre genre = (Track.Genre) genres.nextElement();
			Vector songlist = (Vector) genreIndex.get(genre);
			int nsongs = songlist.size();

			// A genre holding 3 tracks gets the genre's string form followed by " [3]" as its
			// label.
			Track album = new Track("", "", "", genre + " [" + nsongs + "]");
			album.setGenre(genre);
			album.rating = 10;

			_tracks[i++] = album;
		}

		super.tracks = _tracks;
		applyMode(2);
	}
	public final boolean isFocusable() {
		return false;
	}
  public final ValueItem filterByGenre(Object genre) {
    if (genreIndex == null) {
      return null;
    }

    Vector v = (Vector) genreIndex.get(genre);

    if (v == null) {
      return null;
    }

    Track[] songs = new Track[v.size()];

    v.copyInto(songs);

    ValueItem list = new ValueItem(genre, false, 11);
    list.tracks = songs;

    list.applyMode(AppBase.getInstance().config.getBoolean("showTitleFirst", false) ? 1 : 2);

    return list;
  }
}
