import com.motorola.extensions.RemoteControl;

public final class RemoteControlHandler extends RemoteControl {
  private Navigator listener = null;

// PUBLIC SECTION ............................................................

  public final void setListener(Navigator listenerPage) {
    this.listener = listenerPage; this.gainControl();
  }

// REST OF THE CLASS .........................................................

  public final void handleEvent(int keyCode) {
    if (listener.currentPage instanceof PlaylistController && ! UiManager.isBusy()) {
        PlaylistController pc = (PlaylistController)listener.currentPage; Command2 command = null;
        if (! (UiManager.getDisplay().current instanceof ItemScreen || UiManager.getDisplay().current instanceof PlayerScreen ||
               UiManager.getDisplay().current instanceof PlaylistScreen)) return; // only in our screens
        switch (keyCode) {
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
