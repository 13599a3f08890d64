/*
 * Turns remote control key codes into playback commands for the current page of a Navigator.
 */
import com.motorola.extensions.RemoteControl;

public final class RemoteControlHandler extends RemoteControl {
  private Navigator listener = null;

// PUBLIC SECTION ............................................................

  public final void setListener(Navigator listenerPage) {
    this.listener = listenerPage; this.gainControl();
  }

// REST OF THE CLASS .........................................................

  public final void handleEvent(int keyCode) {
    // Events are ignored unless the current page is a PlaylistController, nothing is animating and
    // one of the three player screens is showing; setListener must have run first, since listener
    // is dereferenced here.
    if (listener.current instanceof PlaylistController && ! UiManager.getInstance().isAnimating()) {
        PlaylistController pc = (PlaylistController)listener.current; Command2 command = null;
        if (! (UiManager.getInstance().currentScreen instanceof ItemScreen || UiManager.getInstance().currentScreen instanceof PlayerScreen ||
               UiManager.getInstance().currentScreen instanceof PlaylistScreen)) return; // only in our screens
        switch (keyCode) {
          // Pauses when the playback state is 2, otherwise plays; codes without a case do nothing.
          case 2: {
            // toggle between play and pause
            MediaPlayback media = MediaPlayback.getInstance(); if (media != null && media.getState() == 2) command = Command2.PAUSE;
            else command = Command2.PLAY;
          } break;
          case 4: command = Command2.PAUSE; break;
          case 8: command = Command2.NEXT_SONG; break;
          case 10: command = Command2.PREVIOUS_SONG; break;
        }
        if (command != null) pc.accept(command);
    }
  }

// STATIC SECTION ............................................................

// INNER CLASSES .............................................................
}
