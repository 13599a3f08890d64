/**
 * Track for a playlist whose fourth constructor text is its display name plus track count, such as
 * "Rock [12]".
 */
public final class FileListItem extends Track {
	public Playlist2 file;
	public FileListItem(Playlist2 paramPlaylist2) {
		super("", "",
				"", paramPlaylist2.getDisplayName() + " [" + ((Playlist) paramPlaylist2).tracks.length + "]");
		playCount = 2;
		file = paramPlaylist2;
	}
}
