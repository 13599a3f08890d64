import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet class that runs its navigator on a separate thread.
 */
public abstract class MidletHost
    extends MIDlet
    implements Runnable
{
    private Navigator  engine = null;
    private boolean started = false;

    /**
     * The first start launches the engine thread; later starts notify the engine.
     */
    public void startApp()
    {
        // started is never reset, so only one engine thread is ever started.
        if(!started){
            started = true;

            new Thread(this).start();
        } else if (engine != null) {
            // The engine is null until run has created it, so a restart before then does nothing.
            engine.finishWorker();
        }
    }

    public void pauseApp()
    {
        ;
    }

    public void destroyApp(boolean unconditional)
    {
        if (engine != null) {
            engine.closeWorker();
        }

        notifyDestroyed();
    }

    /**
     * Create the navigator for the MIDlet.
     *
     * @return navigator for the MIDlet.
     */
    public abstract Navigator createScreen();

    public void run() {
        engine = createScreen();

        if (engine != null) {
            engine.start();
        } 
    }

    public final void exit(boolean unconditional) {
        destroyApp(unconditional);
    }

    public final void launchJad(String args[]) {
    	try {
			String urlToLauch = null;
			for(int i=0; i<args.length; i++) {
				// The first argument ending in .jad wins. Without one, a single argument is used
				// as is.
				if(args[i].toLowerCase().endsWith(".jad")) {
					urlToLauch = args[i];
					break;
				}
			}
			if(urlToLauch == null && args.length == 1) {
				urlToLauch = args[0];
			}
			if(urlToLauch != null) {
				// The MIDlet is destroyed only when platformRequest returns true.
				if(super.platformRequest(urlToLauch)) {
                	destroyApp(true);
				}
			}
		}
		catch (Exception e) {
			AppBase.logError(7435, e);
		}
    }
}
