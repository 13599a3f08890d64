/*
 * Stand-in for the MMAPI (JSR-135) interface VideoControl, which the host (MicroEmulator 2.0.4)
 * lacks. Only the members the program calls. The media engine stand-in's VideoPlayer gives one
 * (see VideoPlayer.java); its presence also makes the program choose its video player screen.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** Mode 1 (USE_DIRECT_VIDEO): the video is drawn straight onto the given Canvas. */
    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    int getDisplayX();

    int getDisplayY();

    void setVisible(boolean visible);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    int getSourceWidth();

    int getSourceHeight();

    int getDisplayWidth();

    int getDisplayHeight();
}
