/*
 * Abstract display bridge whose subclasses supply the platform drawing calls; getInstance returns
 * the most recently constructed subclass instance, and null before any exists.
 */
import javax.microedition.lcdui.Image;

public abstract class PlatformBridge {


   private static PlatformBridge defaultBridgeInstance;
   
   
   
   /**
    * Each construction replaces the shared instance, so a second bridge displaces the first for
    * every later caller.
    */
   public PlatformBridge() {
      PlatformBridge.defaultBridgeInstance = this;
   }
   
   
   
   public static PlatformBridge getInstance() {
      return PlatformBridge.defaultBridgeInstance;
   }
   
   
   
   public abstract boolean isSupported();
   
   
   
   public abstract boolean isActive();
   
   
   
   public abstract void setFullScreenMode( boolean enableFullScreen );
   
   
   
   public abstract void drawItem( Track item, Artwork label, boolean isSelected, Image drawable );
   
   
   
   public abstract void refresh();
   
   
   
   public abstract void showMessage( String message );
   
   
   
   public abstract void drawImage( Image drawable, int evaluators );
   
   
   
   public abstract boolean hasImage( Image drawable );
   
   
   
   public abstract void flush();
   
   
   
   public abstract void setColor( int value );
   
   
   
   public abstract void setCursor( int value1, int value2 );
   
   
   
   public abstract void repaint();
   
   
   
}
