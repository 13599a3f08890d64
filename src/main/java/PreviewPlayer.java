/*
 * Plays a short preview of a remote audio file inside a dialog. halt releases the main player and
 * starts a thread whose run opens the dialog and the URL. When the stream loads, playStream wraps
 * it, picks a MIME type and buffer size, buffers it to a temporary file, and opens playback from
 * that buffer. execute is the single shutdown path: it stops and closes everything and deletes the
 * temporary file. The stopped flag lets setup that is still running finish that shutdown if a stop
 * arrived in the middle.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PreviewPlayer
extends AbstractWorker
implements PlayerListener,
Runnable,
Surface {
    private Callback callback;
    /**
     * The preview dialog; this object forwards its own Surface calls to it.
     */
    private Surface listener;
    private String location;
    private String title;
    private String artist;
    private String fileExtension;
    /**
     * -1 means unknown; playStream then falls back to the config value or to the loader's size.
     */
    private int previewSeconds = -1;
    private int knownSize = -1;
    /**
     * Guards execute so cleanup runs once; playStream clears it again to rerun cleanup after a
     * stop that arrived during setup.
     */
    private boolean stopped;
    private boolean paused;
    /**
     * Ensures the callback gets at most one confirmCancel, whether the trigger is end of media, a
     * player error or a buffer error.
     */
    private boolean ended;
    /**
     * Path of the temporary preview file; execute deletes it.
     */
    private String keyUrl;
    private BufferedStream buffer;
    private InputStream input;
    private MediaLoader loader;
    private byte[] cacheId;
    private String mimeType = "audio/aac";

    public PreviewPlayer(Callback backTarget, String url, String title, String artist, String format, int seconds, int size) {
        this.callback = backTarget;
        this.location = url;
        this.title = title;
        this.artist = artist;
        this.fileExtension = format;
        this.previewSeconds = seconds;
        this.knownSize = size;
    }

    public final void halt() {
        MediaPlayback.getInstance().release();
        // Loading and playing run on a new thread, so the caller is not blocked.
        new Thread(this).start();
    }

    @Override
    public final void run() {
        this.listener = UiManager.getInstance().createDialog(this.callback, AppBase.getString("previewPage.title"), this.title, this.artist, true);
        this.loader = new MediaLoader();
        this.loader.open(this.location, new LoadListener(){

            @Override
            public final void onLoaded(InputStream stream, int size, String url) {
                PreviewPlayer.playStreamOf(PreviewPlayer.this, stream, size);
            }

            @Override
            public final void onError(int error, String url) {
                // The error shown is the URL followed by the loader's error code in parentheses.
                PreviewPlayer.showErrorOf(PreviewPlayer.this, new StringBuffer().append(url).append(" (").append(error).append(")").toString());
            }
        }, false, AppConfig.getConnectTimeoutMillis());
    }

    @Override
    public final void execute() {
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        // While paused the player has already been released here; the unconditional release near
        // the end still runs.
        if (!this.paused) {
            MediaPlayback.getInstance().release();
        }
        if (this.buffer != null) {
            this.buffer.close(true);
            this.buffer = null;
        }
        if (this.input != null) {
            try {
                this.input.close();
            }
            catch (Exception exception2) {
            }
            this.input = null;
        }
        if (this.loader != null) {
            this.loader.close();
            this.loader = null;
        }
        if (this.keyUrl != null) {
            try {
                // A delete that reports false is turned into an exception, so both failure kinds
                // are logged the same way.
                boolean exists = AppBase.getInstance().openStorage(this.keyUrl).delete();
                if (!exists) {
                    throw new IOException();
                }
            }
            catch (Exception e) {
                AppBase.logError(293, e, this.keyUrl);
            }
        }
        MediaPlayback.getInstance().release();
        // Clearing these makes later dialog forwarding, error dialogs and end-of-media notices do
        // nothing.
        this.listener = null;
        this.callback = null;
    }

    private void playStream(InputStream source, int duration) {
        try {
            // The loader's size wins; the size given to the constructor is used only when the
            // loader reports -1.
            if (this.knownSize != -1 && duration == -1) {
                duration = this.knownSize;
            }
            // A per-instance id made from the class name and the current time, passed to both
            // wrapStream calls.
            this.cacheId = new StringBuffer().append(this.getClass().getName()).append(System.currentTimeMillis()).toString().getBytes();
            source = LicenseClock.getInstance().wrapStream(source, WrappedInputStream.isSkipEnabled(), this.cacheId);
            int bufSize = 4000;
            String ext = this.fileExtension;
            int p2;
            String url;
            // take the extension from the URL, cutting off any query part
            if (ext == null && (p2 = (url = this.location).lastIndexOf(46)) > 0 && (p2 = (ext = url.substring(p2, url.length())).indexOf(63)) != -1) {
                ext = ext.substring(0, p2);
            }
            if (ext != null) {
                CodecRegistry reg = CodecRegistry.getInstance();
                String mime = reg.getMimeType(ext);
                if (mime == null) {
                    // An extension with no known MIME type stops the preview with an error dialog
                    // from the generic catch below.
                    throw new Exception(new StringBuffer().append("File extension ").append(ext).append(" not supported by player").toString());
                }
                this.mimeType = mime;
                bufSize = CodecRegistry.getBufferSize(this.mimeType);
            }
            this.keyUrl = AppConfig.getPreviewFilePath();
            // With no temporary path there is nowhere to buffer, so the preview stops with a
            // message.
            if (this.keyUrl == null) {
                this.showError(AppBase.getString("previewTen"));
                return;
            }
            AppConfig cfg = AppBase.getInstance().config;
            boolean playWhilePreview = cfg.getBoolean("playWhilePreview", true);
            int preload = cfg.getInt("preview.preload.minSize", 40000);
            int preloadMax = cfg.getInt("preview.preload.maxSize", 100000);
            // The preload is at least two buffers and the cap is never below the preload. With a
            // 4000-byte buffer and the defaults this gives 40000 and 100000; a 30000-byte buffer
            // raises the preload to 60000.
            preload = Math.max(preload, bufSize * 2);
            this.buffer = new BufferedStream(source, this.keyUrl, duration, bufSize, this, preload, Math.max(preload, preloadMax), !playWhilePreview);
            // A stop that arrived during setup found nothing to close. Clearing the flag lets
            // execute run again and also close the new buffer.
            if (this.stopped) {
                this.stopped = false;
                this.execute();
                return;
            }
            if (this.buffer != null) {
                this.buffer.start();
            }
            int rawSeconds = this.previewSeconds;
            if (rawSeconds == -1) {
                rawSeconds = cfg.getInt("preview.duration", 30);
            }
            // Preview length in seconds, taken from the constructor or from config (default 30).
            MediaPlayback.getInstance().fallbackDuration = rawSeconds;
            if (!this.stopped && this.buffer != null) {
                this.input = LicenseClock.getInstance().wrapStream(this.buffer.getInputStream(), WrappedInputStream.isSkipEnabled(), this.cacheId);
                MediaPlayback.getInstance().open(this.input, this.mimeType, this, duration);
            }
        }
        catch (DrmException e) {
            AppBase.logError(291, e);
            // DRM failures map to a message key built from the error code.
            this.showError(AppBase.getString(new StringBuffer().append("err.").append(e.errorCode).toString()));
        }
        catch (Throwable e) {
            AppBase.logError(292, e);
            String msg = e.toString();
            // The optional localized prefix wraps the raw exception text in parentheses.
            if (AppBase.hasString("err.preview.anyErr")) {
                msg = new StringBuffer().append(AppBase.getString("err.preview.anyErr")).append("(").append(msg).append(")").toString();
            }
            this.showError(msg);
        }
    }

    public final void setRegion(int x, int y, int w2, int h2, boolean paused) {
        this.paused = paused;
        if (this.listener != null) {
            this.listener.setRegion(x, y, w2, h2, paused);
        }
        BufferedStream buf = this.buffer;
        // Any buffer-side error ends the preview. The callback is saved first because execute sets
        // the field to null.
        if (buf != null && (buf.sourceError != null || buf.readError != null || buf.writeError != null)) {
            Callback cb = this.callback;
            this.execute();
            if (cb != null && !this.ended) {
                this.ended = true;
                cb.confirmCancel();
            }
        }
    }

    public final void setItem(Artwork cover) {
        if (this.listener != null) {
            this.listener.setItem(cover);
        }
    }

    public final void setSource(Track item) {
        if (this.listener != null) {
            this.listener.setSource(item);
        }
    }

    @Override
    public final void playerUpdate(Player source, String event, Object param) {
        // Other player events are ignored; only the first ending event reaches the callback.
        if ((event.equals("endOfMedia") || event.equals("error")) && this.callback != null && !this.ended) {
            this.ended = true;
            this.callback.confirmCancel();
        }
    }

    private void showError(String msg) {
        if (this.callback != null) {
            UiManager.getInstance().showDialog(AppBase.getString("err.title.preview"), msg, null, Command2.ERROR_DIALOG_OK, this.callback);
        }
    }

    /**
     * Static bridges let the anonymous load listener in run reach the private methods.
     */
    public static void playStreamOf(PreviewPlayer previewPlayer, InputStream inputStream, int n) {
        previewPlayer.playStream(inputStream, n);
    }

    public static void showErrorOf(PreviewPlayer previewPlayer, String errorMessage) {
        previewPlayer.showError(errorMessage);
    }
}
