import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class HttpLoader extends Downloader {

	/** The current HTTP connection, or <code>null</code> if not active. */
	public HttpConnection connection = null;

	/**
	 * Creates a new HTTP loader.
	 * 
	 * @param url
	 *            the URL to access
	 * @param remote
	 *            the remote access flag passed to the base loader
	 */
	public HttpLoader(String url, boolean remote) {
		super(url, remote);
	}

	/**
	 * Returns the protocol state of the connection. For HTTP loaders this is
	 * always 200.
	 * 
	 * @return the protocol state of the connection
	 */
	public final int currentState() {
		return 200;
	}

	/**
	 * Frees up connection resources.
	 */
	public final void onDone() {
		if (connection != null) {
			try {
				connection.close();
				connection = null;
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * Thread worker.
	 * 
	 * @see Thread#run()
	 */
	public final void run() {
		performRequest();
		if (started) {
			Downloader.closeQuietly(stream);
			onDone();
		}
	}

	/**
	 * Opens an IO connection.
	 * 
	 * @return the newly opened connection
	 * @throws Exception
	 *             all possible exceptions
	 */
	private Connection openConnection() throws Exception {
		return Connector.open(name, Connector.READ, true);
	}

	/**
	 * Checks whether this is an authorized URL.
	 * 
	 * @return <code>true</code> if this is an authorized, <code>false</code>
	 *         otherwise
	 */
	private boolean isAuthorizedUrl() {
		return ServerEntry.isRegistered(name)
				|| (Downloader.baseUrl != null && name.equals(Downloader.baseUrl));
	}

	/**
	 * Perform a load request.
	 * 
	 * @return <code>true</code> if the response stream was opened, or
	 *         <code>false</code> otherwise (error)
	 */
	private boolean performRequest() {
		if (started)
			return false;
		try {
			int headerLength = -1;

			boolean authorized = isAuthorizedUrl();

			Connection con;
			if ((con = openConnection()) == null) {
				throw new IOException(Application
						.translate("con.err.couldNotCon")
						+ " a");
			}
			if (!(con instanceof HttpConnection)) {
				throw new IOException(Application
						.translate("con.err.couldNotCon")
						+ " b");
			}
			connection = (HttpConnection) con;

			if (started)
				return false;

			if (detached) {

				Platform platform = Platform.getInstance();

				if (authorized && !platform.isRestricted()) {
					setHeader("X-PUBLIC-KEY", platform.getPublicKey());
					setHeader("X-IMEI", platform.getImei());
					setHeader("X-deviceType", Downloader.userAgent);
				}

				// add subscription status for authorized URLs
				if (authorized
						&& Application.getInstance().config.getBoolean(
								"subscription", false)) {
					setHeader("X-DATETIME", System.currentTimeMillis() + "");
					setHeader("X-SUBSCRSTATUS", Platform.getStatus() + "");
				}
				setHeader("X-DMP-MD5", platform.getDmpMd5());

				// add device-specific user-agent
				setHeader("User-Agent", buildUserAgent());
				
				setHeader("X-ACCEPT-CONTENT",MediaTypeRegistry.getInstance().getPreferredAudioType());

				// add language attribute in debug mode
				if (Downloader.debugMode) {
					String lang = (String) Application.getInstance().config.values
							.get("language");
					if (lang == null)
						lang = Application.getInstance().config.getString(
								"language.1", null);
					setHeader("X-LANG", lang);
				}

				if (resultCode != -1) {
					headerLength = resultCode;
					setHeader("Range", "bytes=-" + resultCode);
					resultCode = -1;
				}
			}

			if (started)
				return false;

			// set caching prevention headers
			setHeader("Pragma", "no-cache");
			setHeader("Cache-Control", "no-cache");

			if (started)
				return false;

			if (started)
				return false;

			if (connection.getResponseCode() != HttpConnection.HTTP_OK
					&& connection.getResponseCode() != HttpConnection.HTTP_PARTIAL) {
				Application.logError(500,
						connection.getResponseMessage() + " "
								+ connection.getResponseCode());

				initialState = connection.getResponseCode();
				statusText = connection.getResponseMessage();

				return false;
			}

			if (started)
				return false;

			contentLength = ((ContentConnection) connection).getLength();

			if (headerLength != -1) {
				if (headerLength != contentLength) {
					// Content ranges do not match.
					initialState = 416;
					statusText = "Content range error: " + headerLength + " != "
							+ contentLength;
					Application.logError(503, statusText);

					return false;
				}
			}

			errorMessage = ((ContentConnection) connection).getEncoding();

			if (started)
				return false;

			InputStream is = null;
			if ((is = ((InputConnection) connection).openInputStream()) == null) {
				statusText = Application.translate("con.err.noIO");
				initialState = -3;
				return false;
			}

			setStream(is);
			return true;
		} catch (DrmException ex) {
			statusText = (ex.detail != null ? ex.detail : Application
					.translate("con.err.noOpen"));
			initialState = ex.errorCode;
			return false;
		} catch (IOException ex) {
			Application.logError(501, ex, "" + name);
			statusText = StreamUtil.describeError(ex, 501);
			initialState = -3;
			return false;
		} catch (Exception ex) {
			Application.logError(502, ex, "" + name);
			statusText = Application.translate("con.err.unknown");

			statusText += ((ex.getMessage() != null && ex.getMessage().length() > 0) ? ("# #" + ex
					.getMessage())
					: ("# #" + ex.getClass().getName()));

			initialState = -2;
			return false;
		}
	}

	/**
	 * @return a custom User-Agent header for Audio FIFO detection
	 */
	private static String buildUserAgent() {
		if (PlatformInfo.isLdUDevice()) {
			return "ROKRwithAudioFIFO_"
					+ System.getProperty("device.software.version");
		} else if (PlatformInfo.isIntentJte()) {
			return "TAO_intent_JTE_"
					+ System.getProperty("intent.runtime.version");
		} else {
			return null;
		}
	}


	/**
	 * Checks whether this loader is ready.
	 * 
	 * @return <code>true</code> if this loader is ready, <code>false</code>
	 *         otherwise
	 */
	public final boolean isReady() {
		if (!super.isReady()) {
			if (connection == null)
				return false;
		}
		return true;
	}

	private void setHeader(String name, String value) throws IOException {
		if (value != null) {
			connection.setRequestProperty(name, value);
		}
	}
}
