public final class BackgroundTask implements Runnable {
    private ResultHandler callback = null;
    private Object argument = null;
    private Thread worker = null;

    // Class constructor.
    public BackgroundTask()
    {
        this.worker = null;
        this.callback = null;
        this.argument = null;
    }

    // Run the background thread.
    public final void run()
    {
        try
        {
            this.callback.accept(this.argument);
        }
        catch (Exception e)
        {
            // Log error 650.
            AppBase.logError(650, e);
        }
        finally
        {
            // Synchronize.
            synchronized (this)
            {
                // Clear the worker thread.
                this.worker = null;
            }
        }
    }

    // Start the background task.
    public final boolean start(ResultHandler callback, Object argument)
    {
        boolean started = false;

        // Synchronize.
        synchronized (this)
        {
            // Check in-progress.
            if (this.worker == null)
            {
                // Set arguments.
                this.argument = argument;
                this.callback = callback;

                // Start the worker thread.
                this.worker = new Thread(this);
                this.worker.start();
                started = true;
            }
        }

        return started;
    }
}
