/*
 * Turns remote-control key codes into playlist commands. It acts only when the navigator's current
 * state is a PlaylistPlayer and one of three player or playlist screens is showing. setNavigator
 * has to run before events arrive, because handleEvent reads the navigator's state.
 */
import com.motorola.extensions.RemoteControl;
import javax.microedition.lcdui.Displayable;

public final class RemoteKeyHandler extends RemoteControl
{
	private AppManager navigator = null;

	public final void setNavigator(AppManager navigator) { this.navigator = navigator;
		this.gainControl();
	}

	public final void handleEvent(int keyCode) {
		State st = navigator.currentState;
		if (!(st instanceof PlaylistPlayer)) return;
		PlaylistPlayer pl = (PlaylistPlayer) st;

		Displayable d = Platform2.getInstance().getDisplay();
		if (!(d instanceof PlayerOptionsScreen
		      || d instanceof PlayerScreen2
		      || d instanceof PlaylistCanvas)) return;

		UiCommand cmd = null;
		switch(keyCode) {
			case 8:
			cmd = UiCommand.previousSongCmd;
			break;
			case 10:
			cmd = UiCommand.nextSongCmd;
			break;
			case 2:
			// Key 2 pauses while playing and plays otherwise. Any other code leaves cmd null, so
			// nothing is sent.
			cmd = (MediaPlayback2.getInstance().getState()==MediaPlayback2.STATE_PLAYING) ? UiCommand.pauseCmd : UiCommand.playCmd;
			break;
		}
		if (cmd != null)
			pl.handle(cmd);
	}
}
