/*
 * Starts a download and a watcher for it, each on its own new thread, and keeps the watcher so
 * that cancel can stop it. Each start overwrites the stored watcher.
 */
import java.util.Hashtable;

public final class TaskRunner {
    public static boolean loggingEnabled = true;
    public static boolean debug = false;
    private ConnectionWatcher worker = null;

    public final void cancel() {
        // Clearing the field makes a second cancel call do nothing.
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    public final void startLoad(String url, ResourceListener listener, boolean saveResult, long timeout) {
        // Passes -1 as the priority.
        startLoadWithPriority(url, listener, saveResult, timeout, -1);
    }

    public final void startLoadWithPriority(String url, ResourceListener listener,
        boolean saveResult, long timeout, int priority) {
        Downloader dl = Application.getInstance().openConnection(url, saveResult);
        // The priority is carried in the downloader's resultCode field.
        dl.resultCode = priority;
        worker = new ConnectionWatcher(dl, listener);
        worker.timeoutMillis = timeout;
        Thread downloaderThread = new Thread(dl);
        Thread watcherThread = new Thread(worker);

        // The downloader thread is started before the watcher thread.
        downloaderThread.start();
        watcherThread.start();
    }

    public final void startLoadFromStore(String name, ResourceListener listener, long timeout,
        String mimeType, Hashtable props) {
        // Reuses Application.currentConnection() instead of opening a connection by URL.
        Downloader dl = Application.currentConnection();
        worker = new ConnectionWatcher(dl, listener);
        worker.timeoutMillis = timeout;
        Thread downloaderThread = new Thread(dl);
        Thread watcherThread = new Thread(worker);

        downloaderThread.start();
        watcherThread.start();
    }
}
