import java.io.InputStream;
import java.util.Hashtable;

public final class MediaLoader {
    private TimeoutWatcher pump;
    private InputStream stream;
    public byte[] data;

    public MediaLoader()
    {
        this.pump = null;
        this.data = null;
    }

    public static InputStream getStream(MediaLoader self)
    {
        return self.stream;
    }

    public final void open(String url, LoadListener callback, boolean isHttps, long timeoutMillis)
    {
        this.open(url, callback, isHttps, timeoutMillis, -1, -1);
    }

    public final void open(String url, final LoadListener callback, boolean isHttps, long timeoutMillis, int errorCode, int errorStatus)
    {
        Thread async;

        if (url.startsWith("file://"))
        {
            try
            {
                // Get the path.
                String path = url.substring(6);

                // Get the file store.
                final FileStore file = AppBase.getInstance().openStorage(path);

                // Get the file size.
                final long size = file.getSize();

                // Open the input stream.
                this.stream = file.openInput();

                // Start a background thread to notify the listener.
                async = new Thread(new Runnable() {
                    private final LoadListener listener;
                    private final long length;
                    private final MediaLoader owner;

                    {
                        this.owner = MediaLoader.this;
                        this.listener = callback;
                        this.length = size;
                    }

                    public final void run()
                    {
                        this.listener.onLoaded(MediaLoader.getStream(this.owner), (int)this.length, null);
                    }
                });
                async.start();
            }
            catch (Exception e)
            {
                // Report the failure as not found.
                callback.onError(404, e.toString());
            }
        }
        else
        {
            // Open a connection to the url.
            StreamLoader fetcher = AppBase.getInstance().openConnection(url, null, null, isHttps);

            // Set the error code and status.
            fetcher.setErrorCode(errorCode, errorStatus);

            if ((this.data != null) && (fetcher instanceof HttpFetcher))
            {
                // Send the data as an http body.
                ((HttpFetcher)fetcher).body = this.data;
            }

            // Create a timeout watcher.
            this.pump = new TimeoutWatcher(fetcher, callback);

            // Set the timeout of the pump.
            this.pump.timeoutMillis = timeoutMillis;

            // Start a background thread to run the fetcher.
            async = new Thread(fetcher);
            async.start();

            // Start a background thread to run the pump.
            async = new Thread(this.pump);
            async.start();
        }
    }

    public final void openDirect(String path, LoadListener callback, long timeout, String proxy, Hashtable backup)
    {
        // Open a connection to the path, with the post data and headers.
        StreamLoader fetcher = AppBase.getInstance().openConnection(path, proxy, backup, true);

        // Create a timeout watcher.
        this.pump = new TimeoutWatcher(fetcher, callback);

        // Set the timeout of the pump.
        this.pump.timeoutMillis = timeout;

        // Start a background thread to run the fetcher.
        Thread async = new Thread(fetcher);
        async.start();

        // Start a background thread to run the pump.
        async = new Thread(this.pump);
        async.start();
    }

    public final void close()
    {
        if (this.stream != null)
        {
            try
            {
                // Close the input stream.
                this.stream.close();
                this.stream = null;
            }
            catch (Exception e)
            {
                // Log an error 4673241.
                AppBase.logError(4673241, e);
            }
        }

        // Check the pump.
        if (this.pump != null)
        {
            // Cancel the loading operation.
            this.pump.cancel();
            this.pump = null;
        }
    }
}
