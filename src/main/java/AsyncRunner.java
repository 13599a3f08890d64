/**
 * Runs one Handler at a time on a background thread. start stores the task and callback and starts
 * a thread only while none is running, and returns false otherwise. The check and setup happen
 * under the instance lock. run hands the callback to the task and logs any exception with code
 * 650. It then clears the thread under the same lock, so a later start can succeed.
 */
public final class AsyncRunner implements Runnable {

	public final boolean
		start(
			final Handler task,
			final UiCommand callback) {

		synchronized(this) {

			if(thread == null) {

				this.callback = callback;
				this.task = task;	
				thread = new Thread(this);
				thread.start();

				return true;
			}

			return false;
		}
	}

	public final void
		run() {

		try {
			task.handle(
				callback);
		} catch(Exception e) {
			Application.logError(650, e);
		} finally {
			synchronized(this) {
				thread = null;
			}
		}
	}

	private UiCommand callback = null;
	private Handler task = null;
	private Thread thread = null;
}
