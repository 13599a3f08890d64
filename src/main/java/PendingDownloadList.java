/*
 * Lists the tracks of a playlist that are not yet parsed. Each filterItems call replaces this
 * list's track array and then sorts it.
 */
import java.util.Vector;

public final class PendingDownloadList extends ListNode
{
	public PendingDownloadList()
	{
		super("pl.pendingDownload", true, 7);
	}
	
	public final void filterItems(AllTracksPlaylist source) {
		Vector all = new Vector();
		Track[] tracks = ((TrackList) source).tracks;
		for (int i=0; i < tracks.length; i++) {
			Track track = tracks[i];
			if (!track.parsed) 
				all.addElement(track);
		}
		Track[] result = new Track[all.size()];
		all.copyInto(result);
		((TrackList) this).tracks = result;

                // Sort mode is 1 when showTitleFirst is set and 2 otherwise; the setting defaults
                // to false.
                this.sort(Application.getInstance().config.getBoolean("showTitleFirst", false)
                          ? 1 : 2);
	}

	public final boolean isSelectable() {
		return true;
	}
}
