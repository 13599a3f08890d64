/*
 * Groups the tracks of the full playlist by genre and shows one synthetic row per genre;
 * getGenreList then builds a sorted list of one genre's tracks. loadGenres fills genreMap, which
 * getGenreList reads, so getGenreList returns null before the first load.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GenreListPage extends ListNode {
	private Hashtable genreMap;

	public GenreListPage() {
		super( "pl.genres", true, 10 );
	}

	public final void loadGenres( AllTracksPlaylist fullList ) {
		genreMap = new Hashtable();
		Track[] all = ((TrackList) fullList).tracks;
		for ( int i = 0; i < all.length; i++ ) {
			Track track = all[i];
			Track.Genre[] genres = track.getGenres();
			// Tracks with no genres appear in no group, and a track with several genres is added
			// to each genre's Vector.
			if ( genres != null && genres.length > 0 ) {
				for ( int j = 0; j < genres.length; j++ ) {
					Vector genreTracks = (Vector) genreMap.get( genres[j] );
					if ( genreTracks != null ) {
						genreTracks.addElement( track );
					} else {
						genreTracks = new Vector();
						genreTracks.addElement( track );
						genreMap.put( genres[j], genreTracks );
					}
				}
			}
		}

		// Create tracks list
		Track[] genreTracks = new Track[genreMap.size()];
		int i = 0;
		for ( Enumeration e = genreMap.keys() ; e.hasMoreElements() ; ) {
			Object genre = (Track.Genre) e.nextElement();
			Vector songs = (Vector) genreMap.get( genre );
			int songCount = songs.size();
			
			// The row label is the genre text plus its track count, so a genre with 12 tracks
			// shows as "<genre> [12]"; setData keeps the genre key so the row can be passed to
			// getGenreList.
			Track track = new Track( "", "", "", new StringBuffer().append( genre ).append( " [" ).append( songCount ).append( "]" ).toString() );
			track.setData( genre );
			track.playCount = 10;
			genreTracks[i++] = track;
		}
		tracks = genreTracks;

		// Hashtable key order is unspecified, so the rows are sorted after they are built.
		sort( 2 );

	}

	public final boolean isSelectable() {		
		return false;
	}

	public final ListNode getGenreList( Object genre ) {
		if ( genreMap == null ) return null;
		Vector tracks = (Vector) genreMap.get( genre );
		if ( tracks == null ) return null;
		Track[] trackArray = new Track[tracks.size()];
		tracks.copyInto( trackArray );
		ListNode node = new ListNode( genre, false, 11 );
		node.tracks = trackArray;
		// Automatically sort tracks in genre by title based on global setting
		node.sort( Application.getInstance().config.getBoolean( "showTitleFirst", false ) ?
					   1 : 2 );
		return node;
	}
}
