/*
 * Downloads one media file to local storage and can play it while it arrives. The public cancel()
 * method starts the whole process. It first runs prepareDownload(), which may show a resume or
 * overwrite prompt and stop; the answers come back through handle(), and resumeYes or overwriteYes
 * call cancel() again. Once a stream arrives, onStream() builds a StreamBuffer that writes the
 * file and feeds a reader to startPlayback(). Progress comes in through onRegion(), and a broken
 * fill leads to a retry prompt that reconnects from the last position. The end of media, an error
 * or an abort all lead to execute(), which tears everything down once, guarded by the aborted
 * flag.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class DownloadController extends BackgroundTask implements PlayerListener, RegionListener, Handler,
		TextInputHandler {

	// when set, short responses are reported as error text instead of being downloaded
	public static boolean inlineText = false;

	/**
	 * Header of the partial file already on disk; set only when its stored content URL equals this
	 * download's URL, which makes the download a resume.
	 */
	private ContainerProperties resumeInfo = null;
	/**
	 * Length in bytes of the file found at filePath when prepareDownload() ran.
	 */
	private int existingSize = 0;
	/**
	 * Receives error and completion prompts, and gets control back when the download ends.
	 */
	private TextInputHandler listener = null;
	private RegionListener page = null;
	/**
	 * Replaced by a new TaskRunner on each retry; execute() cancels it and sets it to null.
	 */
	public TaskRunner downloader = null;
	/**
	 * Non-null once a stream has been accepted; onStream() uses this to tell a first connection
	 * from a reconnection.
	 */
	private StreamBuffer preloadBuffer = null;
	private String url = null;
	private String title = null;
	private String description = null;
	private String filePath = null;
	/**
	 * Path of the renamed partial file while resuming; execute() deletes it.
	 */
	private String tempPath = null;
	/**
	 * Set by the first execute() call; later calls and playback start-up check it and stop.
	 */
	public boolean aborted = false;
	/**
	 * Content length of the first response only, passed on to decryptStream() in startFresh().
	 */
	public int contentLengthHint = 0;
	private boolean abortPrompted = false;
	/**
	 * Total size the finished file must have; reportConnectionError() compares it with the buffer
	 * position and the file length.
	 */
	private int expectedLength = 0;
	/**
	 * Set when the user confirms an abort, so that later failures are logged but show no error
	 * prompt.
	 */
	private boolean cancelled = false;
	/**
	 * True from the time the retry prompt is shown until a new stream arrives, so each progress
	 * callback does not show the prompt again.
	 */
	private boolean retryPending = false;
	/**
	 * Set only by the constructor that takes container properties; makes the first cancel() call
	 * ask whether to resume.
	 */
	private boolean resumable = false;
	private boolean resumePrompted = false;
	private boolean finishOnAbort = false;

	/**
	 * Each answer is a separate instance, even where the labels match, so handle() can tell by
	 * identity which prompt was answered.
	 */
	private static final NamedCommand overwriteYes = new NamedCommand("msg.cmd.yes");
	private static final NamedCommand overwriteNo = new NamedCommand("msg.cmd.no");
	private static final NamedCommand abortYes = new NamedCommand("msg.cmd.yes");
	private static final NamedCommand abortNo = new NamedCommand("msg.cmd.no");
	private static final NamedCommand retryYes = new NamedCommand("msg.cmd.yes");
	private static final NamedCommand retryNo = new NamedCommand("msg.cmd.no");
	private static final NamedCommand resumeYes = new NamedCommand("msg.cmd.yes");
	private static final NamedCommand resumeNo = new NamedCommand("msg.cmd.no");

	/**
	 * Closes the buffer and drops it. Both execute() and verifyDownloadedSize() call it, so the
	 * file's length can be read after its handles are released.
	 */
	private void releaseBuffer() {
		if (preloadBuffer != null) {
			preloadBuffer.close();
			preloadBuffer = null;
		}
	}

	/**
	 * Code -1 gets the timeout text, and any other code shows the generic text with the detail in
	 * brackets. The prompt goes to the listener, and execute() then stops the transfer and
	 * playback.
	 */
	public final void onError(int errorCode, String detail) {

		String errTitle = null;
		String errMsg = null;

		if (errorCode == -1) {
			errMsg = Application.translate("err.download.timeout");
		} else {
			errMsg = new StringBuffer().append(Application.translate("err.download.anyErr")).append("(").append(
					detail).append(")").toString();
		}

		Platform2.getInstance().showPrompt(Application.translate("err.title.download"), errMsg, null,
				UiCommand.errorOkCmd, listener, false);

		execute();
	}

	/**
	 * Shows the abort confirmation with the title and description. Its answer comes back to
	 * handle() as abortYes or abortNo.
	 */
	public final void getLayout() {

		if (!abortPrompted) {
			String abortMsg = new StringBuffer().append(Application.translate("download.abort.msg1")).append("\n")
					.append(" \n").append("<B>").append(title).append("\n").append(description).append("\n").append(" \n")
					.append(Application.translate("download.abort.msg2")).toString();

			Platform2.getInstance().showPrompt(Application.translate("download.abort.title"), abortMsg, abortYes,
					abortNo, this, true);
		}
	}

	public final void onSubmit(String label, String value, String flags) {
		listener.onSubmit(label, value, flags);
	}

	public final boolean isValid() {
		return listener.isValid();
	}

	/**
	 * Sends every prompt answer and screen command through one chain of identity checks. Any
	 * command not matched here is passed on to the listener.
	 */
	public final void handle(final UiCommand action) {

		if (action == MenuTarget.DUMMY_BACK || action == UiCommand.streamingCancelA) {
			getLayout();
		} else if (action == UiCommand.finishAbortCmd) {
			finishOnAbort = true;
			// finishOnAbort makes the abort-done prompt offer backToWheelHome instead of the shop
			// or OK button.
			getLayout();
		} else if (action == retryYes) {

			// The retry prompt replaced the progress page, so the page is shown again before
			// reconnecting.
			Platform2.getInstance().setDisplay(page);
			Platform2.setMuted(true);
			Platform2.setPaused(false);

			downloader.cancel();

			// Bytes still missing, from the size expected against what the buffer holds; for
			// example 1,000,000 expected and 400,000 buffered gives 600,000. The TaskRunner
			// receives this as its last argument.
			int byteOffset = expectedLength - preloadBuffer.position;

			Settings config = Application.getInstance().config;

			long readIdleTimeout = config.getSeconds("timeout.download", 30);

			downloader = new TaskRunner();
			downloader.startLoadWithPriority(url, new ResourceListener() {

				private final DownloadController owner = DownloadController.this;

				public final void onStreamReady(InputStream stream, int length, String contentType) {

					// A length of -1 is rejected, because the buffer and the size checks need a
					// known length.
					if (length == -1) {
						owner.onError(-3, new IOException("contentLength is -1").toString());
					} else if (length <= 500 && inlineText) {

						try {
							byte[] buf = StreamUtil.readBytes(stream, length);

							if (contentType == null) {
								contentType = "ISO8859_1";
							}

							String text = new String(buf, contentType);

							owner.onError(-2, text);
						} catch (IOException ex) {
							owner.onError(-3, ex.toString());
						}
					} else {

						// The length is recorded only when no buffer exists yet. A reconnection
						// therefore keeps the hint from the first response.
						if (getBuffer(owner) == null)
							owner.contentLengthHint = length;

						// On a reconnection the buffer already exists, so onStream() restarts it
						// with this stream.
						owner.onStream(stream);
					}
				}

				public final void onFailure(int errorCode, String detail) {

					owner.onError(errorCode, detail);
				}
			}, TaskRunner.loggingEnabled, readIdleTimeout, byteOffset);

		} else if (action == retryNo || action == resumeNo) {

			// Declining a retry or a resume ends everything and gives control back to the
			// listener.
			execute();
			listener.getLayout();

		} else if (action == abortYes) {

			// Set before execute() so that failures caused by the teardown show no error prompt.
			cancelled = true;
			execute();

			String doneMsg = new StringBuffer().append(Application.translate("download.abort.done1")).append(" \n").append(
					"<B>").append(title).append("\n").append(description).append("\n").append(" \n").append(
					Application.translate("download.abort.done2")).toString();

			UiCommand na = Platform2.getInstance().isShopEnabled() ? UiCommand.downloadDoneShopCmd : UiCommand.msgOkCmd;
			if (finishOnAbort) {
				na = UiCommand.backToWheelHome;
			}

			// For a download that can be resumed, the done button depends on touch support and
			// overrides the earlier choice.
			if (resumable) {
				// present another type of OK button, depending on...
				na = Platform2.getInstance().isTouchEnabled()
				// ... the platform's capabilities
						? UiCommand.backToWheelHome
						: UiCommand.downloadDonePlayerCmd;
			}

			Platform2.getInstance().showPrompt(Application.translate("download.abort.doneTitle"), doneMsg, na, null,
					listener, true);
		} else if (action == UiCommand.msgOkCmd) {
			listener.getLayout();
		} else if (action == UiCommand.downloadDoneShopCmd || action == UiCommand.downloadDonePlayerCmd
				|| action == UiCommand.backToWheelHome) {

			// remember the current display
			Object remember = Platform2.getInstance().getDisplay();
			// This call may show an error prompt and always runs execute().
			reportConnectionError();
			// stop if an error prompt replaced the display
			if (remember != Platform2.getInstance().getDisplay())
				return;

			if (action == UiCommand.downloadDoneShopCmd) {
				listener.getLayout();
			} else {
				listener.handle(action);
			}

		} else if (action == abortNo) {

			Platform2.getInstance().setDisplay(page);
			Platform2.setMuted(true);
			Platform2.setPaused(false);

		} else if (action == overwriteNo) {

			listener.getLayout();

		} else if (action == overwriteYes) {
			Platform2.setMuted(true);

			// Deletes the existing file so the next cancel() call finds no file and starts a fresh
			// download. A failure to delete is reported and stops here.
			if (Application.getInstance().fileExists(filePath)) {

				try {
					Application.getInstance().openFile(filePath).delete();

					PlaylistPlayer.findTrackByPath(filePath);
				} catch (Exception e) {

					String errTxt = new StringBuffer().append(Application.translate("download.delete.err"))
							.append(" ").append(filePath).toString();

					if (e.getMessage() != null && e.getMessage().length() > 0) {
						errTxt = new StringBuffer().append(errTxt).append("\n(").append(e.getMessage()).append(
								")").toString();
					}

					onError(-3, errTxt);
					return;
				}
			}

			cancel();

		} else if (action == resumeYes) {
			cancel();
		} else {

			listener.handle(action);
		}
	}

	/**
	 * Builds the target path under the base that getPaths() formats from minStorageFree (default
	 * 1048576). A non-numeric setting makes Long.parseLong throw. Without a file name, the title
	 * and description form the name.
	 */
	public DownloadController(TextInputHandler listener, String url, String title, String desc, String fileName) {

		this.url = url;
		this.listener = listener;
		this.title = title;
		this.description = desc;

		String maxUsedText = Application.getInstance().config.getStringOr("minStorageFree", "1048576");
		long maxUsed = Long.parseLong(maxUsedText);

		String listPath = Application.getInstance().getPaths().formatSize(maxUsed);

		if (fileName != null) {
			this.filePath = Application.getInstance().getPaths().buildFileName(listPath, fileName, "");
		} else {
			this.filePath = Application.getInstance().getPaths().buildFileName(listPath, title, desc);
		}
	}

	/**
	 * Returns true only when the download may start now. A false result means a prompt was shown
	 * or an error was reported.
	 */
	private boolean prepareDownload() {
		// The first pass for a download that can be resumed only asks the user. resumeYes calls
		// cancel() again, and resumePrompted then lets it through.
		if (resumable && !resumePrompted) {
			resumePrompted = true;

			String resumeMsg = new StringBuffer().append("<B>").append(title).append("\n").append(description).append(
					"\n").append(" \n").append(Application.translate("resumeDownload.text")).toString();

			Platform2.getInstance().showPrompt(Application.translate("resumeDownload.text.title"), resumeMsg, resumeNo,
					resumeYes, this, false);

			return false;
		}

		if (Application.getInstance().fileExists(filePath)) {

			try {
				existingSize = (int) Application.getInstance().openFile(filePath).length();

				// Files under 4000 bytes are deleted and downloaded again from scratch. Larger
				// ones have their header read.
				if (existingSize >= 4000) {
					ContainerProperties existingBuf = null;
					existingBuf = StreamUtil.openPlaylist(filePath);
					// A file whose length equals the header's total size is complete, so the only
					// choice offered is to overwrite it.
					if (existingBuf.getTotalSize() == existingSize) {
						String confMsg = new StringBuffer().append("<B>").append(title).append("\n").append(description)
								.append("\n").append(" \n").append(Application.translate("overwriteconfirm.text")).toString();

						Platform2.getInstance().showPrompt(Application.translate("overwriteconfirm.title"), confMsg,
								overwriteNo, overwriteYes, this, false);

						return false;
					} else {
						String url0 = (String) existingBuf.properties.get(PropertyKeys.contentUrl);

						// A partial file from a different or unknown URL cannot be continued, so
						// the user is asked to overwrite it.
						if (url0 == null || !url0.equals(url)) {

							String confMsg = new StringBuffer().append("<B>").append(title).append("\n").append(description)
									.append("\n").append(" \n").append(Application.translate("overwriteconfirm.text")).toString();

							Platform2.getInstance().showPrompt(Application.translate("overwriteconfirm.title"), confMsg,
									overwriteNo, overwriteYes, this, false);

							return false;
						} else {
							resumeInfo = existingBuf;
						}
					}
				} else {
					Application.getInstance().openFile(filePath).delete();
				}
			} catch (Exception ex) {
				Application.logError(540, ex, filePath);
				onError(-3, ex.toString());
				return false;
			}
		}
		return true;
	}

	/**
	 * Starts the download: it checks the existing file, creates the progress page and opens the
	 * connection. Each answer to a resume or overwrite prompt runs it again.
	 */
	public final void cancel() {
		Platform2.setMuted(true);

		if (!prepareDownload()) {
			return;
		}

		page = Platform2.getInstance().createItem(this, Application.translate("downloadPage.title"), title, description,
				false);

		long readIdleTimeout = Application.getInstance().config.getSeconds("timeout.download", 30);
		// -1 is passed when the download is not a resume.
		int byteOffset = -1;

		if (resumeInfo != null) {
			try {
				// Bytes still to fetch; for example a total of 5,000,000 with 2,000,000 on disk
				// gives 3,000,000.
				byteOffset = resumeInfo.getTotalSize() - existingSize;
			} catch (Exception ex) {
				onError(-3, ex.toString());
			}
		}

		downloader = new TaskRunner();

		downloader.startLoadWithPriority(url, new ResourceListener() {

			private final DownloadController owner = DownloadController.this;

			public final void onStreamReady(InputStream stream, int length, String contentType) {

				if (length == -1) {
					owner.onError(-3, new IOException("contentLength is -1").toString());
				} else if (length <= 500 && inlineText) {
					try {
						byte[] buf = StreamUtil.readBytes(stream, length);

						if (contentType == null) {
							contentType = "ISO8859_1";
						}

						String text = new String(buf, contentType);

						owner.onError(-2, text);
					} catch (IOException ex) {
						owner.onError(-3, ex.toString());
					}
				} else {

					if (getBuffer(owner) == null)
						owner.contentLengthHint = length;

					owner.onStream(stream);
				}
			}

			public final void onFailure(int errorCode, String detail) {

				owner.onError(errorCode, detail);
			}
		}, TaskRunner.loggingEnabled, readIdleTimeout, byteOffset);
	}

	/**
	 * The first stream starts a fresh or resumed download. Later streams come from retries and
	 * continue the existing buffer.
	 */
	public final void onStream(InputStream stream) {

		if (preloadBuffer == null) {

			if (resumeInfo != null) {
				startResumed(stream);
			} else {
				startFresh(stream);
			}
		} else {

			// just reconnecting
			preloadBuffer.restart(stream);
			retryPending = false;
		}
	}

	/**
	 * Reaching the end of playback is when the download is checked and wrapped up, unless it was
	 * already torn down or aborted.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		if (!aborted) {
			if (!cancelled) {
				if (event.equals("endOfMedia")) {
					reportConnectionError();
				}
			}
		}
	}

	/**
	 * The checks run in order, and the first failure sets the message: fill error (a), write error
	 * (b), a position that differs from the expected length (c), then the file length (e). With no
	 * buffer, only the file length is checked.
	 */
	private void reportConnectionError() {
		String errTitle = null;
		String errMsg = null;

		if (preloadBuffer != null && preloadBuffer.fillError != null) {
			errTitle = Application.translate("err.download.connectionBroken.title");
			errMsg = new StringBuffer().append(Application.translate("err.download.connectionBroken.msg")).append(
					preloadBuffer.fillError.toString()).append(" (a)\n").toString();
		} else if (preloadBuffer != null && preloadBuffer.writeError != null) {
			errTitle = Application.translate("err.download.writeError.title");
			errMsg = new StringBuffer().append(Application.translate("err.download.writeError.msg")).append(
					preloadBuffer.writeError.toString()).append(" (b)\n").toString();
		} else if (preloadBuffer != null && expectedLength != preloadBuffer.position) {
			errTitle = Application.translate("err.download.connectionBroken.title");
			errMsg = new StringBuffer().append(Application.translate("err.download.connectionBroken.msg")).append(
					" (c)").toString();
		} else if (!verifyDownloadedSize()) {
			errTitle = Application.translate("err.download.writeError.title");
			errMsg = new StringBuffer().append(Application.translate("err.download.writeError.msg2")).append(
					" (e)").toString();
		}

		// The text returned here is used only when none of the earlier checks found an error.
		if (Application.getInstance().fileExists(filePath)) {

			String addErr = PlaylistPlayer.setCurrentPath(filePath);

			if (errMsg == null) {
				errMsg = addErr;
				errTitle = Application.translate("err.download.writeError.title");
			}
		}

		if (errMsg != null && !cancelled) {
			Platform2.getInstance().showPrompt(errTitle, errMsg, null, UiCommand.errorOkCmd, listener, false);
		}

		execute();
	}

	/**
	 * Passes when the file length equals expectedLength, or when the length reads as -1.
	 * Exceptions are logged and count as failure.
	 */
	private boolean verifyDownloadedSize() {

		// release file handles
		releaseBuffer();

		try {
			long downloadedBytes = Application.getInstance().openFile(filePath).length();
			if (downloadedBytes != -1) {
				if (downloadedBytes == expectedLength)
					return true;
			} else {
				return true;
			}
		} catch (Exception e) {
			Application.logError(301, e);
		}
		return false;
	}

	/**
	 * True only when the configured DRM version equals intFour; the default is intThree.
	 */
	private static boolean isStreamingOnly() {
		int drmVer = Application.getInstance().config.getInt(PropertyKeys.drmVersion, PropertyKeys.intThree);

		if (drmVer == PropertyKeys.intFour)
			return true;

		return false;
	}

	/**
	 * With playWhileDownload off, this returns at once, and the buffer still writes the file
	 * without playback.
	 */
	private void startPlayback(InputStream stream) throws Exception {

		Settings settings = Application.getInstance().config;

		if (!settings.getBoolean("playWhileDownload", true))
			return;

		ContainerProperties buf = new ContainerProperties();

		// Reads the container header from the stream and returns the stream to pass to the player.
		stream = buf.decodeStream(stream);

		String rawCT = buf.getKeyValue();
		String mimeType = MediaTypeRegistry.getInstance().normalizeMimeType(rawCT);

		// An unrecognised content type throws, and the caller reports it through onError(-2).
		if (mimeType == null) {
			throw new Exception(new StringBuffer().append(Application.translate("download.unsupported.format")).append(
					" ").append(rawCT).toString());
		}

		int totalBytes = 0;

		totalBytes = buf.getIntProperty(PropertyKeys.trackLenPublic);

		totalBytes += buf.getIntProperty(PropertyKeys.trackLenPrivatePlain);

		try {
			// Fallback duration in seconds at 4000 bytes per second; for example 4,000,000 bytes
			// gives 1000.
			MediaPlayback2.getInstance().fallbackDuration = totalBytes / 4000;
		} catch (Exception e) {
			Application.logError(303, new StringBuffer().append("").append(totalBytes).toString());
			MediaPlayback2.getInstance().fallbackDuration = 0;
		}

		// Teardown may start during set-up, so aborted is checked again before each step that
		// touches playback.
		if (aborted)
			return;
		MediaPlayback2.getInstance().close();
		if (aborted)
			return;

		MediaPlayback2.getInstance().close();

		// One-element output array that openPlayer() fills with the cover image bytes, if there
		// are any.
		Object[] coverArt = new Object[1];

		Player player = Platform.getInstance().openPlayer(stream, mimeType, totalBytes, buf.properties, false, coverArt);

		if (coverArt[0] != null) {
			onSelect(new CachedImage(filePath, (byte[]) coverArt[0]));
		}

		MediaPlayback2.getInstance().attachPlayer(player, mimeType, this);
	}

	/**
	 * Runs only once. It releases the buffer before cancelling the connection, then waits about
	 * 100 ms before closing playback and removing the resume temp file. Setting page to null stops
	 * onRegion() and onSelect() from updating a page that is gone.
	 */
	public final void execute() {
		if (aborted)
			return;
		aborted = true;

		releaseBuffer();

		if (downloader != null) {
			downloader.cancel();
			downloader = null;
		}

		try {
			Thread.sleep(100);
			Thread.yield();
		} catch (Exception ex) {

		}

		MediaPlayback2.getInstance().close();

		if (tempPath != null && Application.getInstance().openFile(tempPath).exists()) {
			try {
				Application.getInstance().openFile(tempPath).delete();
			} catch (Exception ex) {
				Application.logError(733, ex, tempPath);
			}
		}

		if (Application.getInstance().fileExists(filePath)) {

			PlaylistPlayer.setCurrentPath(filePath);
		}

		page = null;
	}

	/**
	 * Each progress callback also checks for a fill error. The first one shows the retry prompt,
	 * and retryPending blocks repeats until onStream() clears it.
	 */
	public final void onRegion(int bytesReceived, int bytesTotal, int kbitRate, int transferRate, boolean visible) {
		if (page != null) {
			page.onRegion(bytesReceived, bytesTotal, kbitRate, transferRate, visible);
		}

		if (preloadBuffer != null && preloadBuffer.fillError != null) {
			// ask for continuation/retry
			if (!retryPending) {
				preloadBuffer.ready = true;
				retryPending = true;

				Platform2.getInstance().showPrompt(Application.translate("err.title.download"),
						Application.translate("download.retry"), retryNo, retryYes, this, false);
			}
		}
	}

	public final void onSelect(CachedImage coverArtObj) {
		if (page != null) {
			page.onSelect(coverArtObj);
		}
	}

	/**
	 * Renames the partial file, then chains its bytes ahead of the network stream so the buffer
	 * rewrites the whole file from the start. expectedLength is therefore the full total size.
	 */
	private void startResumed(InputStream stream) {

		if (aborted)
			return;

		InputStream existingIn = null;
		try {

			existingIn = openResumeStream();

			InputStream[] subStreams = { existingIn, stream };

			InputStream mergedIn = new ChainedInputStream(subStreams);

			expectedLength = resumeInfo.getTotalSize();
			Settings config = Application.getInstance().config;
			int initialBuffer = config.getInt("download.preload.minSize", 40960);
			int minTrigger = config.getInt("download.preload.maxSize", 102400);

			preloadBuffer = new StreamBuffer(mergedIn, filePath, expectedLength,
					resumeInfo.getIntProperty(PropertyKeys.trackPlayRate), this, initialBuffer, minTrigger);

			preloadBuffer.startBuffering();
			// Cleared once buffering has started, so the catch block closes the old file stream
			// only when the failure comes before that point.
			existingIn = null;

			InputStream out = preloadBuffer.openReader();

			startPlayback(out);

		} catch (Throwable ex) {
			if (existingIn != null) {
				try {
					existingIn.close();
				} catch (IOException e) {
				}
			}
			if (!cancelled) {
				Application.logError(309, ex);

				if (!retryPending) {
					String err = ex.toString();

					if (ex instanceof DrmException) {
						err = Application.translate(new StringBuffer().append("err.").append(
								((DrmException) ex).errorCode).toString());

						// DRM error 14 also shows the platform status code.
						if (((DrmException) ex).errorCode == 14) {
							err = new StringBuffer().append(err).append("\n<S>Code ").append(
									Platform.getInstance().getStatus()).toString();
						}
					}

					onError(-2, err);
				}
			}
		}
	}

	/**
	 * Moves the partial file out of the way under a fixed temp name, deleting any old temp file
	 * first, and opens it for reading. tempPath lets execute() delete it later.
	 */
	private InputStream openResumeStream() throws Exception {

		String existingPath;
		String tempFile = "ResumeDownload.tmp";

		String maxUsedText = Application.getInstance().config.getStringOr("minStorageFree", "1048576");
		long maxUsed = Long.parseLong(maxUsedText);

		String listPath = Application.getInstance().getPaths().formatSize(maxUsed);

		existingPath = new StringBuffer().append(listPath).append(tempFile).toString();

		if (Application.getInstance().openFile(existingPath).exists()) {
			Application.getInstance().openFile(existingPath).delete();
		}

		Application.getInstance().openFile(filePath).rename(tempFile);

		tempPath = existingPath;
		InputStream out = Application.getInstance().openFile(tempPath).openInputStream();
		return out;
	}

	public DownloadController(ContainerProperties containerProps, String filePath) {

		url = (String) containerProps.properties.get(PropertyKeys.contentUrl);
		title = containerProps.getSecondProperty();
		description = containerProps.getFirstProperty();
		this.filePath = filePath;

		listener = new TextInputHandler() {
			public final void onSubmit(String id, String alertLabel, String value) {
				getLayout();
			}

			public final boolean isValid() {
				return false;
			}

			public final void handle(UiCommand cmd) {
				getLayout();
			}

			public final void getLayout() {
				AppManager.getInstance().setRunning(false);
			}
		};

		resumable = true;
	}

	/**
	 * Decodes and decrypts the network stream. actualSize[0] receives the plain length expected,
	 * and actualSize[1] receives the value passed to startFiller().
	 */
	private void startFresh(InputStream in) {

		if (aborted)
			return;

		try {

			ContainerProperties buf = new ContainerProperties();

			in = buf.decodeStream(in);

			int[] actualSize = new int[2];

			in = Platform.getInstance().decryptStream(in, buf.properties, buf.encoding, actualSize, isStreamingOnly(),
					url, contentLengthHint);

			expectedLength = actualSize[0];
			Settings config = Application.getInstance().config;
			// Preload sizes default to 40960 and 102400 bytes and are passed to the buffer.
			int initialBuffer = config.getInt("download.preload.minSize", 40960);
			int minTrigger = config.getInt("download.preload.maxSize", 102400);

			preloadBuffer = new StreamBuffer(in, filePath, expectedLength, buf
					.getIntProperty(PropertyKeys.trackPlayRate), this, initialBuffer, minTrigger);

			int decryptDelta = actualSize[1];

			preloadBuffer.startFiller(decryptDelta);
			preloadBuffer.startBuffering();

			InputStream out = preloadBuffer.openReader();

			startPlayback(out);
		} catch (Throwable ex) {

			if (!cancelled) {
				Application.logError(300, ex);

				if (!retryPending) {
					String err = ex.toString();

					if (ex instanceof DrmException) {
						err = Application.translate(new StringBuffer().append("err.").append(
								((DrmException) ex).errorCode).toString());
					}

					onError(-2, err);
				}
			}
		}
	}

	/**
	 * Lets the anonymous listeners check whether a buffer already exists.
	 */
	public static StreamBuffer getBuffer(DownloadController controller) {
		return controller.preloadBuffer;
	}
}
