import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.CountDownLatch;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * Rules of the playback arithmetic the player screen shows that the job tests (PlayerJobsTest) don't
 * reach: the volume stays within percent, and a player that can't tell its duration (a stream of
 * unknown length) gets the track's known length, which also caps the position shown.
 */
public class MediaPlaybackTest {

    /** A player of a stream of unknown length: duration unknown, media time as it runs. */
    static class StreamPlayer implements Player {
        long mediaTime;
        int state = REALIZED;

        public void realize() { }
        public void prefetch() throws MediaException { state = PREFETCHED; }
        public void start() { state = STARTED; }
        public void stop() { state = PREFETCHED; }
        public void deallocate() { }
        public void close() { state = CLOSED; }
        public long setMediaTime(long now) { return mediaTime = now; }
        public long getMediaTime() { return mediaTime; }
        public int getState() { return state; }
        public long getDuration() { return TIME_UNKNOWN; }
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
    public void unknownDurationTakesTheTrackLength() throws Exception {
        MediaPlayback playback = new FifoPlayerFactory();
        StreamPlayer player = new StreamPlayer();
        playback.fallbackDuration = 200;
        playback.prepareAndStart(player, "audio/x-wav", null);

        player.mediaTime = 61500000L;
        assertEquals(61, playback.getPosition());
        assertEquals(200, playback.getDuration());
        player.mediaTime = 250000000L;
        assertEquals(200, playback.getPosition());
    }

    /** A track whose opening fails after the user has started another leaves the other one playing. */
    @Test(timeout = 10000)
    public void failedOpenLeavesTheNewerPlayerPlaying() throws Exception {
        final MediaPlayback playback = new FifoPlayerFactory();
        final CountDownLatch prefetching = new CountDownLatch(1);
        final CountDownLatch fail = new CountDownLatch(1);
        final StreamPlayer broken = new StreamPlayer() {
            public void prefetch() throws MediaException {
                prefetching.countDown();
                try {
                    fail.await();
                } catch (InterruptedException e) {
                }
                throw new MediaException("cannot prefetch");
            }
        };
        Thread opening = new Thread() {
            public void run() {
                try {
                    playback.prepareAndStart(broken, "audio/x-wav", null);
                } catch (DrmException e) {
                }
            }
        };
        opening.start();
        prefetching.await();
        StreamPlayer newer = new StreamPlayer();
        playback.prepareAndStart(newer, "audio/x-wav", null);
        fail.countDown();
        opening.join();
        assertSame(newer, playback.player);
        assertEquals(Player.STARTED, newer.getState());
    }
}
