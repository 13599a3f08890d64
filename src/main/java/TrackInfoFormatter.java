/*
 * Builds a text description of one track, one label and value per line. format starts a fresh
 * buffer and adds, in order, title and artist, album details, file details and licence status,
 * each line through appendLine. The prefix, separator and size style are static, so they are
 * shared by every instance. They start with bold labels and values on their own line, and
 * resetPlainStyle switches all formatters to "label: value" lines with raw sizes. buffer and track
 * are instance fields set by format, so one instance must not format two tracks at once.
 */
import java.io.InputStream;

/**
 *	TrackInfoFormatter
 */
public final class TrackInfoFormatter
{
	/** Prefix (e.g. HTML) for labels. */
	private static String prefix = "<B>";
	
	/** String to separate labels and values. */
	private static String separator = "\n";
	
	/** Use a human-readable form for byte sizes. */
	private static boolean humanSizes = true;
	
	/** String buffer to print to. */
	private StringBuffer buffer;
	
	/** Track to print. */
	private Track track;
	
	/**
	 *	Reset to plain text style.
	 */
	public static void resetPlainStyle()
	{
		prefix = "";
		separator = ": ";
		humanSizes = false;
	}
	
	/**
	 * 	Format the given track's info.
	 */
	public String format(Track track)
	{
		buffer = new StringBuffer();
		this.track = track;
		
		addTitleInfo();
		addAlbumInfo();
		addFileInfo();
		addDrmInfo();
		
		return buffer.toString();
	}
	
	/**
	 *	addFileInfo
	 */
	private void addFileInfo()
	{
		String s;

		// Format length
		int i = track.counter;
		// A counter of zero or less counts as unknown, and no length line is written.
		if (i > 0)
		{
			appendLine(AppBase.getString("ti.len"), UiManager.formatTime(i));
		}
		
		// Format path
		s = track.path;
		// A leading "//" is stripped before splitting: "//music/a.mp3" gives the name "a.mp3" and
		// the location "music/".
		if (s.startsWith("//"))
		{
			s = s.substring(2);
		}
		int pos = s.lastIndexOf('/');
		String name = pos != -1 ? s.substring(pos + 1) : s;
		
		appendLine(AppBase.getString("ti.fn"), name);
		
		String path = null;
		if (pos != -1)
		{
			path = s.substring(0, pos + 1);
		}
		if (path != null)
		{
			appendLine(AppBase.getString("ti.fl"), path);
		}
		
		// Format filesize
		long l = track.getFileSize();
		// A negative size means unknown and is left out.
		if (l >= 0)
		{
			String fsize = StreamUtil.formatSize(l, humanSizes);
			appendLine(AppBase.getString("ti.fs"), fsize);
		}

		// Format type
		appendLine(AppBase.getString("ti.ft"), track.mimeType);
	}
	
	/**
	 *	addAlbumInfo
	 */
	private void addAlbumInfo()
	{
		// Album
		String s = track.album;
		if (s != null && s.length() > 0)
		{
			appendLine(AppBase.getString("ti.alb"), s);

			// Album number
			int i = track.getDiscTotal();
			// The disc number shows only for more than one disc or an unknown total of -1, and
			// only when an album is set; the track number below follows the same rule.
			if (i > 1 || i == -1)
			{
				s = track.albumNumber;
				if (s != null && s.length() > 0)
				{
					appendLine(AppBase.getString("ti.anm"), s);
				}
			}
			
			// Track number
			i = track.getTrackTotal();
			if (i > 1 || i == -1)
			{
				s = track.trackNumber;
				if (s != null && s.length() > 0)
				{
					appendLine(AppBase.getString("ti.tnm"), s);
				}
			}
		}
		
		// Release date
		if (track.releaseDate != -1)
		{
			s = track.getReleaseDateString();
			appendLine(AppBase.getString("ti.dat"), s);
		}
		
		// Genres
		Track.Genre[] genres = track.getGenres();
		if (genres != null)
		{
			StringBuffer t = new StringBuffer();
			for (int j = 0; j < genres.length; j++)
			{
				t.append(genres[j].toString());
				// Commas go only between genres, never after the last.
				if (j < genres.length - 1)
				{
					t.append(", ");
				}
			}
			s = t.toString();
			appendLine(AppBase.getString("ti.gen"), s);
		}
	}
	
