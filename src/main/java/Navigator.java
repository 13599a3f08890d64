import java.io.OutputStream;
import java.util.Vector;

/**
 * Platform specific navigation adapter with a single shared instance.
 */
public abstract class Navigator {
    private static Navigator instance;

    public AbstractWorker current;

    /**
     * Set once the keypair check has succeeded.
     */
    public boolean keypairReady;

    public String pageTitle;

    /**
     * Update the current callback and finish the previous one.
     */
    public final void attach(AbstractWorker newWorker) {
        if (this.current != newWorker) {
            if (this.current != null) {
                // finish last
                this.current.execute();
            }
            this.current = newWorker;
        }
    }

    /**
     * This method delivers an instance of the Navigator interface.
     *
     */
    public static Navigator getInstance() {
        return Navigator.instance;
    }

    public static void setInstance(Navigator instance) {
        Navigator.instance = instance;
    }

    /**
     * Draw the current screen again while keeping all data.
     */
    public abstract void refresh();

    /**
     * Just show a highlighted page.
     *
     * @param callback the callback worker.
     * @param title    an optional page title.
     * @param left     optional left or null.
     * @param middle   optional center or null.
     * @param right    optional right or null.
     */
    public abstract void showPage(Callback callback, String title, String left, String middle, String right, int anchor, int warn);

    /**
     * Render the given elements and allow the user to choose.
     *
     * @param listener the callback worker.
     * @param title    an optional page title.
     * @param left     the left command.
     * @param middle   an optional center command.
     * @param right    the right command.
     */
    public abstract void showList(Callback listener, String title, String left, String middle, String right, String oftenUsed, int activeIndex, int warn, Vector elements);

    /**
     * Just show a highlighted page.
     *
     * @param listener the callback worker.
     * @param title    an optional page title.
     * @param left     the left command.
     * @param middle   an optional center command.
     * @param right    the right command.
     */
    public abstract void showDialog(Callback listener, String title, String left, String middle, String right);

    /**
     * Logs a command that was not handled.
     */
    public static void commandNotHandled(Object v) {
        String command = Command2.labelOf(v);
        String obj = Command2.rawLabelOf(v);
        AppBase.logError(8492, new StringBuffer().append("command not handled: ").append(command).append(" ").append(obj).toString());
    }

    /**
     * Closes the current callback.
     * Note that no reset is done.
     */
    public void closeWorker() {
        try {
            if (this.current != null) {
                // finished
                this.current.execute();
            }
            // removed
            this.current = null;
        } catch (Exception e) {
        }
    }

    /**
     * Called on startup for export the keys on store only.
     */
    public static void exportRegistration() {
        boolean isExportReg = AppBase.getInstance().config.getBoolean("exportRegistration", false);
        if(!isExportReg)
            return;
        try {
            LicenseClock license = LicenseClock.getInstance();

            // finish an active session
            license.clearSession();

            // generate a keypair, with a wait message, when no stored keypair loads
            if ((license.getStoredKeypair()) != null) {
                // now update with info
                UiManager.getInstance().showDialog(AppBase.getString("reg.title"), AppBase.getString("reg.gen.2"), null, null, null);
                UiManager.setBusy(true);
                UiManager.setInteractive(false);

                // wait a moment for this message if on main page already
                if (UiManager.getInstance().currentScreen instanceof  ItemScreen) {
                    ((ItemScreen) UiManager.getInstance().currentScreen).setAnimationDelay(500L);
                }

                LicenseClock.getInstance().finishSession();
            }

            // create file access elements
            Storage dp = AppBase.getInstance().getDevice();

            // generate unused filename
            String newMapping = dp.findMusicDirectory(40000L);
            String fileName = dp.buildFileName(newMapping, "registration", "");
            fileName += ".txt";

            FileStore entry = AppBase.getInstance().openStorage(fileName);

            if (!entry.isDirectory()) {
                OutputStream dos = entry.openOutput();
                dos.write(LicenseClock.getInstance().buildRequestBody(
                        CodecRegistry.getInstance().getDefault(), null).getBytes());
                dos.close();
            }
        } catch (Throwable e) {
            // show error on failure
            UiManager.getInstance().showDialog(AppBase.getString("reg.title.error"), AppBase.getString("reg.gen.err") + ' ' + e.toString(), null, null, null);

            try {
                Thread.sleep(1000L);
            } catch (Exception e2) {
            }
        }
    }

    private boolean started = false;

	/**
     * Starts the logic of the navigation implementation.
     *
     * The registration export runs only on the first call.
     */
    public final void start() {
        if (!this.started) {
            this.started = true;
            Navigator.exportRegistration();
        }
        this.enter();
    }

    public void showStrings(String[] options) {
        this.showStrings(options, false);
    }

    public void showStrings(String[] options, boolean ask) {
    }

    /**
     * Creates a worker for the given option.
     */
    public abstract Placeholders createWorker(TitledOption option);

    public final void showOption(TitledOption option) {
        if (option != null) {
            this.startOption(option);
            return;
        }
        Navigator.getInstance().enter();
    }

    /**
     * Checks the keypair and starts the option once it is ready.
     */
    public final void runOption(TitledOption option) {
        this.ensureKeypair(option);

        if (this.keypairReady) {
            this.startOption(option);
        }
    }

    public final void ensureKeypair(TitledOption option) {
        // set internaly when keypair was requested and no activation is longer required
        if (!this.keypairReady) {
            this.keypairReady = new KeyRegenerationTask().ensureKeypair(option);
        }
    }

    public static void startOption(TitledOption article) {
        new Thread(new Runnable() {
            private TitledOption target = null;

            {
                this.target = article;
            }

            public final void run() {
                Navigator linker = Navigator.getInstance();
                linker.startWorker(linker.createWorker(this.target));
            }
        }).start();
    }

    public abstract void enter();

    public abstract String localize(String id);

    /**
     * Runs the default option.
     */
    public final void showDefault() {
        this.runOption(Placeholders.defaultOption());
    }

    public final void finishWorker() {
        if (this.current != null) {
            this.current.onFinish();
        }
    }

    public boolean isModal() {
        return false;
    }

    public void setPageTitle(String text) {
        this.pageTitle = text;
    }

    public final void clearPageTitle() {
        this.pageTitle = null;
    }

    public final void startWorker(AbstractWorker newWorker) {
        if (this.current != null) {
            this.current.execute();
        }
        this.current = newWorker;
        this.init();
        newWorker.halt();
    }

    /**
     * Hook for the internal or native state.
     */
    public void init() {
    }

    /**
     * Called once the requested keypair exists: the option that waited for it is started.
     */
    public final void onKeypairReady(TitledOption option) {
        this.keypairReady = true;
        Navigator.startOption(option);
    }

    public abstract String getOption(String key);

    public abstract void exit();

    public abstract void close();

    public abstract void showHome();

    public abstract void goBack();

    public abstract void openWheel(String[] urls);

    public abstract void openUrls(String[] urls);

    public abstract void openPage(Callback player, String url, String title, String artist, String format, int seconds, int size);

    public abstract void openPageWithCache(Callback player, String url, String title, String artist, String fileName, String extension, int bufferSeconds, int expectedLength, Vector vector);

    public abstract void openDownload(Callback player, String url, String fileName, String title, String artist);

    public abstract void openDownloader(LicenseDownloader downloader);

    public abstract void onRootChanged(String root);
}
