/**
 * Runnable that polls a Downloader every 200 ms until one of four things happens: a stream
 * appears, the state changes, the timeout passes or cancel is called. It then calls the listener
 * with onStreamReady or onFailure. Any exception inside also ends in onFailure with -2 unless
 * cancelled.
 */
public final class ConnectionWatcher implements Runnable {
	private Downloader connection = null;
	private ResourceListener listener = null;
	private boolean cancelled = false;
	public long timeoutMillis = 30000L;

	public final void run() {
		try {
			long l1 = System.currentTimeMillis();
			l1 += timeoutMillis;
			while (!cancelled) {
				if (connection.hasStream()) {
					break;
				}

				if (connection.hasChanged()) {
					break;
				}

				long l2 = System.currentTimeMillis();
				if (l2 > l1) {
					break;
				}
				try {
					Thread.sleep(200L);
				} catch (Exception localException1) {
					Application.logError(570, localException1);
					break;
				}
			}
			if (!cancelled) {
				if (connection.hasStream()) {
					listener.onStreamReady(connection.stream, connection.getContentLength(), connection.errorMessage);
				} else {
					int i = connection.initialState;
					String str = connection.statusText;
					// An unchanged state gives one of two derived reasons. Past the deadline it is
					// -1 with the timeout text, otherwise -2 with the unknown-error text.
					if (i == connection.currentState()) {
						long l2 = System.currentTimeMillis();
						if (l2 > l1) {
							str = Application.translate("con.err.timeout");
							i = -1;
						} else {
							str = Application.translate("con.err.unknown");
							i = -2;
						}
					}
					if (!cancelled) {
						listener.onFailure(i, str);
					}
				}
			}
			return;
		} catch (Exception localException2) {
			ResourceListener l = listener;
			if (!cancelled && l != null) {
				l.onFailure(-2, Application.translate("con.err.unknown"));
			}
		}
	}

	public ConnectionWatcher(Downloader paramDownloader, ResourceListener paramResourceListener) {
		connection = paramDownloader;
		listener = paramResourceListener;
	}

	/**
	 * Dropping the listener blocks later callbacks. startReading closes any pending stream on a
	 * separate thread.
	 */
	public final void cancel() {
		cancelled = true;
		listener = null;
		if (connection != null) {
			connection.startReading();
			connection = null;
		}
	}
}
