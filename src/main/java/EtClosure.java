/*
 * Runs as a background loop that keeps a PlayerScreen's controls and status line current until
 * cancel is called. Each pass updates the controls and shows a volume status while the screen's
 * repaint time has not passed. It then repaints and sleeps for the screen's fast delay. One last
 * repaint runs after the loop ends.
 */
import javax.microedition.lcdui.Canvas;

public final class EtClosure implements Runnable
{
  
  /**
   * Volatile so that a cancel from another thread is seen at the loop's next check.
   */
  private volatile boolean stopped;
  private final PlayerScreen screen;
  
  public EtClosure(PlayerScreen screen)
  {
	this.screen = screen;
    this.stopped = false;
  }
  
  public final void cancel()
  {
    this.stopped = true;
  }
  
  public final void run()
  {
    try
    {
      while (!this.stopped)
      {
        this.screen.updateControls();
        // show the volume overlay until its deadline has passed
        if (System.currentTimeMillis() <= PlayerScreen.getRepaintTime(screen))
        {
          int volume = MediaPlayback.getDefaultVolume();
          this.screen.setStatusText(new StringBuffer().append(AppBase.getString("player.volume.prefix")).append(" ").append(volume).append("%").toString());
        }
        else
        {
          this.screen.setStatusText((String)null);
        }
        this.screen.refresh(false);
        // Checked again so that a cancel during refresh skips the repaint wait and the sleep.
        if (!this.stopped) {
          ((Canvas)this.screen).serviceRepaints();
        }
        if (!this.stopped) {
          try
          {
            Thread.sleep(PlayerScreen.getFastDelay(screen));
          }
          catch (Exception ignore) {}
        }
      }
    }
    catch (Exception ignore) {}
    this.screen.refresh(false);
    ((Canvas)this.screen).serviceRepaints();
  }
}
