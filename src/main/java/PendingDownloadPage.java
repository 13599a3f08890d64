/*
 * A focusable value item that narrows a playlist to the tracks whose metadata is not loaded yet.
 * Order is kept and the array is sized exactly to the survivors.
 */
import java.util.Vector;

public final class PendingDownloadPage extends ValueItem {
  public PendingDownloadPage() {
    super("pl.pendingDownload", true, 7);
  }

  public boolean isFocusable() {
    return true;
  }

  /** Narrow tracks[] to only the tracks that are not loaded yet. */
  public void keepPending(ItemHolder holder) {
    Vector keep = new Vector();
    Track[] tracks = ((Playlist) holder).tracks;
    for (int i = 0; i < tracks.length; i++) {
      Track t = tracks[i];
      if (!t.isMetadataLoaded()) {
        keep.addElement(t);
      }
    }
    Track[] pending = new Track[keep.size()];
    keep.copyInto(pending);
    ((Playlist) this).tracks = pending;
    // The showTitleFirst setting, false by default, selects mode 1; otherwise mode 2 applies.
    applyMode(AppBase.getInstance().config.getBoolean("showTitleFirst", false) ? 1 : 2);
  }
}
