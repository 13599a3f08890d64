import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;

public final class CodecRegistry {

/**
 * Buffer size for a MIME type, from its rough bitrate: 8000 for WAV, 25000 for "video/mpeg", 18432
 * for any other type starting with "video" and 4000 for everything else. mimeType must not be null.
 */
public static int
		getBufferSize(String mimeType) {

		if (mimeType.equals("audio/x-wav") || mimeType.equals("audio/wav"))
			return 8000;
		else if(mimeType.equals("video/mpeg"))
			return 25000;
		else if(mimeType.startsWith("video"))
			return 18432;
		else
			return 4000;
	}

	/**
	 * Set by register(), so getInstance() returns null until register() has run on some instance.
	 */
	public static CodecRegistry instance = null;

	public static CodecRegistry getInstance() {
		return instance;
	}

	public Hashtable mimeTypes = null;
	private Hashtable extensions = null;

	/**
	 * Entries come in pairs, extension then MIME type. register() reads them two at a time, so the
	 * length must stay even.
	 */
	private static final String[] extensionMimePairs = {
		".apl", "audio/apl",
		".aac", "audio/aac",
		".mp4", "audio/mp4",
		".mp3", "audio/mp3",
		".wav", "audio/x-wav",
	};

	public final void
		register(
			final Hashtable phoneProperties
		) {
			instance = this;

			// Query the supported mime types:
			String[] availableMimeTypes = Manager.getSupportedContentTypes(null);
			// Set of the types the player reports as supported. Only the keys matter; every value
			// is the same marker object.
			Hashtable mimeTypeMap = new Hashtable();
			Object o = new Object();
			for (int i = 0 ; i < availableMimeTypes.length ; i++) {
				mimeTypeMap.put(availableMimeTypes[i], o);
			}

			// Find the first MIME type for an extension:
			mimeTypes = new Hashtable();

			Tokenizer mimesSplitter = null;

			for(Enumeration keys = phoneProperties.keys(); keys.hasMoreElements(); ) {
				Object oo = keys.nextElement();
				String key = oo.toString();

				// A key such as "file2mime.mp3" yields the extension ".mp3". Its value may list
				// several MIME types separated by spaces.
				if(key.startsWith("file2mime")) {
					String extension = key.substring("file2mime".length(), key.length());
					String types = phoneProperties.get(oo).toString().trim();

					// is this a single mime type?
					if(types.indexOf(' ') == - 1) {
						if (mimeTypeMap.get(types) != null) {
							// The first supported type listed for an extension wins, and later
							// matches are ignored.
							if (mimeTypes.get(extension) == null) {
								mimeTypes.put(extension, types);
							}
						}
					} else {
						// One splitter is reused across all properties rather than created for
						// each.
						if(mimesSplitter == null)
							mimesSplitter = new Tokenizer(types, ' ');
						else
							mimesSplitter.reset(types, ' ');

						while(mimesSplitter.hasMore()) {

							try {
								String mime = mimesSplitter.nextToken().trim();
								if(mimeTypeMap.get(mime) != null) {
									if(mimeTypes.get(extension) == null){
										mimeTypes.put(extension, mime);
									}
								}
							} catch (Exception e) {
								// A failing token is logged and skipped, and the remaining tokens
								// are still tried.
								AppBase.logError(213421, e);
							}
						}
					}
				}
			}

			// Create a reverse table to pick an extension mime type based on another mime type.
			// If we have several extensions registered with the same mime type we gonna pick the last one, so watch out

			extensions = new Hashtable();

			for(int i = 0; i < extensionMimePairs.length; i += 2)
				extensions.put(extensionMimePairs[i + 1], extensionMimePairs[i]);
	}

	public final String
		getMimeType(
			final String extension) {
			// The extension is lowercased first, so only lower-case keys can match. Returns null
			// for an unknown or unsupported extension.
			return (String) mimeTypes.get(extension.toLowerCase());
	}

	public final String
		playbackMime(
			final String mimetype) {
			// Maps the type to an extension from the fixed pairs, then to the type the device
			// supports for it. Returns null when either step finds nothing.
			String normalizedExtension;
			if ((normalizedExtension = (String) extensions.get(mimetype)) != null)
				return getMimeType(normalizedExtension);
			return null;
	}

	public final void removeMimeType(final String mimeType) {
		if (mimeTypes.get(mimeType)!= null){
			mimeTypes.remove(mimeType);
		}
		for(Enumeration keys = extensions.keys(); keys.hasMoreElements(); ) {
			Object oo = keys.nextElement();
			String extension = (String)extensions.get(oo);
			if (extension.equals(mimeType))
				extensions.remove(oo);
		}
	}

	public final String
		getDefault() {
			// MP4 when PlatformFlags.isR2UFirmware holds, otherwise APL if ".apl" maps to a
			// supported type, else WAV.
			return PlatformFlags.isR2UFirmware ? "audio/mp4" : (getMimeType (".apl") != null ? "audio/apl" : "audio/x-wav");
	}

}
