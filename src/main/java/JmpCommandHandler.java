/*
 * Handles a JMP link: it appends the build code to the link, loads the file behind it, and reads
 * the first line as a command (startdownload, startpreview or showmessage) with its arguments on
 * the following lines. halt() starts the work and execute() aborts it. The MediaLoader then calls
 * back onLoaded or onError on this object. Each command opens a Navigator screen or a dialog,
 * whose callbacks end by exiting the app (when shutDownAtEnd is set), going home, or opening the
 * wheel with downloadUrl. Errors show a dialog with backCommand and release the loader through
 * execute().
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// This class handles JMP URLs. It is the callback for the loader so it gets the results
// when it's done.
public final class JmpCommandHandler extends AbstractWorker implements LoadListener, ResultHandler {
    /**
     * Set once by execute() so that a second abort (for example an error after a cancel) does
     * nothing.
     */
    private boolean finished = false;
    /**
     * The loader opened by halt(); it is null before loading starts and after execute() closes it.
     */
    private MediaLoader loader = null;
    /**
     * The link with its VER parameter, built once in the constructor and reused by every halt()
     * call.
     */
    private String jmpUrl;
    /**
     * Set from the loaded file (the third line for startdownload and startpreview, the fourth for
     * showmessage) and read later by the callbacks that open the wheel.
     */
    private String downloadUrl = null;

    /**
     * One shared Command2 for every error and no-space dialog; accept() never matches it, so
     * dismissing those dialogs goes home unless shutDownAtEnd is set.
     */
    private static final Command2 backCommand = new Command2 ("msg.cmd.back");
    /**
     * Created only by a showmessage command; accept() compares the dismiss action to this exact
     * object to decide whether to open the wheel.
     */
    private Object dynamicBackCommand = null;
    private Object dynamicHomeCommand = null;
    /**
     * When set, every dismissal or callback exits the app instead of returning home or opening the
     * wheel.
     */
    private boolean shutDownAtEnd = false;

    private void buildUrl (String baseUrl)
    {
        // Choose the query separator
        char urlSeparator = '&';
        if (baseUrl.indexOf ('?') == -1)
            urlSeparator = '?';

        // Append the build code
        jmpUrl = baseUrl + urlSeparator + "VER=" + Version.getBuildCode ();
    }

    public JmpCommandHandler (String baseUrl)
    {
        // Handle URL versions
        buildUrl (baseUrl);

        // Apply application specific settings
        AppBase base = AppBase.getInstance ();
        // Read once here, so config changes after construction have no effect on this handler.
        shutDownAtEnd = base.config.getBoolean 
          ("shutDownAtEndOfDLorPV", false);
    }

    // Processes a pending registration or starts loading the JMP URL
    public final void halt ()
    {
        // Process registration if available
        LicenseClock clock = LicenseClock.getInstance ();
        // The session is cleared before the stored keypair is read, so each call starts from an
        // empty license session.
        clock.clearSession ();
        String register = clock.getStoredKeypair ();
        if (register != null)
        {
            // Stop audio
            MediaPlayback player = MediaPlayback.getInstance ();
            // Playback is released before the registration runs.
            player.release ();

            // Show update message
            UiManager.getInstance ().showDialog (AppBase.getString ("reg.title"), 
              AppBase.getString("reg.gen.2"), null, null, null);
            UiManager.setBusy (true);
            // Input stays off while the registration dialog is up; nothing in this class turns it
            // back on.
            UiManager.setInteractive (false);

            // Slow down the animation of the current item screen
            if (UiManager.getInstance ().currentScreen instanceof ItemScreen)
            {
                ItemScreen itemScreen = (ItemScreen)UiManager.getInstance ().currentScreen;
                itemScreen.setAnimationDelay (500L);
            }

            // Update registration
            try 
            {
                LicenseClock.getInstance ().finishSession ();
                // Calls halt() again after finishing the session, so the keypair is checked again;
                // loading starts only on a pass where no keypair is returned.
                halt ();
            } catch (final Throwable ex)
            {
                // Notify registration error
                showDialog (AppBase.getString ("reg.title.error"), 
                  AppBase.getString ("reg.gen.err") + 
                  " " + ex.toString (), backCommand);
            }
        } else
        {
            // Show update message
            UiManager.getInstance ().showDialog (AppBase.getString ("sms.title.1"), 
              AppBase.getString ("sms.text.1"), null, null, null);
            // The busy state stays on until the loader answers through onLoaded or onError.
            UiManager.setBusy (true);

            // Ask the loader to open
            StreamLoader.setBasePath (jmpUrl);
            // A new loader is made for each call; this object is passed as the LoadListener that
            // receives the result.
            loader = new MediaLoader ();
            loader.open (jmpUrl, this, true, AppConfig.getConnectTimeoutMillis (), 
                -1, -1);
        }

        // Test if the minimize/maximize is needed
        AppBase base = AppBase.getInstance ();
        // Applies to both branches above, after the dialog has been requested.
        if (base.config.getBoolean ("MinMaxAtSmsReceive", false) == true)
        {
            // Do another minimize/maximize sequence on the Display
            Display display = Display.getDisplay (UiManager.getInstance ().midlet);
            Displayable d = display.getCurrent ();
            // In MIDP, setting null asks for the app to go to the background; setting the previous
            // Displayable right after brings it back.
            display.setCurrent (null);
            display.setCurrent (d);
        }
    }

    // Aborts the download
    public final void execute ()
    {
        // If already finished do not finish again
        if (finished == true)
            return;
        // The flag is set before closing, so the abort runs only once.
        finished = true;

        // Abort the loader
        if (loader != null)
        {
            loader.close ();
            loader = null;
        }
    }

    // One of the file downloaders has an error
    public final void onError (int errorCode, String errorText)
    {
        // Notify error
        showDownloadError (errorCode, errorText);
    }

    private void showDownloadError (int errorCode, String errorText)
    {
        // Build error text
        String displayText = null;
        // -1 comes from the loader and is shown as a timeout. This class passes -2 for empty,
        // unknown or malformed files and -3 for read failures; those and any other code get the
        // generic text with errorText in brackets.
        if (errorCode == -1)
        {
            // Timeout
            displayText = AppBase.getString ("err.download.timeout");
        }
        else
        {
            // Unknown error
            displayText = AppBase.getString ("err.download.anyErr") +
                "(" + errorText + ")";
        }

        // Show the error and stop
        showDialog (AppBase.getString ("err.title.download"), displayText, backCommand);
        // The dialog is shown first; then the loader is closed, and a second call does nothing.
        execute ();
    }

    // A file download from the loader has succeeded
    public final void onLoaded (InputStream input, int inputLen, String encoding)
    {
        // Get JMP contents
        try 
        {
            // Get list of lines
            String[] list = StreamUtil.readLines (input, inputLen, encoding);
            // An empty file is treated like a malformed one, with code -2.
            if (list.length == 0)
            {
                // Notify download error
                showDownloadError (-2, "Empty JMP file");
                return;
            }

            // Read URL command
            if (list[0].toLowerCase ().equals ("startdownload"))
            {
                // Check storage
                if (checkSpace (AppConfig.getMinStorageFree (), "nem.jmp.download") == false)
                    return;

                // Get path and shop image
                downloadUrl = list[2];
                // If the file has fewer lines than a command reads, the array access throws, and
                // the catch below reports it as error -2.
                String downloadIcon = list[1];

                // If an .sdc file is given, then download it directly
                if (downloadIcon.endsWith (".sdc") == true)
                {
                    // The icon line already names an .sdc file, so the page is opened from it
                    // through the cache, using lines four to six as further arguments.
                    Navigator.getInstance ().openPageWithCache (new Callback ()
                    {
                        // Each anonymous callback keeps the handler so that it can read
                        // shutDownAtEnd and downloadUrl when it fires, after onLoaded has
                        // returned.
                        private final JmpCommandHandler owner = JmpCommandHandler.this;

                        public void onStarted () {}
                        public boolean isActive () { return true; }

                        public final void confirmCancel ()
                        {
                            if (owner.shutDownAtEnd)
                            {
                                Navigator.getInstance ().exit ();
                                return;
                            }

                            goHome ();
                            // A cancel still opens the wheel with the download link after going
                            // home.
                            playDownload ();
                        }

                        public final void deliver (String fileName, String groupName, String contentID)
                        {
                            if (owner.shutDownAtEnd)
                            {
                                Navigator.getInstance ().exit ();
                                return;
                            }

                            goHome ();
                            playDownload ();
                        }

                        public final void accept (Object action)
                        {
                            if (owner.shutDownAtEnd)
                            {
                                Navigator.getInstance ().exit ();
                                return;
                            }

                            goHome ();
                            // Only the BACK_TO_WHEEL_HOME action skips the wheel; every other
                            // action goes home and then plays the download.
                            if (action == Command2.BACK_TO_WHEEL_HOME)
                                ; // User did not want to play
                            else
                                playDownload ();
                        }

                        private void goHome ()
                        {
                            Navigator.getInstance ().showHome ();
                        }

                        private void playDownload ()
                        {
                            // Play/download the wave
                            String[] wheelData = new String[1];
                            wheelData[0] = owner.downloadUrl;
                            Navigator.getInstance ().openWheel (wheelData);
                        }
                    }, downloadIcon, list[3], list[4], 
                       list[5], null, 
                       -1, -1, null);
                }
                else
                {
                    // Replace the extension with .sdc
                    String replace = downloadIcon.substring (0, downloadIcon.length () - 4);
                    // The last four characters are cut off before .sdc is added, so this assumes a
                    // dot plus a three-letter extension: "shop.png" becomes "shop.sdc".
                    downloadIcon = replace + ".sdc";

                    // Get download
                    Navigator.getInstance ().openDownload (new Callback ()
                    {
                        private final JmpCommandHandler owner = JmpCommandHandler.this;

                        public void onStarted () {}
                        public boolean isActive () { return true; }

                        public final void confirmCancel ()
                        {
                            if (owner.shutDownAtEnd)
                            {
                                Navigator.getInstance ().exit ();
                                return;
                            }

                            goHome ();
                            playDownload ();
                        }

                        public final void deliver (String fileName, String groupName, String contentID)
                        {
                            if (owner.shutDownAtEnd)
                            {
                                Navigator.getInstance ().exit ();
                                return;
                            }

                            goHome ();
                            playDownload ();
                        }

                        public final void accept (Object action)
                        {
                            if (owner.shutDownAtEnd)
                            {
                                Navigator.getInstance ().exit ();
                                return;
                            }

                            goHome ();
                            if (action == Command2.BACK_TO_WHEEL_HOME)
                                ; // User did not want to play
                            else
                                playDownload ();
                        }

                        private void goHome ()
                        {
                            Navigator.getInstance ().showHome ();
                        }

                        private void playDownload ()
                        {
                            // Play/download the wave
                            String[] wheelData = new String[1];
                            wheelData[0] = owner.downloadUrl;
                            Navigator.getInstance ().openWheel (wheelData);
                        }
                    }, downloadIcon, null, list[3], list[4]);
                }
            }
            else if (list[0].toLowerCase ().equals ("startpreview"))
            {
                // Need some buffer space to record
                if (checkSpace (200 * 1000, "nem.jmp.preview") == false)
                    return;

                // Get path
                downloadUrl = list[2];
                // A preview needs only 200,000 bytes of free music storage, checked above, and
                // then opens the page named on the second line.
                Navigator.getInstance ().openPage (new Callback ()
                    {
                        private final JmpCommandHandler owner = JmpCommandHandler.this;

                        public void onStarted () {}
                        public boolean isActive () { return true; }

                        public final void confirmCancel ()
                        {
                            if (owner.shutDownAtEnd)
                            {
                                Navigator.getInstance ().exit ();
                                return;
                            }

                            goHome ();
                            playDownload ();
                        }

                        public final void deliver (String fileName, String groupName, String contentID)
                        {
                            if (owner.shutDownAtEnd)
                            {
                                Navigator.getInstance ().exit ();
                                return;
                            }

                            goHome ();
                            playDownload ();
                        }

                        public final void accept (Object action)
                        {
                            if (owner.shutDownAtEnd)
                            {
                                Navigator.getInstance ().exit ();
                                return;
                            }

                            goHome ();
                            if (action == Command2.BACK_TO_WHEEL_HOME)
                                ; // User did not want to play
                            else
                                playDownload ();
                        }

                        private void goHome ()
                        {
                            Navigator.getInstance ().showHome ();
                        }

                        private void playDownload ()
                        {
                            // Play/download the wave
                            String[] wheelData = new String[1];
                            wheelData[0] = owner.downloadUrl;
                            Navigator.getInstance ().openWheel (wheelData);
                        }
                    }, list[1], list[3], list[4], null, 
                       -1, -1);
            }
            else if (list[0].toLowerCase ().equals ("showmessage"))
            {
                // Get data
                String title = list[1];
                // Break tags in the message line are turned into newlines before it is shown.
                String message = StreamUtil.convertBrToNewlines (list[2]);
                downloadUrl = list[3];

                // Init back button
                String backText = list[4];
                // Both label lines are trimmed; if the home line is empty after trimming, no home
                // command is made.
                backText = backText.trim ();

                // Init home button
                String homeText = list[5];
                homeText = homeText.trim ();

                // Init dynamic labels
                AppBase base = AppBase.getInstance ();
                Hashtable dictionary = base.config.dictionary.table;
                // The texts are stored in the config dictionary under the same keys the two
                // Command2 objects are built with, so each call overwrites the labels of an
                // earlier message.
                dictionary.put ("jmp.dynamic.back", backText);
                dictionary.put ("jmp.dynamic.home", homeText);
                dynamicBackCommand = new Command2 ("jmp.dynamic.back");
                // With an empty home label, dynamicHomeCommand keeps its old value (null unless an
                // earlier message set it), so the dialog then has only the back command.
                if (homeText.length () != 0)
                    dynamicHomeCommand = new Command2 ("jmp.dynamic.home");

                // Display result
                UiManager.getInstance ().showDialog (title, message, dynamicBackCommand, 
                    dynamicHomeCommand, this);
            } else
            {
                //!!!TODO: Localize
                showDownloadError (-2, "Unknown JMP command " + list[0]);
            }
        } catch (final IOException ex)
        {
            // Read failures are reported as -3 and every other exception as -2; both close the
            // loader through showDownloadError.
            showDownloadError (-3, ex.toString ());
            return;
        } catch (final Exception ex)
        {
            showDownloadError (-2, ex.toString ());
            return;
        }
    }

    private void showDialog (String title, String message, Object command)
    {
        // All dialogs shown through here have only one command, and this handler receives the
        // result through accept().
        UiManager.getInstance ().showDialog (title, message, command, null, this);
    }

    // Message was dismissed
    public final void accept (Object action)
    {
        // This is checked first, so with shutDownAtEnd set every dialog dismissal exits, even for
        // error dialogs.
        if (shutDownAtEnd == true)
        {
            Navigator.getInstance ().exit ();
            return;
        }

        // If back then proceed with data
        if (action == dynamicBackCommand)
        {
            // The back command of a showmessage dialog hands downloadUrl to the wheel as a
            // one-element array.
            String[] wheelData = new String[1];
            wheelData[0] = downloadUrl;
            Navigator.getInstance ().openWheel (wheelData);
            return;
        }

        // Otherwise go home
        Navigator.getInstance ().showHome ();
    }

    private boolean checkSpace (long neededBuffer, String key)
    {
        // Need some buffer space to record
        AppBase base = AppBase.getInstance ();
        Storage device = base.getDevice ();
        // The space check passes when a music directory with at least neededBuffer free is found;
        // the returned path is not used.
        String cachePath = device.findMusicDirectory (neededBuffer);
        if (cachePath == null)
        {
            // The dialog text comes from the key the caller passed. The caller then returns, and
            // the loader is not closed here.
            showDialog (AppBase.getString ("nem.title"), 
                AppBase.getString (key), backCommand);
            return false;
        }

        return true;
    }
}
