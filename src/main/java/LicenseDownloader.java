import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 *	LicenseDownloader
 */
public final class LicenseDownloader
	extends AbstractWorker
	implements LoadListener, ResultHandler
{
	/** The callback to be notified. */
	private Callback callback;

	/** The url of the license dowload page. */
	private String url;
	
	/** Url of an shop page to open after the download. */
	private String trackingUrl;
	
	/** Whether in silent mode. */
	private Boolean silentMode;

	/** The title text of the displayed track. */
	private String titleText;

	/** The body text of the displayed track. */
	private String bodyText;
	
	/** Whether this operation has been cancelled. */
	private boolean cancelled;
	
	/** True when created by the silent-mode constructor. */
	private boolean freshLicense;
	
	/** Indicate we have already requested metering data */
	private boolean meteringStarted;
	
	/** The loader for finishing a download, may be temporary. */
	private MediaLoader downloader;
	
	/** The input stream from the current track. */
	private InputStream input;
	
	/** The output stream to the new track. */
	private OutputStream output;
	
	
	//	Implementation --------------------------------------------------------
	/**
	 * 	Constructor.
	 */
	public LicenseDownloader(
		Callback callback,
		String url,
		String trackingUrl,
		String titleText,
		String bodyText)
	{
		this.callback = callback;
		this.url = url;
		this.trackingUrl = trackingUrl;
		this.titleText = titleText;
		this.bodyText = bodyText;
	}
	
	/**
	 * 	Constructor
	 */
	public LicenseDownloader(
		Callback callback,
		String url,
		String trackingUrl,
		Boolean silentMode)
	{
		this.freshLicense = true;
		this.callback = callback;
		this.url = url;
		this.trackingUrl = trackingUrl;
		this.silentMode = silentMode;
		this.titleText = "";
		this.bodyText = "";
	}
	
	/**
	 * 	Start the download.
	 */
	public void halt()
	{
		UiManager.getInstance().showDialog(
				AppBase.getString("lic.title"),
				"<B>" + titleText + "\n"
				+ bodyText + "\n \n"
				+ AppBase.getString("lic.msgDL"),
				Command2.CANCEL,
				null,
				this);
		UiManager.setBusy(true);

		if (silentMode != null && !silentMode) 
		{
			String meteringUrl = null;
			Hashtable table = LicenseManager.getInstance().getProperties();
			if (table != null)
			{
				meteringUrl = (String)table.get("license.tracking.url");
			}
			
			byte[] meteringData = null;
			if (meteringUrl != null)
			{
				meteringData = LicenseManager.getInstance().getTrackingData();
			}
			LicenseManager.getInstance().removeLicense();
			if (meteringData == null)
			{
				finish();
			}
			else
			{
				meteringStarted = true;
				showMeteringNotice();
				downloader = new MediaLoader();
				downloader.data = meteringData;
				downloader.open(meteringUrl, this, true, AppConfig.getConnectTimeoutMillis());
			}
		}
		else
		{
			downloader = new MediaLoader();
			downloader.open(url, this, true, AppConfig.getConnectTimeoutMillis());
		}
	}

	/**
	 *	Called when an error occurs.
	 */
	public void onError(int code, String msg)
	{
		// -1 signals a timeout
		if (code == -1)
		{
			showError(AppBase.getString("err.download.timeout"));
			return;
		}

		showError(
			AppBase.getString("err.download.anyErr")
			+ "(" + msg + ")");
	}

	/**
	 *	Shows an error message.
	 */
	private void showError(String msg)
	{
		UiManager.getInstance().showDialog(
			AppBase.getString("lic.err.title"),
			msg,
			null,
			Command2.ERROR_DIALOG_OK,
			this);
	}
	
	/**
	 * 	Cancel the operation.
	 */
	public void execute()
	{
		cancelled = true;
		
		if (downloader != null)
		{
			downloader.close();
			downloader = null;
		}
		if (input != null)
		{
			try
			{
				input.close();
			}
			catch (Exception ex)
			{
			}
			input = null;
		}
		if (output != null)
		{
			try
			{
				output.close();
			}
			catch (Exception ex)
			{
			}
			output = null;
		}
	}
	
	/**
	 *	Called when the license file has been downloaded.
	 */
	@Override
	public void onLoaded(InputStream in, int type, String msg)
	{
		if (cancelled) return;
		
		try
		{
			if (freshLicense)// request the license...
			{
				handleUnmeteredLicense(in);
				return;
			}
			TrackMetadata metadata = new TrackMetadata();
			
			// parse metadata
			InputStream in2 = metadata.parseHeader(
				in, WrappedInputStream.isSkipEnabled());
			// notify updating
			UiManager.getInstance().showDialog(
				AppBase.getString("lic.title"),
				"<B>" + titleText + "\n"
				+ bodyText + "\n \n"
				+ AppBase.getString("lic.msgUD"),
				Command2.CANCEL,
				null,
				this);
			UiManager.setBusy(true);
			saveLicense(metadata, in2, metadata.encoding);
			
			// notify update complete
			UiManager.getInstance().showDialog(
				AppBase.getString("lic.title"),
				"<B>" + titleText + "\n"
				+ bodyText + "\n \n"
				+ AppBase.getString("lic.msgDone"),
				null,
				Command2.MSG_OK,
				this);
		}
		catch (Exception ex)
		{
			if (freshLicense)
			{
				deleteLicense(2401);
			}
			showError(
				AppBase.getString("lic.err")
				+ StreamUtil.describeError(ex, 23623));
			AppBase.logError(23623, ex);
		}
	}

	/**
	 *	Cancel and return to the previous screen.
	 */
	public void accept(Object command)
	{
		execute();
		callback.confirmCancel();
		Navigator.getInstance().goBack();
	}
	
	/**
	 *	Write the downloaded license into the current track.
	 */
	private void saveLicense(
		TrackMetadata metadata,
		InputStream in,
		String encoding)
		throws Exception
	{
		String path = PlaylistController.getCurrentTrack().path;
		String sdcPath;
		
		// Open source storage
		try
		{
			input = AppBase.getInstance().openStorage(path).openInput();
		}
		catch (Exception ex)
		{
			AppBase.logError(2300, ex);
			throw new Exception(StreamUtil.describeError(ex, 2300));
		}
		
		// Open sdc archive storage
		sdcPath = path + ".sdc";
		try
		{
			output = AppBase.getInstance().openStorage(sdcPath).openOutput();
		}
		catch (Exception ex)
		{
			AppBase.logError(2301, ex);
			throw new Exception(StreamUtil.describeError(ex, 2301));
		}
		
		// Write the updated files
		LicenseClock.getInstance().transact(
			input,
			metadata.properties,
			output,
			in,
			encoding,
			WrappedInputStream.isSkipEnabled());
		
		// Close files
		execute();
		
		// Delete original file
		try
		{
			AppBase.getInstance().openStorage(path).delete();
		}
		catch (Exception ex)
		{
			AppBase.logError(2302, ex);
			throw new Exception(StreamUtil.describeError(ex, 2302));
		}
		
		// Rename sdc archive to the original name
		try
		{
			int i = sdcPath.lastIndexOf('/');
			String name = sdcPath.substring(i + 1, sdcPath.length());
			name = name.substring(0, name.length() - 4);
			AppBase.getInstance().openStorage(sdcPath).rename(name);
			
			PlaylistController.getRootList().removeByName(path);
			PlaylistCache.getInstance().saveIfNeeded();
		}
		catch (Exception ex)
		{
			AppBase.logError(2302, ex);
			throw new Exception(StreamUtil.describeError(ex, 2302));
		}
	}

	/**
	 * 	handleUnmeteredLicense
	 */
	private void handleUnmeteredLicense(InputStream in) throws Exception
	{
		if (meteringStarted == false)
		{
			TrackMetadata metadata = new TrackMetadata();
			
			// parse metadata
			InputStream data =
				metadata.parseHeader(
					in, WrappedInputStream.isSkipEnabled());
			// notify updating
			UiManager.getInstance().showDialog(
				AppBase.getString("lic.title"),
				" \n" + AppBase.getString("lic.msgUD"),
				null,
				null,
				this);
			byte[] license = StreamUtil.readBytes(data, -1);
			LicenseManager.getInstance().installLicense(metadata.properties, license);
			int status = LicenseManager.getInstance().validateLicense();
			if (status != 0)
			{
				showLicenseError(status);
				LicenseManager.getInstance().removeLicense();
			}
			else
			{
				String meteringUrl = (String)metadata.properties.get("license.tracking.url");// license contains a metering url - metering required
				if (meteringUrl != null) 
				{
					System.out.println("Metering URL from license: " +
										meteringUrl);
				}
				else
				{
					System.out.println("No Metering URL in SRL License");
				}
				byte[] meteringData = null;
				if (meteringUrl != null) 
				{
					meteringData = LicenseManager.getInstance().getTrackingData();
				}
				else
				{
					System.out.println("No Metering url - go to shop");
				}
				status = LicenseManager.getInstance().validateLicense();
				if (status != 0)
				{
					showLicenseError(status);
					LicenseManager.getInstance().removeLicense();
					return;
				}
				if (meteringData == null)// license doesn't contain a metering url go directly to shop
				{
					System.out.println("No Metering data - go to shop");
					finish();
				}
				else // show message to user about metering while checking metering status
				{
					showMeteringNotice();
					if (downloader != null) downloader.close();
					meteringStarted = true;
					downloader = new MediaLoader();
					downloader.data = meteringData;
					downloader.open(meteringUrl, this, true, AppConfig.getConnectTimeoutMillis());
				}
			}
		}
		else
		{
			String text = new String(StreamUtil.readBytes(in, -1));
			
			if (text.equals("DONE"))
			{
				LicenseManager.getInstance().refresh();
				finish();
			}
			else
			{
				UiManager.getInstance().showDialog(
					AppBase.getString("lic.title"),
					text,
					null,
					Command2.MSG_OK,
					this);
				deleteLicense(2400);
			}
		}
	}

	/**
	 * 	showMeteringNotice
	 */
	private void showMeteringNotice()
	{
		UiManager.getInstance().showDialog(
			AppBase.getString("lic.title"),
			" \n " + AppBase.getString("lic.msgUMD"),
			null,
			null,
			this);
		UiManager.setBusy(true);
	}

	/**
	 * 	deleteLicense
	 */
	private static void deleteLicense (int code)
	{
		System.out.println("Deleting SRL License, reason " + code);
		LicenseManager.getInstance().removeLicense();
	}


	/**
	 * 	finish
	 */
	private void finish()
	{
		if (trackingUrl != null)
		{
			UiManager.getInstance().showDialog(
					AppBase.getString("lic.title"),
					AppBase.getString("lic.msgCS"),
					null,
					Command2.CANCEL,
					this);
			UiManager.setBusy(true);
			callback.deliver(trackingUrl, (String) null, (String) null);
		}
		else
		{
			callback.confirmCancel();
			if (silentMode != null)
			{
				Navigator.getInstance().goBack();
			}
			else
			{
				Navigator.getInstance().showHome();
			}
		}
	}

	/**
	 * 	showLicenseError
	 */
	private void showLicenseError (int status)
	{
		String key = "srl." + status;
		
		String errorMsg = AppBase.hasString(key)
			? AppBase.getString(key)
			: ("Code " + status);
		UiManager.getInstance().showDialog(
			AppBase.getString("lic.title"),
			" \n" + AppBase.getString("err.14") + "\n \n" + errorMsg,
			Command2.CANCEL,
			null,
			this);
	}
}
