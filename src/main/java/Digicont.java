/**
 * Shows a splash canvas and polls every 200 ms, for up to two seconds, until it reports being
 * painted. It then starts a launcher sized by the splash background width and returns it; splash
 * failures are ignored.
 */
public class Digicont extends MidletHost {
    public final Navigator createScreen() {
        // show the splash screen and wait for it to be painted.
        SplashCanvas splash = new SplashCanvas();
        try {
            splash.start(this);
            final long deadline = System.currentTimeMillis() + 2000;
            while (!splash.painted && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                    // ignore
                }
            }
        } catch (Exception ex) {
            // ignore
        }

        final int gap = splash.bgWidth;
        MidletLauncher launcher = new MidletLauncher(this, gap);
        launcher.startup();
        return launcher;
    }
}
