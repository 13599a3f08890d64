/*
 * Media source that builds a player from an input stream. createPlayer closes the shared playback
 * and opens a player through Platform, using single-slot arrays as out-parameters. It copies back
 * buffer size, seekability and content type, then attaches the player to MediaPlayback2. release
 * closes the kept stream.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaStream extends MediaPlayerFactory {
	private InputStream stream = null;
	public boolean seekable = false;
	public int bufferSize = 0;
	public String contentType = null;

	public MediaStream(Track paramTrack) {
		super(paramTrack);
	}

	public final void release() {
		if (stream != null)
			try {
				stream.close();
				stream = null;
			} catch (IOException localIOException) {
			}
	}

	public final boolean isStarted() {
		return true;
	}

	public final CachedImage createPlayer(InputStream paramInputStream, String paramString1, PlayerListener paramPlayerListener, int paramInt, String paramString2) throws DrmException {
		CachedImage localCachedImage = null;

		MediaPlayback2.getInstance().close();
		stream = paramInputStream;
		String[] arrayOfString = new String[1];
		int[] arrayOfInt = new int[1];
		boolean[] arrayOfBoolean = new boolean[1];

		Object[] arrayOfObject = new Object[1];
		Player localPlayer = Platform.getInstance().openPlayer(stream, paramString1, host.getSource(), MediaPlayerFactory.enabled, arrayOfString, arrayOfInt, arrayOfBoolean, arrayOfObject);
		bufferSize = arrayOfInt[0];
		seekable = arrayOfBoolean[0];
		contentType = arrayOfString[0];
		// The object slot holds optional bytes. When they are present they become a CachedImage
		// built with the last argument; otherwise null is returned.
		if (arrayOfObject[0] != null) {
			localCachedImage = new CachedImage(paramString2, (byte[]) arrayOfObject[0]);
		}
		MediaPlayback2.getInstance().attachPlayer(localPlayer, paramString1, paramPlayerListener);

		return localCachedImage;
	}
}
