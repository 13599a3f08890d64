/*
 * Supplies MMAPI players for MediaPlayback2: initProperties passes this loader and its properties
 * to MediaPlayback2.init, and createPlayer hands each stream and content type to Manager.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** 
 * Creates players through the MMAPI Manager.
 */
public final class MediaPlayerLoader extends MediaPlayback2 {
	public final void initProperties(Hashtable properties) {
		MediaPlayback2.init(this, properties);
	}
	
	public final Player createPlayer(InputStream in, String type) throws IOException, MediaException {
		// Manager throws MediaException when no player can be created for the stream and type.
		return Manager.createPlayer(in, type);
	}
	
}
