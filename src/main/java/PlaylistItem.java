/** 
 * track extension
 * used internally when populating playlist browser 
 */
public final class PlaylistItem extends Track
{
  /**
   * Shows a playlist as a track in the playlist browser, titled with the playlist name and its
   * track count in brackets, with rating fixed at 2.
   */
  public Playlist2 source;

  public PlaylistItem( Playlist2 source )
  {
    super( "", "", "",
           new StringBuffer().append(source.getText()).append(" [").append(((Playlist) source).tracks.length).append("]").toString() );
    rating = 2;
    this.source = source;
  } 
}
