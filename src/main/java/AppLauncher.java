/*
 * Starts the application by copying the paid-tracks property into LibraryList and building the
 * main screen through the command dispatcher. initialize applies playlist page colours from the
 * skin resource and the ID3v2 parsing setting to Track. The first isBusy call tries once to start
 * an SMS receiver on the configured port.
 */
import javax.microedition.midlet.MIDlet;

public final class AppLauncher extends AppMidlet {
  private static boolean started = false;

  public AppLauncher(GameMidlet midlet, boolean debug) {
    super(midlet, debug);

    LibraryList.searchQuery = ((MIDlet) midlet).getAppProperty("Midlet-paidTracks");
    LibraryList.hasTracks = true;
  }

  public final void createMainScreen() {
    final String fifoProps = AppInfo.getFifoProperty(midlet);
    CommandDispatcher2.dispatch(3, Application.getInstance().config.strings.values,
                 fifoProps);
  }

  public final boolean isBusy() {
    // The static flag lets the receiver start at most once per process, and every later call
    // reports false.
    if (started) {
      return false;
    }
    boolean receiverAlive = false;
    started = true;

    // A failed start is logged and leaves the result false.
    if (sa.a()) try {
      receiverAlive = new sa().a(
          ((MIDlet) midlet).getAppProperty("SMS-Port"));
      ln.inlineText = true;
    } catch (Exception e) {
      System.err.println("Error on SMSReceiver start: " + e);
      Application.logError(326378, e);
    }

    return receiverAlive;
  }

  public final void initialize() {
    super.initialize();

    final ProductDescriptor descriptor =
	(ProductDescriptor) SkinRegistry.getInstance().getResource(
	                                         "page.playlist");
    Widget.highlightColor = descriptor.width;
    Widget.plainColor = descriptor.size;

    Track.setParseOnLoad(Application.getInstance().config.getBoolean("parseID3v2", false));
  }
} // AppLauncher
