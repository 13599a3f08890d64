import com.motorola.extensions.TSBControl;
import com.motorola.secondarydisplay.SecondaryDisplay;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SecondaryDisplayAdapter extends PlatformBridge {
    private static SecondaryDisplay secondaryDisplay;
    private static PrimaryPane primaryPane;
    
    public SecondaryDisplayAdapter(final MIDlet midlet) {
        secondaryDisplay = SecondaryDisplay.getDisplay(midlet);
        try {
            enableTsb();
        }
        catch (Throwable t) {
            System.out.println("TSB failed: " + t);
        }
        secondaryDisplay.setCurrent(primaryPane = new PrimaryPane(midlet));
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
        primaryPane.setFullScreenMode(fullScreenMode);
    }
    
    public final void drawItem(final Track track, final Artwork artwork, final boolean active, final Image image) {
        primaryPane.drawItem(track, artwork, active, image);
    }
    
    public final void refresh() {
        primaryPane.refresh();
    }
    
    public final void showMessage(final String message) {
        primaryPane.showMessage(message);
    }
    
    public final void drawImage(final Image image, final int anchor) {
        primaryPane.drawImage(image, anchor);
    }
    
    public final boolean hasImage(final Image image) {
        return primaryPane.hasImage(image);
    }
    
    public final void flush() {
        primaryPane.flush();
    }
    
    public final void setColor(final int color) {
        primaryPane.setColor(color);
    }
    
    public final void setCursor(final int x, final int y) {
        primaryPane.setCursor(x, y);
    }
    
    public final void repaint() {
        primaryPane.repaint();
    }
}
