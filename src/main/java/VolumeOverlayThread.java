/*
 * Loops until stopThread is called: it refreshes the screen's state, builds a volume label while
 * the screen's hide time has not passed, repaints, and sleeps for the screen's interval, then
 * repaints once more after the loop.
 */
import javax.microedition.lcdui.Canvas;

public final class VolumeOverlayThread
implements Runnable
{
  /**
   * Volatile so that a stopThread call from another thread is seen by the running loop.
   */
  private volatile boolean stopped;
  private final PlayerScreen2 owner;

  VolumeOverlayThread(PlayerScreen2 paramPlayerScreen2)
  {
    this.owner = paramPlayerScreen2;
    this.stopped = false;
  }

  public final void stopThread()
  {
    this.stopped = true;
  }

  public final void run()
  {
    try
    {
      while (!this.stopped)
      {
        this.owner.refreshState();
        String str = null;
        // After the hide time has passed, str stays null and null is handed to setVolumeText.
        if (
          System.currentTimeMillis() <= 
          PlayerScreen2.getVolumeHideTime(this.owner))
        {
          int i = MediaPlayback2.getVolume();
          str = Application.translate("player.volume.prefix") + 
            " " + i + "%";
        }
        this.owner.setVolumeText(str);
        ((Canvas)this.owner).repaint();
        if (!this.stopped)
          ((Canvas)this.owner).serviceRepaints();
        // These stop checks skip the wait once stopThread has run, so the loop ends sooner.
        if (!this.stopped)
          try
          {
            Thread.sleep(PlayerScreen2.getVolumeInterval(this.owner));
          }
          catch (Exception localException)
          {
          }
      }
    }
    catch (Exception localException1) {
    }
    ((Canvas)this.owner).repaint();
    ((Canvas)this.owner).serviceRepaints();
  }
}
