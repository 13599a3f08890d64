/*
 * Player screen that shows video on the canvas. The video control and the full-screen flags are
 * static and shared by every instance. setTrack swaps the control when the track changes, and
 * layoutInfo sizes and centres the video between the title bar and the media time label. The other
 * overrides toggle full screen, keep painting off the video and seek by frame where possible.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.VideoControl;

public final class VideoPlayerCanvas extends PlayerScreen {
    /**
     * Shared video control; null when the current track has no video or the views were reset.
     */
    private static VideoControl videoControl;
    private FramePositioningControl framePositioner;
    /**
     * True only after setDisplayFullScreen(true) has succeeded.
     */
    private static boolean fullScreenOn;
    /**
     * Mirrors the visibility last passed to setVisible; refresh clips around the video only while
     * it is true.
     */
    private static boolean fullScreenRequested;
    /**
     * Set when a key press left full screen, so the matching release is swallowed.
     */
    private boolean keyConsumed;
    public static final Command2 fullScreenOnCommand;
    public static final Command2 fullScreenOffCommand;
    
    static {
        VideoPlayerCanvas.fullScreenOn = false;
        VideoPlayerCanvas.fullScreenRequested = false;
        fullScreenOnCommand = new Command2("player.cmd.fsOn");
        fullScreenOffCommand = new Command2("player.cmd.fsOff");
    }
    
    public VideoPlayerCanvas(final boolean flag) {
        super(flag);
        this.keyConsumed = false;
    }
    
    public final void setTrack(final Track track, final String url, final Artwork artwork, final ResultHandler resultHandler, final boolean flag) {
        final MediaPlayback playback = MediaPlayback.getInstance();
        boolean controlChanged = false;
        if (playback != null) {
            VideoControl videoControl = null;
            // Only video tracks fetch a control; other tracks leave it null, which clears the
            // shared one.
            if (track.isVideo()) {
                videoControl = (VideoControl)playback.getVideoControl();
            }
            // A different control resets both full-screen flags; controlChanged is true only when
            // the new control is non-null.
            if (videoControl != VideoPlayerCanvas.videoControl) {
                controlChanged = ((VideoPlayerCanvas.videoControl = videoControl) != null);
                VideoPlayerCanvas.fullScreenOn = false;
                VideoPlayerCanvas.fullScreenRequested = false;
            }
        }
        else {
            VideoPlayerCanvas.videoControl = null;
            VideoPlayerCanvas.fullScreenOn = false;
            VideoPlayerCanvas.fullScreenRequested = false;
        }
        // Cleared so seekTo fetches the frame positioning control for the new track.
        this.framePositioner = null;
        final boolean hasVideo = VideoPlayerCanvas.videoControl != null;
        if (hasVideo && controlChanged) {
            try {
                // Mode 1 is VideoControl.USE_DIRECT_VIDEO, which renders into this canvas.
                VideoPlayerCanvas.videoControl.initDisplayMode(1, this);
            }
            catch (Exception ex) {
                AppBase.logError(6000, ex);
            }
        }
        super.setTrack(track, url, artwork, resultHandler, flag);
    }
    
    /**
     * Track info is expandable only when there is no video control.
     */
    public final void layoutInfo() {
        ((ListItem)super.trackInfo).expandable = (VideoPlayerCanvas.videoControl == null);
        super.layoutInfo();
        if (VideoPlayerCanvas.videoControl != null) {
            if (!VideoPlayerCanvas.fullScreenOn) {
                final int sourceWidth = VideoPlayerCanvas.videoControl.getSourceWidth();
                final int sourceHeight = VideoPlayerCanvas.videoControl.getSourceHeight();
                final int width = super.background.size.width;
                final int videoHeight = this.getVideoHeight();
                int targetWidth = width;
                int targetHeight = videoHeight;
                final boolean scaleVideos = AppBase.getInstance().config.getBoolean("scaleVideos", false);
                // A source smaller than the area in both dimensions keeps its size. Without
                // scaleVideos each side is clipped to the area; with it, the larger ratio decides.
                // E.g. area 176x120 and source 320x240 give ratios 181 and 200, so height becomes
                // 120 and width 320*120/240 = 160.
                if (sourceWidth < width && sourceHeight < videoHeight) {
                    targetWidth = sourceWidth;
                    targetHeight = sourceHeight;
                }
                else if (!scaleVideos) {
                    targetWidth = Math.min(sourceWidth, width);
                    targetHeight = Math.min(sourceHeight, videoHeight);
                }
                else if (sourceWidth * 100 / width > sourceHeight * 100 / videoHeight) {
                    targetHeight = sourceHeight * (targetWidth = width) / sourceWidth;
                }
                else {
                    targetWidth = sourceWidth * (targetHeight = videoHeight) / sourceHeight;
                }
                try {
                    VideoPlayerCanvas.videoControl.setDisplaySize(targetWidth, targetHeight);
                }
                catch (Exception ex) {
                    // If the control rejects the size, centring uses the full area.
                    targetWidth = width;
                    targetHeight = videoHeight;
                    AppBase.logError(6001, ex);
                }
                // Centred in the video area, e.g. (176-160)/2 = 8 pixels from the left.
                VideoPlayerCanvas.videoControl.setDisplayLocation((width - targetWidth) / 2, this.getTopOffset() + (videoHeight - targetHeight) / 2);
            }
            // The video is shown only on screens that are not narrow.
            VideoPlayerCanvas.fullScreenRequested = !UiManager.getInstance().isNarrowScreen();
            VideoPlayerCanvas.videoControl.setVisible(VideoPlayerCanvas.fullScreenRequested);
        }
    }
    
    public final void refresh(final boolean fullRepaint) {
        // With clipVideos on and the video visible, a partial refresh repaints the strips above,
        // below, left and right of the video rectangle, servicing each at once, so the video area
        // itself is not redrawn.
        if (!fullRepaint && VideoPlayerCanvas.videoControl != null && VideoPlayerCanvas.fullScreenRequested && AppBase.getInstance().config.getBoolean("clipVideos", false)) {
            final int displayX = VideoPlayerCanvas.videoControl.getDisplayX();
            final int displayY = VideoPlayerCanvas.videoControl.getDisplayY();
            final int displayWidth = VideoPlayerCanvas.videoControl.getDisplayWidth();
            final int displayHeight = VideoPlayerCanvas.videoControl.getDisplayHeight();
            final Size size = super.background.size;
            this.repaint(0, 0, size.width, displayY);
            this.serviceRepaints();
            final int bottom = displayY + displayHeight;
            this.repaint(0, bottom, size.width, size.height - bottom);
            this.serviceRepaints();
            this.repaint(0, displayY, displayX, displayHeight);
            this.serviceRepaints();
            final int right = displayX + displayWidth;
            this.repaint(right, displayY, size.width - right, displayHeight);
            this.serviceRepaints();
            return;
        }
        this.repaint();
    }
    
    public final void paint(final Graphics graphics) {
        // In full screen on a wide screen the canvas draws nothing and leaves the display to the
        // video.
        if (VideoPlayerCanvas.fullScreenOn && VideoPlayerCanvas.videoControl != null && !UiManager.getInstance().isNarrowScreen()) {
            return;
        }
        super.paint(graphics);
    }
    
    /**
     * Bottom edge of the title bar, where the video area starts.
     */
    private int getTopOffset() {
        final Bounds bounds;
        return (bounds = super.titleBar.bounds).y + bounds.height;
    }
    
    /**
     * Height from the title bar's bottom down to the top of the media time label.
     */
    private int getVideoHeight() {
        return super.mediaTimeLabel.bounds.y - this.getTopOffset();
    }
    
    public final void resetViews() {
        super.resetViews();
        // Clearing the static control affects every instance.
        VideoPlayerCanvas.videoControl = null;
    }
    
    public final void accept(final Object command) {
        if (command != VideoPlayerCanvas.fullScreenOnCommand && command != VideoPlayerCanvas.fullScreenOffCommand) {
            super.accept(command);
            return;
        }
        // The canvas is made current before full screen is switched.
        UiManager.getInstance().setCurrent2(this);
        setFullScreen(command == VideoPlayerCanvas.fullScreenOnCommand);
    }
    
    public final boolean toggleFullScreen() {
        if (VideoPlayerCanvas.videoControl == null) {
            return false;
        }
        setFullScreen(!VideoPlayerCanvas.fullScreenOn);
        return true;
    }
    
    public final void addCommands(final Vector vector) {
        if (VideoPlayerCanvas.videoControl != null) {
            // Offers only the command that reverses the current full-screen state.
            vector.addElement(VideoPlayerCanvas.fullScreenOn ? VideoPlayerCanvas.fullScreenOffCommand : VideoPlayerCanvas.fullScreenOnCommand);
        }
        super.addCommands(vector);
    }
    
    private static boolean isKeyBlocked() {
        return false;
    }
    
    public final void keyPressed(final int keyCode) {
        // In full screen on a wide screen, any key leaves full screen instead of being handled.
        if (VideoPlayerCanvas.fullScreenOn && VideoPlayerCanvas.videoControl != null && !UiManager.getInstance().isNarrowScreen() && !isKeyBlocked()) {
            setFullScreen(false);
            this.keyConsumed = true;
            return;
        }
        super.keyPressed(keyCode);
    }
    
    public final void keyReleased(final int keyCode) {
        if (this.keyConsumed) {
            this.keyConsumed = false;
            return;
        }
        super.keyReleased(keyCode);
    }
    
    /**
     * fullScreenOn changes only if the control accepted the switch; a failure is logged and the
     * state kept. Needs a non-null control.
     */
    private static void setFullScreen(final boolean fullScreen) {
        try {
            VideoPlayerCanvas.videoControl.setDisplayFullScreen(fullScreen);
            VideoPlayerCanvas.fullScreenOn = fullScreen;
        }
        catch (Exception ex) {
            AppBase.logError(6002, ex);
        }
    }
    
    public final void seekTo(final long time) {
        try {
            // The frame control is fetched lazily and kept until the next setTrack.
            if (this.framePositioner == null) {
                final MediaPlayback playback = MediaPlayback.getInstance();
                if (playback != null) {
                    this.framePositioner = (FramePositioningControl)playback.getFramePositioningControl();
                }
            }
            if (this.framePositioner != null) {
                final int mapTimeToFrame = this.framePositioner.mapTimeToFrame(time);
                // A frame of -1 means the time cannot be mapped; that case and any exception fall
                // back to the parent's time-based seek.
                if (mapTimeToFrame != -1) {
                    this.framePositioner.seek(mapTimeToFrame);
                    return;
                }
            }
        }
        catch (Exception ex) {
            AppBase.logError(6003, ex);
        }
        super.seekTo(time);
    }
    
    public final void showNotify() {
        super.showNotify();
        if (VideoPlayerCanvas.videoControl != null && !UiManager.getInstance().isNarrowScreen()) {
            // On wide screens the video is shown on return only when currentTrack is null.
            VideoPlayerCanvas.fullScreenRequested = (super.currentTrack == null);
            VideoPlayerCanvas.videoControl.setVisible(VideoPlayerCanvas.fullScreenRequested);
        }
    }
    
    public final void sizeChanged(final int width, final int height) {
        if (VideoPlayerCanvas.videoControl != null) {
            // Visibility is recomputed for the new size before the parent handles it.
            VideoPlayerCanvas.fullScreenRequested = !UiManager.getInstance().isNarrowScreen();
            VideoPlayerCanvas.videoControl.setVisible(VideoPlayerCanvas.fullScreenRequested);
        }
        super.sizeChanged(width, height);
    }
    
    public final void onModeChanged(final int frame, final boolean force) {
        super.onModeChanged(frame, force);
    }
}
