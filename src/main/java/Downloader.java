/*
 * Base for a background download: subclasses run the transfer and set the stream. The state
 * captured at construction lets hasChanged detect progress. startReading acts at most once. If a
 * stream is present, it hands it to a new thread that closes it and then calls onDone, and clears
 * the field first so hasStream turns false.
 */
import java.io.IOException;
import java.io.InputStream;

public abstract class Downloader implements Runnable {
	public abstract int currentState();

	public String name = null;
	public boolean started = false;
	public InputStream stream = null;
	public long contentLength = -1L;
	public String errorMessage = null;
	public int initialState = currentState();
	public String statusText = "OK";
	public boolean detached = false;
	public static boolean debugMode = false;
	public static String userAgent = null;
	public int resultCode = -1;

	public static String baseUrl = null;
	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	/**
	 * The long is narrowed to int; the initial -1 stays -1 after the cast.
	 */
	public final int getContentLength() {
		return (int) contentLength;
	}

	public Downloader(String paramString, boolean paramBoolean) {
		name = paramString;
		detached = paramBoolean;
	}

	/**
	 * A null argument keeps any stream already set.
	 */
	public final void setStream(InputStream paramInputStream) {
		if (paramInputStream != null) {
			stream = paramInputStream;
		}
	}

	public final boolean hasChanged() {
		if (initialState == currentState()) {
			return false;
		}
		return true;
	}

	public final boolean hasStream() {
		if (stream == null) {
			return false;
		}
		return true;
	}

	public boolean isReady() {
		if (stream != null) {
			return true;
		}
		return false;
	}

	public final void startReading() {
		if (started) {
			return;
		}
		started = true;
		if (isReady()) {
			Thread thread = new Thread(new Runnable() {
				private InputStream input = stream;

				public final void run() {
					Downloader.closeQuietly(input);
					onDone();
				}
			});
			stream = null;
			thread.start();
		}
	}

	public static void closeQuietly(InputStream paramInputStream) {
		if (paramInputStream != null) {
			try {
				paramInputStream.close();
			} catch (IOException localIOException) {
			}
		}
	}

	public abstract void onDone();

	public abstract void run();
}
