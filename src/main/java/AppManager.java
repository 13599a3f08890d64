/**
 * Holds the process-wide manager, set with setInstance, and one current BackgroundTask.
 * switchState, setHandler and clearState each call execute() on the outgoing state before
 * replacing it. runOnThread builds a shop handler with createHandler and switches to it, on a new
 * thread when asyncEnabled is set and inline otherwise. runChecked puts a registration step in
 * front of that path, while restart skips it. A pending label makes a PlaylistPlayer restart its
 * scan, whether the label is set before or after the player becomes current.
 */
public abstract class AppManager {
    private static AppManager instance = null;
    /**
     * Volatile because runOnThread can replace it from a background thread.
     */
    public volatile BackgroundTask currentState = null;
    private boolean verified = false;
    private static boolean asyncEnabled = true;
    private volatile String pendingLabel = null;
    public static boolean debugMode = false;

    public void setRunning(boolean r) {
        switchState(new PlaylistPlayer(r));
    }

    public final void setHandler(ShopPage arg) {
        if (this.currentState != arg) {
            if (this.currentState != null) {
                this.currentState.execute();
            }

            this.currentState = arg;
        }
    }

    public static AppManager getInstance() {
        return instance;
    }

    public static void setInstance(AppManager arg) {
        instance = arg;
    }

    public abstract void onActivate();

    public abstract void open(TextInputHandler textInputHandler, String s, String s2, String s3);

    public abstract void openWithExtra(TextInputHandler textInputHandler, String s, String s2,
                                       String s3, String s4);

    public final void clearState() {
        // If execute() throws, the exception is swallowed and the old state stays current, because
        // the null assignment is skipped.
        try {
            if (this.currentState != null) {
                this.currentState.execute();
            }

            this.currentState = null;
        } catch (Exception ignored) {
        }
    }

    public final void resetView() {
        this.setRunning(true);
    }

    public boolean canGoBack() {
        return false;
    }

    public void handleArgs(String[] arr) {
        throw new IllegalArgumentException("nu");
    }

    public static ShopPage createHandler(LabeledText labeledText) {
        return new ShopController(labeledText);
    }

    public final void restart(LabeledText labeledText) {
        runOnThread(labeledText);
    }

    public final void runChecked(LabeledText labeledText) {
        if (!verified) {
            // Registration is tried on each call until it returns true once, and that success is
            // cached; after a failure nothing is run.
            verified = new RegistrationManager().register(labeledText);
        }
        if (verified) {
            runOnThread(labeledText);
        }
    }

    /**
     * setInstance must have been called first, because the Runnable looks the instance up when it
     * runs. In async mode the switch may finish after this method returns.
     */
    private static void runOnThread(LabeledText labeledText) {
        if (asyncEnabled) {
            new Thread(new Runnable() {
                private LabeledText text = null;

                {
                    text = labeledText;
                }

                public final void run() {
                    final AppManager inst;
                    (inst = AppManager.getInstance()).switchState(
                            (BackgroundTask) AppManager.createHandler(this.text));
                }
            }).start();
        } else {
            new Runnable() {

                private LabeledText text = null;

                {
                    text = labeledText;
                }

                public final void run() {
                    final AppManager inst;
                    (inst = AppManager.getInstance()).switchState(
                            (BackgroundTask) AppManager.createHandler(this.text));
                }
            }.run();
        }
    }

    public final void start2() {
        runChecked(ShopPage.getShop());
    }

    public final void pause() {
        if (this.currentState != null) {
            this.currentState.onComplete();
        }
    }

    public final void setLabel(String l) {
        pendingLabel = l;
        if (currentState instanceof PlaylistPlayer) {
            ((PlaylistPlayer) currentState).restartScan();
        }
    }

    public final void clearLabel() {
        pendingLabel = null;
    }

    /**
     * bg must not be null, since cancel() is called on it after it is installed as current.
     */
    public final void switchState(BackgroundTask bg) {
        if (currentState != null) {
            currentState.execute();
        }
        currentState = bg;
        if (bg instanceof PlaylistPlayer && pendingLabel !=
                null) {
            ((PlaylistPlayer) bg).restartScan();
        }
        bg.cancel();
    }

    public boolean isBusy() {
        return false;
    }
}