	/**
	 *	addTitleInfo
	 */
	private void addTitleInfo()
	{
		// Title and artist
		if (AppBase.getInstance().config.getBoolean("showTitleFirst", false))
		{
			appendLine(AppBase.getString("ti.tit"), track.title);

			String s = track.artist;
			// artist is used without a null check, so it must be non-null; an empty artist is left
			// out, while the title line is always written.
			if (s.length() > 0)
			{
				appendLine(AppBase.getString("ti.art"), s);
			}
		}
		else
		{
			String s = track.artist;
			if (s.length() > 0)
			{
				appendLine(AppBase.getString("ti.art"), s);
			}

			appendLine(AppBase.getString("ti.tit"), track.title);
		}
	}
	
	/**
	 *	Append value and label to buffer.
	 */
	private void appendLine(String label, String value)
	{
		buffer
			.append(prefix).append(label).append(separator).append(value).append('\n');
	}

	/**
	 * 	addDrmInfo
	 */
	private void addDrmInfo()
	{
		// The licence is read from the file only when the track has a licence type and the config
		// flag is set; otherwise a single yes or no line is written.
		if (track.hasLicenseType()
		&& AppBase.getInstance().config.getBoolean("detailledDrmTrackInfo", false))
		{
			appendLine(AppBase.getString("ti.drm"), AppBase.getString("ti.drmYes"));
			
			try
			{
				InputStream in =
					AppBase.getInstance().openStorage(track.path).openInput();
				String s;
			
				// Slots used from the result: 0 the status code as a Long, 1 an error detail, 4
				// the licence type name, 6 the end time or remaining count, 5 a second count.
				Object[] o = LicenseClock.getInstance().readStatus(in);
			
				if (o == null || o[0] == null)
				{
					throw new Exception("9355a");
				}
			
				s = (String)o[4];
				if (AppBase.hasString("lt." + s))
				{
					appendLine(
							AppBase.getString("lt.type"),
							AppBase.getString("lt." + s));
				}
				else
				{
					appendLine(
						AppBase.getString("lt.type"),
						AppBase.getString("lt.unknown"));
				}
			
				// Status 0 means valid; any other code is looked up as an "srl." string and
				// otherwise shown as a generic invalid message with the number.
				int i = (int)((Long)o[0]).longValue();
				if (i == 0)
				{
					appendLine(
						AppBase.getString("lt.status"),
						AppBase.getString("lt.isValid"));
					
					if (s.equals("subscriptionPlayback")
					|| s.equals("timeLimitedPlayback"))
					{
						appendLine(
							AppBase.getString("srl.set.end"),
							StreamUtil.formatDate(((Long)o[6]).longValue(), null, true, true));
					}
					else if (s.equals("counterLimitedPlayback"))
					{
						appendLine(
							AppBase.getString("lt.remainingPlays"),
							AppBase.formatString("lt.remainingPlays.cnt",
								new String[] { "" + ((Long)o[6]).longValue(), "" + ((Long)o[5]).longValue() } ));
					}
				}
				else
				{
					if (AppBase.hasString("srl." + i))
					{
						appendLine(
							AppBase.getString("lt.status"),
							AppBase.getString("srl." + i));
					}
					else
					{
						appendLine(
							AppBase.getString("lt.status"),
							AppBase.formatString("lt.isInvalid",
								new String[] { "" + i } ));
					}
				
					if (o[1] != null)
					{
						System.err.println("Track Status " +
							"Exception " + o[1]);
					}
				}
			}
			catch (Exception ex)
			{
				// Any failure, including a null status, logs 9355 and reports the status as
				// invalid with the fixed number 408.
				AppBase.logError(9355, ex);
				appendLine(
					AppBase.getString("lt.status"),
					AppBase.formatString("lt.isInvalid",
						new String[] { "408" } ));
			}
		}
		else
		{
			appendLine(AppBase.getString("ti.drm"),
				AppBase.getString(track.hasLicenseType() ? "ti.drmYes" : "ti.drmNo"));
		}
	}
}
