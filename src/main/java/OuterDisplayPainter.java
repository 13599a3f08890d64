/*
 * Paints the outer display when the outerDisplay flag is set and the current screen is narrow.
 * Player screens draw their now-playing view, and any other screen gets a cached default
 * background image. All other cases go to the parent's transition painting.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OuterDisplayPainter extends PanelScreen {
	public Image defaultBackground;
	public boolean infoLogged = false;
	
    /**
     * Narrow means a Canvas under 176 pixels wide; a current screen of any other kind is never
     * narrow.
     */
    public final boolean isNarrowScreen() {
    	if (this.currentScreen instanceof Canvas) {
    		final Canvas c = (Canvas) this.currentScreen;
    		return c.getWidth() < 176;
    	}
    	return false;
    }
    
    public final boolean paintTransition(final Object painter, final Object g) {
        if (this.isNarrowScreen() && this.outerDisplay) {
        	final Canvas outerDisplay = (Canvas)painter;
        	final Graphics g2 = (Graphics)g;
    		
    		// Display capabilities are logged once per instance, on the first outer-display paint.
    		if (!this.infoLogged) {
    			AppBase.logInfo("outer display size: " + outerDisplay.getWidth() + "x" + outerDisplay.getHeight());
    			AppBase.logInfo("alpha levels: " + Display.getDisplay(this.midlet).numAlphaLevels());
    			AppBase.logInfo("num Colors: " + Display.getDisplay(this.midlet).numColors());
    			AppBase.logInfo("isColor: " + Display.getDisplay(this.midlet).isColor());
    			this.infoLogged = true;
    		}
    		
    		if (outerDisplay instanceof PlayerScreen) {
    			((PlayerScreen)outerDisplay).paintNowPlaying(g2);
    		} else {
    			// The background is loaded from the "od.defaultBG" page item on first use and then
    			// kept in the field.
    			if (this.defaultBackground == null) {
    				final ImageSpec tspec = (ImageSpec)PageFactory.getInstance().getItem("od.defaultBG");
            		this.defaultBackground = ImageCache.getImage(tspec.path);
    			}
        		g2.drawImage(defaultBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
    		}
            // True marks the paint as handled here; otherwise the parent's result is returned.
            return true;
        }
        return super.paintTransition(painter, g);
    }
    
    public final Surface createDialog(final Callback cb, final String msg, final String header, final String fgnd, final boolean autoHide) {
        return super.createDialog(cb, msg, header, fgnd, autoHide);
    }
}
