/*
 * Reads a track's license header and turns it into an eight-slot array for error reports. load
 * parses the header with TrackMetadata and wraps the lengths and the rest of the stream in a
 * StreamMediaInfo. buildMetadata fills slot 0 with an error code, slot 1 with the throwable, slots
 * 2 to 4 with status, license URL and license type, and slots 5 to 7 with values that depend on
 * the license type. Each constructor call replaces the static instance returned by getInstance.
 * Until load has run, buildMetadata reports only code 405.
 */
import java.io.InputStream;
import java.util.Hashtable;

/** license metadata of a track, used for error reporting. */
public final class LicenseMetadata
{
	private TrackMetadata parser;
	public StreamMediaInfo mediaInfo;
	public int status;
	public Long expiryTime;
		
	public LicenseMetadata()
	{
		instance = this;
	}

	public final void load(final InputStream is)
	throws Exception
	{
		parser = new TrackMetadata();
		// parseHeader returns the stream that follows the header, and that stream becomes the
		// StreamMediaInfo's source.
		InputStream is2 = parser.parseHeader(is, true);
		mediaInfo = new StreamMediaInfo(
			parser.properties, 
			"dummyMime", 
			parser.getTotalLength(), 
			parser.getCipheredLength(),
			parser.getPlainLength(),
			false,
			false,
			is2);
	}
	
	/** return metadata-object for reporting. */
	public final Object[] buildMetadata(Throwable t)
	{
		Object[] array = new Object[8];
		if (parser == null)
		{
			array[0] = new Long(405);
			array[1] = t;
		}
		else
		{
			try
			{
				Hashtable hs = this.parser.properties;
				String licenseType = (String) hs.get("license.type");

				// first entry is the error code, 0 if none
				array[0] = new Long(0);
				array[1] = t;
				
				array[2] = new Long(status);
				array[3] = hs.get("shop.getLicense.url");
				array[4] = licenseType;
				
				// A missing license.type makes equals throw, which ends in the 406 branch below.
				if (licenseType.equals("subscriptionPlayback"))
				{
					LicenseClock.getInstance();
					long[] t2 = LicenseClock.getTimestamps();

					// For subscriptions the status slot is replaced by a clock timestamp, and
					// slots 5 to 7 take three more timestamps.
					array[2] = new Long(t2[4]);
					array[5] = new Long(t2[1]);
					array[6] = new Long(t2[2]);
					array[7] = new Long(t2[3]);
				}
				else if (licenseType.equals("counterLimitedPlayback"))
				{
					array[5] = new Long(Long.parseLong((String) hs.get("license.playCount")));
					array[6] = expiryTime;
				}
				else if (licenseType.equals("timeLimitedPlayback"))
				{
					array[5] = new Long(Long.parseLong((String) hs.get("license.startdate.plain")));
					array[6] = new Long(Long.parseLong((String) hs.get("license.enddate.plain")));
					array[7] = new Long(Long.parseLong((String) hs.get("license.graceperiod")));
				}
				else if (licenseType.equals("unlimitedPlayback"))
				{
					// nothing special
				}
				else
					System.out.println("Unknown license type: "+licenseType);

				if (t != null)
				{
					if (t instanceof DrmException)
					{
						DrmException de = (DrmException) t;
						if (de.cause instanceof VMException)
							array[0] = new Long(((VMException) de.cause).code);
						else if (de.errorCode == 14)
						{
							LicenseClock.getInstance();
							array[0] = new Long(LicenseClock.getLastStatus());
						}
						else if (de.errorCode == 13)
							array[0] = new Long(672);
					}
					// A throwable that produced no specific code still gets 407, so code 0 means
					// no throwable was given.
					if (((Long) array[0]).longValue() == 0)
						array[0] = new Long(407);
				}
			}
			catch (Throwable t2)
			{
				System.err.println("error when handling metadata");
				// Any failure, such as a non-numeric license.playCount, ends here; slots 2 to 7
				// may already be partly filled.
				array[0] = new Long(406);
				array[1] = t;
			}
		}
		return array;
	}

	/** return expiryTime, or Integer.MIN_VALUE if not set. */
	public final long getExpiryTime()
	{
		// Integer.MIN_VALUE is widened to long and serves as the value for an unset expiry.
		return expiryTime == null ? Integer.MIN_VALUE : expiryTime.longValue();
	}

	private static LicenseMetadata instance;

	/** singleton */
	public static LicenseMetadata getInstance()
	{
		return instance;
	}
}
