/**
 * Polls a StreamLoader every 200 ms until it has a stream or a result, is cancelled, or the
 * deadline passes (30 s by default). A stream goes to onLoaded. Otherwise onError gets the
 * loader's status and message, or -1 with a timeout text, or -2 with an unknown-error text if the
 * status is still pending. An interrupted sleep ends polling early. cancel finishes the loader and
 * drops both references, so run reports nothing after it. Exceptions in run are swallowed.
 */
public final class TimeoutWatcher implements Runnable {
  public long timeoutMillis = 30000;
  private StreamLoader task = null;
  private LoadListener listener = null;
  private boolean cancelled = false;

  public final void run() {
    try {
      long start = System.currentTimeMillis();
      long deadline = start + timeoutMillis;
      while (!cancelled && !task.hasStream() && !task.hasResult() && System.currentTimeMillis() <= deadline) {
        try {
          Thread.sleep(200);
        } catch (Exception e) {
          AppBase.logError(570, e);
          break;
        }
      }
      if (cancelled) {
        return;
      }
      if (task.hasStream()) {
        listener.onLoaded(task.stream, task.getContentLength(), task.source);
        return;
      }
      int st = task.statusCode;
      String str = task.message;
      if (st == task.getPendingStatus()) {
        if (System.currentTimeMillis() > deadline) {
          str = AppBase.getString("con.err.timeout");
          st = -1;
        } else {
          str = AppBase.getString("con.err.unknown");
          st = -2;
        }
      }
      if (!cancelled) {
        listener.onError(st, str);
      }
    } catch (Exception e) {}
  }

  public TimeoutWatcher(StreamLoader task, LoadListener listener) {
    this.task = task;
    this.listener = listener;
  }

  public final void cancel() {
    cancelled = true;
    listener = null;
    if (task != null) {
      task.finish();
      task = null;
    }
  }
}
