/*
 * Adds video to the player screen by taking the player's video control for each song and placing
 * it between the title label and the time bar. The control and its flags are static, so every
 * instance shares them. showSong, resetState, onShown and sizeChanged keep the control's
 * visibility in step. A command toggles full screen, during which painting is skipped and the next
 * key press only leaves full screen, with its release swallowed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VideoControl;

public final class VideoScreen  extends PlayerScreen2 {
  /**
   * Static, so shared across all VideoScreen instances.
   */
  private static boolean fullScreen = false;
  private static VideoControl videoControl = null;

  private static boolean videoVisible = false;
  public static final NamedCommand
    fullScreenOnCommand = new NamedCommand("player.cmd.fsOn");

  public static final NamedCommand
    fullScreenOffCommand = new NamedCommand("player.cmd.fsOff");

  public VideoScreen(boolean scrollable) {
    super(scrollable);
  }

  public final void showSong(Track song, String subNote,
      CachedImage icon, Handler parent) {
    final MediaPlayback2 player = MediaPlayback2.getInstance();
    boolean videoChanged = false;

    if (player != null) {
      VideoControl vc = null;
      String path = song.handler;
      // On LdU devices only handlers starting with "video" get a video control, while on other
      // devices every song asks the player for one.
      if (!PlatformInfo.isLdUDevice() ||
          (path != null && path.startsWith("video"))) {
        vc = (VideoControl) player.getVideoControl();
      }
      // A different control resets full screen and visibility. videoChanged is true only for a
      // non-null new control, so initDisplayMode runs once per control.
      if (vc != videoControl) {
        videoControl = vc;
        videoChanged = (videoControl != null);
        fullScreen = videoVisible = false;
      }
    } else {
      videoControl = null;
      fullScreen = videoVisible = false;
    }

    if (videoControl != null && videoChanged) {
      try {
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
      } catch (Exception p) {
        Application.logError(35233252, p);
      }
    }

    super.showSong(song, subNote, icon, parent);
  }

  public final void updateLayout() {
    // The info panel is deactivated while a video uses the area.
    infoPanel.active = videoControl == null;
    super.updateLayout();

    if (videoControl != null) {
      final int videoWidth = videoControl.getSourceWidth();
      final int videoHeight = videoControl.getSourceHeight();

      Dimensions minSize = background.dimensions;
      int w, h;

      w = minSize.width;
      // The available height is the gap from the bottom of the title label to the top of the time
      // bar.
      h = showTitleFirst();

      int dispX, dispY, dispW, dispH;

      boolean fullscreenThumbs = Application.getInstance().config.getBoolean("scaleVideos",
				  false);
      // Take an area of 200x150. A 176x144 video fits and keeps its size; without scaleVideos a
      // 320x180 video is cropped to 200x150. With scaleVideos, 32000/200=160 beats 18000/150=120,
      // so width binds and the height becomes 180*200/320=112. A side exactly equal to the area
      // fails the strict < test and falls through.
      if (videoWidth < w && videoHeight < h) {
	// video fits: keep its native size
	dispW = videoWidth;
	dispH = videoHeight;
      } else if (!fullscreenThumbs) {
        dispW = Math.min(videoWidth, w);
        dispH = Math.min(videoHeight, h);
      } else {
        if (videoWidth * 100 / w > videoHeight * 100 / h) {
          // bind width
          dispW = w;
	  dispH = videoHeight * dispW / videoWidth;
        } else {
          // bind height
          dispH = h;
	  dispW = videoWidth * dispH / videoHeight;
  	}
      }
      try {
        videoControl.setDisplaySize(dispW, dispH);
      } catch (Exception e) {
	// If sizing fails, the whole area is used for centring.
	dispW = w; dispH = h;
        Application.logError(3452562, e);
      }

      dispX = (w - dispW) / 2;
      dispY = (h - dispH) / 2;
      // Shifted down so the video starts below the title label.
      dispY += getPauseImage();

      videoControl.setDisplayLocation(dispX, dispY);
      // Under low memory the video stays hidden.
      videoVisible = !Platform2.isLowMemory();
      videoControl.setVisible(videoVisible);
    }
  }

  public final void paint(Graphics g) {
    // In full screen the video covers the display, so nothing else is painted.
    if (fullScreen && videoControl != null && !Platform2.isLowMemory())
      return;
    super.paint(g);
  }

  public final void paintBackground(Graphics g) {
    if (videoControl == null || !videoVisible || !Application.getInstance().config.getBoolean(
			      "clipVideos", false)) {
      super.paintBackground(g);
      return;
    }

    // With clipVideos on, the background is painted in four strips above, below, left of and right
    // of the video. This leaves the video rectangle unpainted, and the caller's clip is restored
    // afterwards.
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();

    int vx = videoControl.getDisplayX();
    int vy = videoControl.getDisplayY();
    int vw = videoControl.getDisplayWidth();
    int vh = videoControl.getDisplayHeight();

    final Dimensions minSize = background.dimensions;
    g.setClip(0, 0, minSize.width, vy);
    super.paintBackground(g);
    g.setClip(0, vy + vh, minSize.width, minSize.height - vy - vh);
    super.paintBackground(g);
    g.setClip(0, vy, vx, vh);
    super.paintBackground(g);
    g.setClip(vx + vw, vy, minSize.width - vx - vw, vh);
    super.paintBackground(g);
    g.setClip(cx, cy, cw, ch);
  }

  private int getPauseImage() {
    return titleLabel.bounds.top + titleLabel.bounds.height;
  }

  private int showTitleFirst() {
    return mediaTimeBar.bounds.top - getPauseImage();
  }

  public final void resetState() {
    super.resetState();
    videoControl = null;
  }

  public final void handle(UiCommand command) {
    if (command != fullScreenOnCommand && command != fullScreenOffCommand) {
      super.handle(command);
      return;
    }

    Platform2.getInstance().setDisplay((Object) this);

    try {
      final boolean turnOn = command == fullScreenOnCommand;
      videoControl.setDisplayFullScreen(turnOn);

      // fullScreen changes only when the control accepts the switch, and a throw leaves it as it
      // was.
      fullScreen = turnOn;
    } catch (Exception p) {
      Application.logError(5354233, p);
    }
  }

  public final void addOptions(Vector receiver) {
    // Offers only the toggle that applies in the current mode.
    if (videoControl != null)
      receiver.addElement(fullScreen ? fullScreenOffCommand : fullScreenOnCommand);

    super.addOptions(receiver);
  }

  private boolean ignoreKeyRelease = false;

  public final void keyPressed(int keyCode) {
    // In full screen any key only leaves full screen, and the flag makes keyReleased drop the
    // matching release.
    if (fullScreen && videoControl != null && !Platform2.isLowMemory()) {
      try {
	videoControl.setDisplayFullScreen(false);
      } catch (Exception pp) {
	Application.logError(562621364, pp);
      }
      fullScreen = false;
      ignoreKeyRelease = true;
    } else {
      super.keyPressed(keyCode);
    }
  }

  public final void keyReleased(int keyCode) {
    if (ignoreKeyRelease) {
      // drop the release event to the floor
      ignoreKeyRelease = false;
    } else {
      super.keyReleased(keyCode);
    }
  }

  public final void onShown() {
    super.onShown();

    if (videoControl != null && !Platform2.isLowMemory()) {
      // The video shows only while currentSong is null.
      videoVisible = currentSong == null;
      videoControl.setVisible(videoVisible);
    }
  }

  public final void sizeChanged(int vw, int vh) {
    if (videoControl != null) {
      // A size change shows the video again unless memory is low.
      videoVisible = !Platform2.isLowMemory();
      videoControl.setVisible(videoVisible);
    }
    super.sizeChanged(vw, vh);
  }
} // VideoScreen
