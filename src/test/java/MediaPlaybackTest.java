import static org.junit.Assert.assertEquals;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * The playback arithmetic the player screen shows: volume in percent, position and duration in
 * seconds (the host's players report no duration), the play/pause state.
 */
public class MediaPlaybackTest {

    /** A player as the host gives one: duration 0, media time as it runs. */
    static final class HostPlayer implements Player {
        long mediaTime;
        int state = REALIZED;

        public void realize() { }
        public void prefetch() { state = PREFETCHED; }
        public void start() { state = STARTED; }
        public void stop() { state = PREFETCHED; }
        public void deallocate() { }
        public void close() { state = CLOSED; }
        public long setMediaTime(long now) { return mediaTime = now; }
        public long getMediaTime() { return mediaTime; }
        public int getState() { return state; }
        public long getDuration() { return 0; }
        public String getContentType() { return "audio/x-wav"; }
        public void setLoopCount(int count) { }
        public void addPlayerListener(PlayerListener l) { }
        public void removePlayerListener(PlayerListener l) { }
        public Control[] getControls() { return new Control[0]; }
        public Control getControl(String type) { return null; }
    }

    @Test
    public void volumeStaysWithinPercent() {
        MediaPlayback playback = new FifoPlayerFactory();
        playback.setVolume(130);
        assertEquals(100, MediaPlayback.getDefaultVolume());
        playback.setVolume(-5);
        assertEquals(0, MediaPlayback.getDefaultVolume());
    }

    @Test
    public void timeRunsUpToTheTrackLength() throws Exception {
        MediaPlayback playback = new FifoPlayerFactory();
        HostPlayer player = new HostPlayer();
        playback.fallbackDuration = 200;
        playback.prepareAndStart(player, "audio/x-wav", null);
        assertEquals(2, playback.getState());

        player.mediaTime = 61500000L;
        assertEquals(61, playback.getPosition());
        assertEquals(200, playback.getDuration());
        player.mediaTime = 250000000L;
        assertEquals(200, playback.getPosition());

        playback.stop();
        assertEquals(3, playback.getState());
        playback.release();
        assertEquals(4, playback.getState());
        assertEquals(0, playback.getPosition());
    }
}
