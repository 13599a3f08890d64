/*
 * Connects the player to a vendor secondary display. The display and a single player canvas are
 * static, so each construction replaces them for every instance, and the canvas is made current
 * when a display exists. Every drawing method forwards to that canvas, so a constructor must have
 * run first. isActive is true only while a display exists and reports its flip closed.
 */
import com.motorola.extensions.TSBControl;
import com.motorola.secondarydisplay.SecondaryDisplay;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SecondaryDisplayAdapter extends PlatformBridge {
    private static SecondaryDisplay secondaryDisplay;
    private static SecondaryPlayerCanvas primaryPane;
    
    public SecondaryDisplayAdapter(final MIDlet midlet) {
        secondaryDisplay = SecondaryDisplay.getDisplay(midlet);
        try {
            // Any Throwable from enabling TSB is printed and setup continues, so missing support
            // does not stop construction.
            enableTsb();
        }
        catch (Throwable t) {
            System.out.println("TSB failed: " + t);
        }
        // The canvas is created even without a secondary display; isSupported then returns false.
        primaryPane = new SecondaryPlayerCanvas(midlet);
        if (secondaryDisplay != null) {
            secondaryDisplay.setCurrent(primaryPane);
        }
    }
    
    public final boolean isSupported() {
        return secondaryDisplay != null;
    }
    
    public final boolean isActive() {
        return secondaryDisplay != null && secondaryDisplay.isFlipClosed();
    }
    
    private static void enableTsb() {
        TSBControl.enable();
    }
    
    public final void setFullScreenMode(final boolean fullScreenMode) {
        primaryPane.showPlayer(fullScreenMode);
    }
    
    public final void drawItem(final Track track, final Artwork artwork, final boolean active, final Image image) {
        primaryPane.setTrack(track, artwork, active, image);
    }
    
    public final void refresh() {
        primaryPane.clearPlayer();
    }
    
    public final void showMessage(final String message) {
        primaryPane.setStatusText(message);
    }
    
    public final void drawImage(final Image image, final int anchor) {
        primaryPane.setArtwork(image, anchor);
    }
    
    public final boolean hasImage(final Image image) {
        return primaryPane.updateArtwork(image);
    }
    
    public final void flush() {
        primaryPane.resetPosition();
    }
    
    public final void setColor(final int color) {
        primaryPane.setSecondaryProgress(color);
    }
    
    public final void setCursor(final int x, final int y) {
        primaryPane.setProgress(x, y);
    }
    
    public final void repaint() {
        primaryPane.stopPlayback();
    }
}
