/*
 * Stand-in for the MMAPI (JSR-135) interface FramePositioningControl, which the host
 * (MicroEmulator 2.0.4) lacks. Only the members the program calls. The media engine stand-in's
 * VideoPlayer gives one (see VideoPlayer.java); where it can't tell a frame, the video player seeks by
 * media time.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface FramePositioningControl extends Control {

    /** Seeks to the given frame; answers the frame reached. */
    int seek(int frameNumber);

    /** The frame shown at the given media time (microseconds), or -1 when it can't be told. */
    int mapTimeToFrame(long mediaTime);
}
