/**
 * A listener interface for observing playback events.
 */
public interface PlayerListener2 {
	
	
	
	/**
	 * Callback for attaching to a track.
	 * @param track the track
	 */
	public void onAttach(Track track);
	
	/**
	 * Callback for detaching from a track.
	 * @param track the track
	 */
	public void onDetach(Track track);
	
	/**
	 * Callback for handling loader state changes.
	 * @param isBuffering <code>true</code> when loading data, <code>false</code> while
	 * playing
	 */
	public void onStateChange(boolean isBuffering);
	
	/**
	 * Callback invoked when done.
	 */
	public void onDone();
}
