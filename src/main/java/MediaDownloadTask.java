/*
 * Downloads one media file from a URL into a local file while playing it as it arrives, with
 * dialogs for overwrite, resume, abort and retry. halt starts the work: checkFormat picks the
 * suffix and playback type, checkExisting chooses between a fresh download, a resume or an
 * overwrite prompt, and a MediaLoader then opens the URL and hands the stream to onData. onData
 * builds a BufferedStream over that stream and localPath through one of three start paths and
 * opens a Player on the buffered data, while setRegion receives progress and offers a retry on
 * read errors. Dialog answers return through accept, matched by command identity. End of media or
 * cancellation leads through reportError to execute, which tears down only once and records the
 * file through validateStore.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaDownloadTask
extends AbstractWorker
implements PlayerListener, Surface, ResultHandler, Callback {
    /**
     * True only when the app is online and config key resumeDLoadByFileAppending (default true) is
     * set. startProgressive then feeds the reader only the new bytes with useTempFile on, instead
     * of putting the old partial file in front of them.
     */
    private boolean resumeEnabled = AppBase.getInstance().isOnline() && AppBase.getInstance().config.getBoolean("resumeDLoadByFileAppending", true);
    /**
     * Static switch shared by every task: when on, a reply whose length is known and at most 500
     * bytes is read as text and shown as an error instead of being treated as media.
     */
    public static boolean textMode = false;
    /**
     * Header metadata of a partial local file that checkExisting accepted for resuming; when
     * non-null, halt requests only the missing range and onData takes the startProgressive path.
     */
    private TrackMetadata resumeInfo;
    /**
     * Byte size of the partial file when checkExisting found it; halt subtracts it from the header
     * total to get the remaining count.
     */
    private int resumeSize;
    /**
     * Start offset passed to the loader on resume and on retry: the content.len value of a
     * resumable file, or the header total set by startTranscoded.
     */
    private int resumeOffset;
    /**
     * Receives final outcomes: error and abort-done dialogs are addressed to it, and deliver,
     * isActive and unmatched commands are forwarded to it.
     */
    private Callback listener;
    /**
     * Progress screen created in halt; progress, track and artwork updates reach it only while it
     * is non-null, and execute clears it.
     */
    private Surface page;
    public MediaLoader fetcher;
    private BufferedStream reader;
    private String url;
    private String title;
    private String artist;
    private String extension;
    /**
     * -1 means the playback duration is derived from a length divided by 4000 instead.
     */
    private int bufferSeconds = -1;
    /**
     * Used as the total when the server reports no length (-1).
     */
    private int expectedLength = -1;
    private String localPath;
    private String tempPath;
    /**
     * Set once by execute; execute runs its teardown only the first time, and every start path and
     * player setup returns early once it is set.
     */
    public boolean stopped = false;
    /**
     * Set by setRegion when current reaches total; after that confirmCancel stops without asking.
     */
    private boolean fullyRead = false;
    private int totalLength;
    /**
     * Set when an abort is carried out; afterwards player events are ignored and error dialogs are
     * suppressed.
     */
    private boolean cancelled = false;
    /**
     * Keeps the retry dialog and start-path error dialogs from repeating; onData clears it when a
     * new stream arrives after a retry.
     */
    private boolean errorShown = false;
    /**
     * Set only by the metadata constructor; makes halt ask about resuming first and changes the
     * command offered after an abort.
     */
    private boolean previewMode = false;
    private boolean resumePrompted = false;
    private boolean abortedByUser = false;
    private Track mediaSource;
    /**
     * Keeps validateStore from recording the file more than once; it stays false while recording
     * fails, so a later call tries again.
     */
    private boolean storeRecorded = false;
    /**
     * Config key playWhileDownload (default true); its negation is passed to every BufferedStream.
     */
    private boolean preloadPlayback = AppBase.getInstance().config.getBoolean("playWhileDownload", true);
    /**
     * Each yes/no pair is a separate instance with the same label, so accept can tell which dialog
     * answered by comparing references.
     */
    private static final Command2 overwriteYes = new Command2("msg.cmd.yes");
    private static final Command2 overwriteNo = new Command2("msg.cmd.no");
    private static final Command2 abortYes = new Command2("msg.cmd.yes");
    private static final Command2 abortNo = new Command2("msg.cmd.no");
    private static final Command2 retryYes = new Command2("msg.cmd.yes");
    private static final Command2 retryNo = new Command2("msg.cmd.no");
    private static final Command2 resumeYes = new Command2("msg.cmd.yes");
    private static final Command2 resumeNo = new Command2("msg.cmd.no");
    /**
     * True when CodecRegistry knows a MIME type for the suffix; such downloads use
     * startStreamWithLength and an MMAPI player, an existing file gets an overwrite prompt instead
     * of a resume, and the partial file is deleted on abort.
     */
    private boolean transcoding = false;
    private String mimeType = null;
    /**
     * Monitor for validateStore, so its check and set of storeRecorded happen together.
     */
    private final Object lock = new Object();

    /**
     * localPath is built in the music directory that findMusicDirectory picks for the minimum free
     * space; an explicit fileName wins over title and artist. checkFormat may later replace its
     * last four characters.
     */
    public MediaDownloadTask(Callback listener, String url, String title, String artist, String fileName, String extension, int bufferSeconds, int expectedLength, Vector vector) {
        this.url = url;
        this.listener = listener;
        this.title = title;
        this.artist = artist;
        this.extension = extension;
        this.bufferSeconds = bufferSeconds;
        this.expectedLength = expectedLength;
        long minFree = AppConfig.getMinStorageFree();
        String folder = AppBase.getInstance().getDevice().findMusicDirectory(minFree);
        if (fileName != null) {
            this.localPath = AppBase.getInstance().getDevice().buildFileName(folder, fileName, "");
        } else {
            this.localPath = AppBase.getInstance().getDevice().buildFileName(folder, title, artist);
        }
    }

    /**
     * Rebuilds a task from a stored file's metadata to continue downloading it into localPath. The
     * URL comes from the content.url property, and previewMode makes halt ask about resuming
     * before anything else.
     */
    public MediaDownloadTask(TrackMetadata info, String localPath) {
        url = (String) info.properties.get("content.url");
        title = info.getTitle();
        artist = info.getArtist();
        this.localPath = localPath;
        // Private listener: isActive is false, and any delivery or command simply returns to the
        // previous screen through Navigator.
        listener = new Callback() {
            public final void deliver(String first, String second, String third) {
                this.confirmCancel();
            }

            public final boolean isActive() {
                return false;
            }

            public final void accept(Object object) {
                this.confirmCancel();
            }

            public final void confirmCancel() {
                Navigator.getInstance().goBack();
            }

            public final void onDismiss() {
            }
        };
        previewMode = true;
    }

    /**
     * Closes and drops the reader so later checks see it as null; verifyWritten calls it before
     * reading the file size, and execute during teardown.
     */
    private void releaseReader() {
        if (this.reader != null) {
            this.reader.close(true);
            this.reader = null;
        }
    }

    /**
     * Code -1 is shown as a timeout; every other code shows the generic message with the detail
     * appended (-2 carries server text or a start-path failure, -3 a local exception). The dialog
     * goes to listener and execute then stops the task, so any error reported here ends the
     * download.
     */
    public final void onError(int code, String detail) {
        Object message = null;
        message = code == -1 ? AppBase.getString("err.download.timeout") : AppBase.getString("err.download.anyErr") + "(" + detail + ")";
        UiManager.getInstance().showDialog(AppBase.getString("err.title.download"), (String)message, null, Command2.ERROR_DIALOG_OK, this.listener);
        this.execute();
    }

    /**
     * Before all bytes arrive the user is asked, with abortYes and abortNo addressed to this task;
     * once fullyRead is set the task is cancelled and stopped at once and the listener told.
     */
    public final void confirmCancel() {
        if (!this.fullyRead) {
            String header = AppBase.getString("download.abort.msg1");
            String text = header + "\n";
            text = text + " \n";
            text = text + "<B>" + this.title + "\n";
            text = text + this.artist + "\n";
            text = text + " \n";
            text = text + (String)AppBase.getString("download.abort.msg2");
            UiManager.getInstance().showDialog(AppBase.getString("download.abort.title"), text, abortYes, abortNo, this);
        } else {
            this.cancelled = true;
            this.execute();
            this.listener.confirmCancel();
        }
    }

    public final void deliver(String first, String second, String third) {
        this.listener.deliver(first, second, third);
    }

    public final boolean isActive() {
        return this.listener.isActive();
    }

    public final void onDismiss() {
    }

    /**
     * Dispatches dialog and screen commands by reference; anything not matched is passed on to
     * listener.
     */
    public final void accept(Object object) {
        if (object == Command2.STREAMING_CANCEL) {
            this.confirmCancel();
        } else if (object == Command2.EXIT) {
            // Marks the abort as user-requested, so the abort-done dialog offers
            // BACK_TO_WHEEL_HOME instead of DOWNLOAD_DONE_SHOP.
            this.abortedByUser = true;
            this.confirmCancel();
        } else if (object == Command2.PROGRESS) {
            // no action
        } else if (object == Command2.SHOW_PAGE) {
            this.showPage();
        } else if (object == retryYes) {
            // Reopens the URL for the bytes the reader still lacks: remaining is totalLength minus
            // reader.writePos, e.g. 5000000 - 1200000 = 3800000, with resumeOffset as the offset.
            // The new stream reaches onData, which finds the reader present and hands the stream
            // to it.
            this.showPage();
            this.fetcher.close();
            int remaining = this.totalLength - this.reader.writePos;
            this.fetcher = new MediaLoader();
            this.fetcher.open(this.url, new LoadListener(){
                private final MediaDownloadTask outer;
                {
                    this.outer = MediaDownloadTask.this;
                }

                public final void onLoaded(InputStream inputStream, int length, String encoding) {
                    // a short text reply is shown as a server message instead of media
                    if (length != -1 && length <= 500 && MediaDownloadTask.textMode) {
                        try {
                            byte[] bytes = StreamUtil.readBytes(inputStream, length);
                            if (encoding == null) {
                                encoding = "ISO8859_1";
                            }
                            String text = new String(bytes, encoding);
                            // -2 marks a server message; the catch below reports a failed read as
                            // -3.
                            this.outer.onError(-2, text);
                        }
                        catch (IOException ioException) {
                            this.outer.onError(-3, ioException.toString());
                        }
                    } else {
                        this.outer.onData(inputStream, length);
                    }
                }

                public final void onError(int code, String detail) {
                    this.outer.onError(code, detail);
                }
            }, true, AppConfig.getConnectTimeoutMillis(), remaining, this.resumeOffset);
        } else if (object == retryNo || object == resumeNo) {
            // Declining a retry or a resume stops the task and hands control back to the listener.
            this.execute();
            this.listener.confirmCancel();
        } else if (object == abortYes) {
            this.cancelled = true;
            this.execute();
            // Only transcoding downloads lose their partial file on abort; other partial files
            // stay so checkExisting can offer to resume them. Delete failures are ignored.
            if (this.transcoding && AppBase.getInstance().exists(this.localPath)) {
                try {
                    AppBase.getInstance().openStorage(this.localPath).delete();
                    PlaylistController.selectByPath(this.localPath);
                }
                catch (Exception exception) {
                    // ignored
                }
            }
            String header = AppBase.getString("download.abort.done1");
            String text = header + " \n";
            text = text + "<B>" + this.title + "\n";
            text = text + this.artist + "\n";
            text = text + " \n";
            text = text + (String)AppBase.getString("download.abort.done2");
            // Default DOWNLOAD_DONE_SHOP; an EXIT-driven abort gives BACK_TO_WHEEL_HOME;
            // previewMode overrides both, giving BACK_TO_WHEEL_HOME on a wheel-only UI and
            // DOWNLOAD_DONE_PLAYER otherwise.
            Command2 command = Command2.DOWNLOAD_DONE_SHOP;
            if (this.abortedByUser) {
                command = Command2.BACK_TO_WHEEL_HOME;
            }
            if (this.previewMode) {
                command = UiManager.getInstance().wheelOnly ? Command2.BACK_TO_WHEEL_HOME : Command2.DOWNLOAD_DONE_PLAYER;
            }
            UiManager.getInstance().showDialog(AppBase.getString("download.abort.doneTitle"), text, command, null, this.listener);
        } else if (object == Command2.RETURN) {
            this.listener.confirmCancel();
        } else if (object == Command2.DOWNLOAD_DONE_SHOP || object == Command2.DOWNLOAD_DONE_PLAYER || object == Command2.BACK_TO_WHEEL_HOME) {
            // reportError may show an error dialog, which changes currentScreen; the command is
            // forwarded only if the screen is unchanged, so the error dialog is not replaced.
            // DOWNLOAD_DONE_SHOP goes to confirmCancel, the other two to accept.
            Displayable displayable = UiManager.getInstance().currentScreen;
            this.reportError();
            if (displayable == UiManager.getInstance().currentScreen) {
                if (object != Command2.DOWNLOAD_DONE_SHOP) {
                    this.listener.accept(object);
                } else {
                    this.listener.confirmCancel();
                }
            }
        } else if (object == abortNo) {
            this.showPage();
        } else if (object == overwriteNo) {
            this.listener.confirmCancel();
        } else if (object == overwriteYes) {
            // Deletes the existing file and calls halt again, which now finds no file and starts
            // fresh; if deleting fails, onError shows the path and reason and stops the task.
            UiManager.setBusy(true);
            if (AppBase.getInstance().exists(this.localPath)) {
                try {
                    AppBase.getInstance().openStorage(this.localPath).delete();
                    PlaylistController.selectByPath(this.localPath);
                }
                catch (Exception exception) {
                    String text = AppBase.getString("download.delete.err") + " " + this.localPath;
                    if (exception.getMessage() != null && exception.getMessage().length() > 0) {
                        text = text + "\n(" + exception.getMessage() + ")";
                    }
                    this.onError(-3, text);
                    return;
                }
            }
            this.halt();
        } else if (object == resumeYes) {
            // resumePrompted is already set, so halt now skips the question and checks the partial
            // file.
            this.halt();
        } else {
            this.listener.accept(object);
        }
    }

    /**
     * Brings the progress screen back after a dialog, busy and interactive.
     */
    private void showPage() {
        UiManager.getInstance().setCurrent2(this.page);
        UiManager.setBusy(true);
        UiManager.setInteractive(true);
    }

    /**
     * Returns true when the download may start now, possibly as a resume; false when a dialog was
     * shown whose answer will call halt again or end the task, or when an error already ended it.
     */
    private boolean checkExisting() {
        String text;
        if (this.previewMode && !this.resumePrompted) {
            this.resumePrompted = true;
            text = "<B>" + this.title + "\n" + this.artist + "\n";
            text = text + " \n";
            text = text + (String)AppBase.getString("resumeDownload.text");
            UiManager.getInstance().showDialog(AppBase.getString("resumeDownload.text.title"), text, resumeNo, resumeYes, this);
            return false;
        }
        if (AppBase.getInstance().exists(this.localPath)) {
            try {
                String confirmText;
                if (this.transcoding) {
                    confirmText = "<B>" + this.title + "\n" + this.artist + "\n";
                    confirmText = confirmText + " \n";
                    confirmText = confirmText + (String)AppBase.getString("overwriteconfirm.text");
                    UiManager.getInstance().showDialog(AppBase.getString("overwriteconfirm.title"), confirmText, overwriteNo, overwriteYes, this);
                    return false;
                }
                // Narrowing to int assumes the partial file is under 2 GB.
                this.resumeSize = (int)AppBase.getInstance().openStorage(this.localPath).getSize();
                // too small to resume from: delete it and start over
                if (this.resumeSize < 4000) {
                    AppBase.getInstance().openStorage(this.localPath).delete();
                    return true;
                }
                TrackMetadata metadata = StreamUtil.readMetadata(this.localPath, WrappedInputStream.isSkipEnabled());
                // A file whose size equals its header total is complete, so the user is asked
                // whether to overwrite it.
                if (metadata.getTotalLength() == this.resumeSize) {
                    String questionText = (String)AppBase.getString("overwriteconfirm.text");
                    String fullText = "<B>" + this.title + "\n" + this.artist + "\n";
                    fullText = fullText + " \n";
                    fullText = fullText + questionText;
                    UiManager.getInstance().showDialog(AppBase.getString("overwriteconfirm.title"), fullText, overwriteNo, overwriteYes, this);
                    return false;
                }
                String contentUrl = (String)metadata.properties.get("content.url");
                int contentLength = MediaDownloadTask.parseLength(metadata);
                // Resuming needs the stored URL to equal this url and a parseable content.len;
                // otherwise the user is asked to overwrite.
                if (contentUrl == null || !contentUrl.equals(this.url) || contentLength == -1) {
                    String questionText = (String)AppBase.getString("overwriteconfirm.text");
                    String fullText = "<B>" + this.title + "\n" + this.artist + "\n";
                    fullText = fullText + " \n";
                    fullText = fullText + questionText;
                    UiManager.getInstance().showDialog(AppBase.getString("overwriteconfirm.title"), fullText, overwriteNo, overwriteYes, this);
                    return false;
                }
                // E.g. header total 5000000 and file size 1200000 with content.len 1100000: halt
                // asks for 3800000 bytes from offset 1100000.
                this.resumeInfo = metadata;
                this.resumeOffset = contentLength;
                return true;
            }
            catch (Exception exception) {
                AppBase.logError(540, exception, this.localPath);
                this.onError(-3, exception.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Returns content.len as an int, or -1 when it is missing or not a number.
     */
    private static int parseLength(TrackMetadata metadata) {
        try {
            String value = (String)metadata.properties.get("content.len");
            if (value == null) {
                return -1;
            }
            return Integer.parseInt(value);
        }
        catch (Exception exception) {
            // ignored
        }
        return -1;
    }

    /**
     * Suffix comes from extension, else from the URL after its last '.', cut at '?', e.g.
     * ".../song.MP3?id=7" gives ".MP3", lowered to ".mp3". ".sdc" returns true with transcoding
     * false, leading to startTranscoded; a suffix with a known MIME type sets transcoding;
     * anything else shows an error to listener and returns false.
     */
    private boolean checkFormat() {
        int dotIndex;
        this.transcoding = false;
        String suffix = "";
        if (this.extension != null) {
            suffix = this.extension;
        } else if ((dotIndex = this.url.lastIndexOf(46)) != -1) {
            suffix = this.url.substring(dotIndex);
            int queryIndex;
            if ((queryIndex = suffix.indexOf(63)) != -1) {
                suffix = suffix.substring(0, queryIndex);
            }
        }
        String lowerSuffix = suffix.toLowerCase();
        if (lowerSuffix.equals(".sdc")) {
            return true;
        }
        this.mimeType = CodecRegistry.getInstance().getMimeType(lowerSuffix);
        if (this.mimeType != null) {
            // Swaps the last four characters of localPath for the suffix, e.g. "Song.xyz" with
            // ".mp3" becomes "Song.mp3".
            this.localPath = this.localPath.substring(0, this.localPath.length() - 4) + lowerSuffix;
            this.transcoding = true;
            return true;
        }
        UiManager.getInstance().showDialog(AppBase.getString("err.title.download"), AppBase.getString("download.unsupported.format") + " " + this.url, null, Command2.ERROR_DIALOG_OK, this.listener);
        return false;
    }

    /**
     * Starts or restarts the download and is re-entered from the overwrite and resume answers.
     * checkFormat runs before checkExisting because it may change localPath and sets transcoding,
     * both of which checkExisting reads.
     */
    public final void halt() {
        if (!this.checkFormat()) {
            return;
        }
        UiManager.setBusy(true);
        // Current playback is released before the local file is examined or replaced.
        MediaPlayback.getInstance().release();
        if (!this.checkExisting()) {
            return;
        }
        this.page = UiManager.getInstance().createDialog(this, AppBase.getString("downloadPage.title"), this.title, this.artist, false);
        // -1 for both asks for the whole resource; a resume sets them from the partial file.
        int remaining = -1;
        int offset = -1;
        if (this.resumeInfo != null) {
            try {
                offset = this.resumeOffset;
                // E.g. header total 5000000 minus file size 1200000 asks for 3800000 more bytes.
                remaining = this.resumeInfo.getTotalLength() - this.resumeSize;
            }
            catch (Exception exception) {
                this.onError(-3, exception.toString());
            }
        }
        this.fetcher = new MediaLoader();
        this.fetcher.open(this.url, new LoadListener(){
            private final MediaDownloadTask outer;
            {
                this.outer = MediaDownloadTask.this;
            }

            public final void onLoaded(InputStream inputStream, int length, String encoding) {
                // a short text reply is shown as a server message instead of media
                if (length != -1 && length <= 500 && MediaDownloadTask.textMode) {
                    try {
                        byte[] bytes = StreamUtil.readBytes(inputStream, length);
                        if (encoding == null) {
                            encoding = "ISO8859_1";
                        }
                        String text = new String(bytes, encoding);
                        this.outer.onError(-2, text);
                    }
                    catch (IOException ioException) {
                        this.outer.onError(-3, ioException.toString());
                    }
                } else {
                    this.outer.onData(inputStream, length);
                }
            }

            public final void onError(int code, String detail) {
                this.outer.onError(code, detail);
            }
        }, true, AppConfig.getConnectTimeoutMillis(), remaining, offset);
    }

    /**
     * The first stream chooses the start path: resume, known MIME type, or the .sdc decoding path.
     * Later streams, after a retry, are handed to the existing reader.
     */
    public final void onData(InputStream inputStream, int length) {
        if (this.reader == null) {
            if (this.resumeInfo != null) {
                this.startProgressive(inputStream);
            } else if (this.transcoding) {
                this.startStreamWithLength(inputStream, length);
            } else {
                this.startTranscoded(inputStream);
            }
        } else {
            this.errorShown = false;
            this.reader.accept(inputStream);
        }
    }

    /**
     * Events after stop or cancel are ignored; endOfMedia triggers the final checks and teardown.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (this.stopped || this.cancelled) {
            return;
        }
        if (event.equals("endOfMedia")) {
            this.reportError();
        }
    }

    /**
     * Checks in order and keeps the first hit: read error (a), write error (b), bytes written
     * differing from totalLength (c), then the file size on storage (e). verifyWritten runs only
     * when the first three find nothing.
     */
    private void reportError() {
        String errorTitle = null;
        String errorText = null;
        if (this.reader != null && this.reader.readError != null) {
            errorTitle = AppBase.getString("err.download.connectionBroken.title");
            errorText = AppBase.getString("err.download.connectionBroken.msg");
            errorText = errorText + this.reader.readError.toString() + " (a)\n";
        } else if (this.reader != null && this.reader.writeError != null) {
            errorTitle = AppBase.getString("err.download.writeError.title");
            errorText = AppBase.getString("err.download.writeError.msg");
            errorText = errorText + this.reader.writeError.toString() + " (b)\n";
        } else if (this.reader != null && this.totalLength != this.reader.writePos) {
            errorTitle = AppBase.getString("err.download.connectionBroken.title");
            errorText = AppBase.getString("err.download.connectionBroken.msg") + " (c)";
        } else if (!this.verifyWritten()) {
            errorTitle = AppBase.getString("err.download.writeError.title");
            errorText = AppBase.getString("err.download.writeError.msg2") + " (e)";
        }
        // The file is recorded even when an earlier error was found; a record failure message is
        // used only when there was none.
        String storeError = this.validateStore(true);
        if (storeError != null && errorText == null) {
            errorText = storeError;
            errorTitle = AppBase.getString("err.download.writeError.title");
        }
        // Teardown runs either way; the error dialog is suppressed after a user cancel.
        if (errorText != null) {
            if (!this.cancelled) {
                UiManager.getInstance().showDialog(errorTitle, errorText, null, Command2.ERROR_DIALOG_OK, this.listener);
            }
            this.execute();
        } else {
            this.execute();
        }
    }

    /**
     * Closes the reader first, then compares the stored size with totalLength: -1 from storage
     * counts as a match, e.g. 2999000 against 3000000 fails, and any exception counts as a
     * failure.
     */
    private boolean verifyWritten() {
        this.releaseReader();
        long size = -1L;
        try {
            size = AppBase.getInstance().openStorage(this.localPath).getSize();
            if (size != -1L && size != (long)this.totalLength) {
                return false;
            }
        }
        catch (Exception exception) {
            AppBase.logError(301, exception);
            return false;
        }
        return true;
    }

    /**
     * True only when config drm.version is 4, which is also the default.
     */
    private static boolean isDrmVersion4() {
        int version = AppBase.getInstance().config.getInt("drm.version", 4);
        if (version == 4) {
            return true;
        }
        return false;
    }

    /**
     * Parses the header from the buffered stream, maps its MIME type to a playback type (none
     * means unsupported format), and hands a StreamMediaInfo over the remaining body to
     * LicenseClock for a Player.
     */
    private void openPlayer(InputStream inputStream) throws Exception {
        InputStream bodyStream;
        TrackMetadata trackMetadata = new TrackMetadata();
        bodyStream = trackMetadata.parseHeader(inputStream, WrappedInputStream.isSkipEnabled());
        String contentMime = trackMetadata.getMime();
        String playbackMime = CodecRegistry.getInstance().playbackMime(contentMime);
        if (playbackMime == null) {
            throw new Exception(AppBase.getString("download.unsupported.format") + " " + contentMime);
        }
        int duration = this.bufferSeconds;
        if (this.bufferSeconds == -1) {
            // Without bufferSeconds the duration is plain length / 4000, e.g. 800000 gives 200.
            duration = trackMetadata.getPlainLength() / 4000;
        }
        MediaPlayback.getInstance().fallbackDuration = duration;
        // stopped is checked between steps so a cancel during setup ends before a player is built.
        if (this.stopped) {
            return;
        }
        MediaPlayback.getInstance().release();
        if (this.stopped) {
            return;
        }
        MediaPlayback.getInstance().release();
        String sourcePath = this.localPath;
        // A path without a leading "//" gets one before the track is made.
        if (!sourcePath.startsWith("//")) {
            sourcePath = "//" + sourcePath;
        }
        this.setSource(new Track(sourcePath, trackMetadata));
        Player player = null;
        Object[] artworkHolder = new Object[1];
        boolean useDataSource = AppBase.getInstance().config.getBoolean("useDataSourcePlayback", false);
        StreamMediaInfo streamMediaInfo = new StreamMediaInfo(trackMetadata.properties, playbackMime, trackMetadata.getTotalLength(), trackMetadata.getCipheredLength(), trackMetadata.getPlainLength(), WrappedInputStream.isSkipEnabled(), useDataSource, bodyStream);
        // LicenseClock may place artwork bytes in artworkHolder[0]; when it does they go to the
        // progress page.
        player = LicenseClock.getInstance().createPlayer(streamMediaInfo, artworkHolder);
        if (artworkHolder[0] != null) {
            this.setItem(new Artwork(this.localPath, (byte[])artworkHolder[0]));
        }
        // This task is passed as the PlayerListener, so endOfMedia arrives in playerUpdate.
        MediaPlayback.getInstance().prepareAndStart(player, playbackMime, this);
    }

    /**
     * Tears down once: closes reader and fetcher, pauses 100 ms and yields (interruption ignored),
     * releases playback, deletes the resume temp entry, records the file and drops the page.
     */
    public final void execute() {
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        this.releaseReader();
        if (this.fetcher != null) {
            this.fetcher.close();
            this.fetcher = null;
        }
        try {
            Thread.sleep(100L);
            Thread.yield();
        }
        catch (Exception exception) {
            // ignored
        }
        MediaPlayback.getInstance().release();
        // tempPath is set only by openResumeStream; delete failures are logged, not thrown.
        if (this.tempPath != null && AppBase.getInstance().openStorage(this.tempPath).isDirectory()) {
            try {
                AppBase.getInstance().openStorage(this.tempPath).delete();
            }
            catch (Exception exception) {
                AppBase.logError(733, exception, this.tempPath);
            }
        }
        // Records whatever file exists, even after a failed or aborted download.
        this.validateStore(true);
        this.page = null;
    }

    /**
     * Progress callback: forwards to the page, marks fullyRead when current equals total, and on a
     * reader read error asks once whether to retry.
     */
    public final void setRegion(int value, int total, int current, int extra, boolean flag) {
        if (this.page != null) {
            this.page.setRegion(value, total, current, extra, flag);
        }
        if (current == total) {
            this.fullyRead = true;
        }
        if (this.reader != null && this.reader.readError != null && !this.errorShown) {
            // The reader is flagged as restarting before the retry question, so it can await the
            // stream that retryYes opens.
            this.reader.restarting = true;
            this.errorShown = true;
            UiManager.getInstance().showDialog(AppBase.getString("err.title.download"), AppBase.getString("download.retry"), retryNo, retryYes, this);
        }
    }

    public final void setItem(Artwork artwork) {
        if (this.page != null) {
            this.page.setItem(artwork);
        }
    }

    /**
     * mediaSource is kept for validateStore, which records nothing until a track is set.
     */
    public final void setSource(Track track) {
        this.mediaSource = track;
        if (this.page != null) {
            this.page.setSource(track);
        }
    }

    /**
     * Resume path: the reader gets the header total, the stored play rate and localPath, then a
     * player is opened on its buffered output. Failures are logged and reported once as -2 unless
     * cancelled.
     */
    private void startProgressive(InputStream inputStream) {
        if (this.stopped) {
            return;
        }
        try {
            this.totalLength = this.resumeInfo.getTotalLength();
            int playRate = this.resumeInfo.getIntProperty("track.playrate");
            InputStream sourceStream;
            // With appending enabled only the new bytes are buffered and useTempFile is set;
            // otherwise the renamed old file is read first and the new stream follows it in one
            // ConcatInputStream.
            if (this.resumeEnabled) {
                sourceStream = inputStream;
            } else {
                InputStream resumeStream = this.openResumeStream();
                InputStream[] inputStreamArray = new InputStream[]{resumeStream, inputStream};
                sourceStream = new ConcatInputStream(inputStreamArray, WrappedInputStream.isSkipEnabled());
            }
            this.reader = new BufferedStream(sourceStream, this.localPath, this.totalLength, playRate, this, MediaDownloadTask.getPreloadMinSize(), MediaDownloadTask.getPreloadMaxSize(), !this.preloadPlayback);
            this.reader.useTempFile = this.resumeEnabled;
            this.reader.start();
            this.openPlayer(this.reader.getInputStream());
        }
        catch (Throwable throwable) {
            if (!this.cancelled) {
                AppBase.logError(309, throwable);
                if (!this.errorShown) {
                    String text = throwable.toString();
                    // DRM failures show the text for their error code; code 14 also adds the last
                    // LicenseClock status, as the text for key "srl.<status>" when present, else
                    // "Code <status>".
                    if (throwable instanceof DrmException) {
                        text = AppBase.getString("err." + ((DrmException)throwable).errorCode);
                        if (((DrmException)throwable).errorCode == 14) {
                            LicenseClock.getInstance();
                            int code = LicenseClock.getLastStatus();
                            String codeKey = "srl." + code;
                            if (AppBase.hasString(codeKey)) {
                                text = text + "\n" + AppBase.getString(codeKey);
                            } else {
                                text = text + "\nCode " + code;
                            }
                        }
                    }
                    this.onError(-2, text);
                }
            }
        }
    }

    /**
     * Renames the partial file to ResumeDownload.tmp in the music folder, first deleting an entry
     * there for which isDirectory holds, records it in tempPath for execute to delete, and returns
     * a stream over the old bytes.
     */
    private InputStream openResumeStream() throws Exception {
        String fileName = "ResumeDownload.tmp";
        long minFree = AppConfig.getMinStorageFree();
        String folder = AppBase.getInstance().getDevice().findMusicDirectory(minFree);
        String resumePath = folder + fileName;
        if (AppBase.getInstance().openStorage(resumePath).isDirectory()) {
            AppBase.getInstance().openStorage(resumePath).delete();
        }
        AppBase.getInstance().openStorage(this.localPath).rename(fileName);
        this.tempPath = resumePath;
        return AppBase.getInstance().openStorage(this.tempPath).openInput();
    }

    /**
     * Reader preload bounds from config, defaulting to 80000 and 150000.
     */
    private static int getPreloadMinSize() {
        return AppBase.getInstance().config.getInt("download.preload.minSize", 80000);
    }

    private static int getPreloadMaxSize() {
        return AppBase.getInstance().config.getInt("download.preload.maxSize", 150000);
    }

    /**
     * Path for .sdc content: the header is parsed, resumeOffset becomes its total, and
     * LicenseClock.openStream returns the stream to buffer. Failures are reported as in
     * startProgressive, without the status suffix.
     */
    private void startTranscoded(InputStream inputStream) {
        if (this.stopped) {
            return;
        }
        try {
            TrackMetadata trackMetadata;
            trackMetadata = new TrackMetadata();
            inputStream = trackMetadata.parseHeader(inputStream, WrappedInputStream.isSkipEnabled());
            this.resumeOffset = trackMetadata.getTotalLength();
            int[] results = new int[2];
            // openStream fills results: results[0] becomes the total length and results[1] the
            // reader's start offset.
            InputStream decodedStream = LicenseClock.getInstance().openStream(inputStream, trackMetadata.properties, trackMetadata.encoding, WrappedInputStream.isSkipEnabled(), results, MediaDownloadTask.isDrmVersion4(), this.url, this.resumeOffset);
            this.totalLength = results[0];
            this.reader = new BufferedStream(decodedStream, this.localPath, this.totalLength, trackMetadata.getIntProperty("track.playrate"), this, MediaDownloadTask.getPreloadMinSize(), MediaDownloadTask.getPreloadMaxSize(), !this.preloadPlayback);
            int startOffset = results[1];
            this.reader.setStartOffset(startOffset);
            this.reader.start();
            this.openPlayer(this.reader.getInputStream());
        }
        catch (Throwable throwable) {
            if (!this.cancelled) {
                AppBase.logError(300, throwable);
                if (!this.errorShown) {
                    String text = throwable.toString();
                    if (throwable instanceof DrmException) {
                        text = AppBase.getString("err." + ((DrmException)throwable).errorCode);
                    }
                    this.onError(-2, text);
                }
            }
        }
    }

    /**
     * Records the downloaded file with PlaylistController once, only when it exists and a track is
     * set; returns the error text from loadTrack, or null when nothing was tried or it succeeded.
     */
    private String validateStore(boolean flag) {
        Object monitor = this.lock;
        synchronized (monitor) {
            String error = null;
            if (!this.storeRecorded && AppBase.getInstance().exists(this.localPath) && this.mediaSource != null && (error = PlaylistController.loadTrack(this.localPath, this.mediaSource, flag)) == null) {
                this.storeRecorded = true;
            }
            return error;
        }
    }

    /**
     * Path for formats with a known MIME type: the bytes are buffered to localPath as they arrive
     * and played with the platform player.
     */
    private void startStreamWithLength(InputStream inputStream, int length) {
        if (this.stopped) {
            return;
        }
        try {
            this.totalLength = length;
            // E.g. server length -1 and expectedLength 3000000 gives totalLength 3000000; with
            // both -1 the total stays unknown.
            if (this.expectedLength != -1 && this.totalLength == -1) {
                this.totalLength = this.expectedLength;
            }
            // 4000 is passed both as the reader's rate argument and as its start offset.
            this.reader = new BufferedStream(inputStream, this.localPath, this.totalLength, 4000, this, MediaDownloadTask.getPreloadMinSize(), MediaDownloadTask.getPreloadMaxSize(), !this.preloadPlayback);
            this.reader.setStartOffset(4000);
            this.reader.start();
            this.startDirectPlayer(this.reader.getInputStream());
        }
        catch (Throwable throwable) {
            if (!this.cancelled) {
                AppBase.logError(300, throwable);
                if (!this.errorShown) {
                    String text = throwable.toString();
                    if (throwable instanceof DrmException) {
                        text = AppBase.getString("err." + ((DrmException)throwable).errorCode);
                    }
                    this.onError(-2, text);
                }
            }
        }
    }

    /**
     * Builds the track from localPath alone and plays the buffered stream with the MIME type from
     * checkFormat; duration falls back to totalLength / 4000, e.g. 3000000 gives 750.
     */
    private void startDirectPlayer(InputStream inputStream) throws Exception {
        if (this.stopped) {
            return;
        }
        MediaPlayback.getInstance().release();
        if (this.stopped) {
            return;
        }
        String sourcePath = this.localPath;
        if (!sourcePath.startsWith("//")) {
            sourcePath = "//" + sourcePath;
        }
        this.setSource(new Track(sourcePath));
        int duration = this.bufferSeconds;
        if (this.bufferSeconds == -1) {
            duration = this.totalLength / 4000;
        }
        MediaPlayback.getInstance().fallbackDuration = duration;
        // Manager.createPlayer is the standard MMAPI factory for a stream with a given content
        // type.
        Player player = Manager.createPlayer(inputStream, this.mimeType);
        MediaPlayback.getInstance().prepareAndStart(player, this.mimeType, this);
    }

}
