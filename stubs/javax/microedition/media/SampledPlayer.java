/*
 * Stand-in for the phone's media engine: the player the Manager stand-in gives (see Manager.java). It
 * decodes sampled audio with javax.sound (AudioSystem; an ID3v2 tag in front of the data is skipped, as
 * a phone's decoders do) and plays it in a thread of its own: it writes the samples, scaled by its
 * VolumeControl, to a SourceDataLine where one opens, and paces them by the clock either way, so that
 * media time runs in real time also on the ALSA null device or with no sound device. States, media
 * time, seeking, pausing (stop, then start goes on where it stopped), END_OF_MEDIA at the end and the
 * listener events are those of JSR-135. The samples read so far are kept, so that a seek back needs no
 * second reading of the stream. VideoPlayer extends it for video files, whose sound it plays as silence.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

class SampledPlayer implements Player, Runnable {

    /** Frames handed to the line (or counted) in one step: 1/20 s. */
    private static final int STEPS_PER_SECOND = 20;

    /** How far the samples may run ahead of the clock, so that a sound line never runs dry. */
    private static final long LEAD_NANOS = 200000000L;

    private final InputStream source;
    private String type;
    private volatile int state = UNREALIZED;
    private final Object lock = new Object();
    private final Vector listeners = new Vector();
    private int loopCount = 1, loopsLeft;

    private AudioInputStream audio;
    private AudioFormat format;
    private int frameSize;
    private float rate;
    private SourceDataLine line;

    /** The samples read so far (in the stream's format), and whether the stream is read to its end. */
    private final Object cacheLock = new Object();
    private byte[] cache = new byte[0];
    private int cached;
    private boolean ended;
    /** Length in frames; -1 while not known. */
    private volatile long frames = -1;

    /** Media position in frames while not started. */
    private volatile long frame;
    /** While started: the position and clock at the start, and the frames handed on since. */
    private volatile long startFrame, startNanos, written;
    /** The thread that plays the current start; null when not started. */
    private Thread playing;

    private final Volume volume = new Volume();

    SampledPlayer(InputStream source, String type) {
        this.source = source;
        this.type = type;
    }

    public void realize() throws MediaException {
        synchronized (lock) {
            checkOpen();
            if (state != UNREALIZED) {
                return;
            }
            try {
                AudioInputStream in = decode(source);
                audio = in;
                format = in.getFormat();
                frameSize = format.getFrameSize();
                rate = format.getFrameRate();
                if (in.getFrameLength() != AudioSystem.NOT_SPECIFIED) {
                    frames = in.getFrameLength();
                }
            } catch (Exception e) {
                throw new MediaException("cannot play " + (type == null ? "this stream" : type) + ": " + e);
            }
            state = REALIZED;
        }
    }

    /** The samples of the media in the stream, as 8- or 16-bit PCM. */
    AudioInputStream decode(InputStream source) throws Exception {
        BufferedInputStream data = new BufferedInputStream(source);
        skipTag(data);
        AudioFileFormat.Type fileType = AudioSystem.getAudioFileFormat(data).getType();
        AudioInputStream in = AudioSystem.getAudioInputStream(data);
        AudioFormat f = in.getFormat();
        AudioFormat.Encoding e = f.getEncoding();
        if (!((e.equals(AudioFormat.Encoding.PCM_SIGNED) && (f.getSampleSizeInBits() == 8 || f.getSampleSizeInBits() == 16))
                || (e.equals(AudioFormat.Encoding.PCM_UNSIGNED) && f.getSampleSizeInBits() == 8))) {
            in = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), in);
        }
        if (type == null) {
            type = typeOf(fileType);
        }
        return in;
    }

    /** Skips an ID3v2 tag in front of the audio data, as a phone's decoders do. */
    private static void skipTag(InputStream data) throws IOException {
        data.mark(10);
        byte[] head = new byte[10];
        int got = 0;
        for (int n; got < 10 && (n = data.read(head, got, 10 - got)) > 0;) {
            got += n;
        }
        if (got < 10 || head[0] != 'I' || head[1] != 'D' || head[2] != '3') {
            data.reset();
            return;
        }
        skip(data, ((head[6] & 0x7F) << 21 | (head[7] & 0x7F) << 14 | (head[8] & 0x7F) << 7 | (head[9] & 0x7F))
                + ((head[5] & 0x10) != 0 ? 10 : 0));
    }

    /** Skips size bytes of the stream, which must have them. */
    static void skip(InputStream data, long size) throws IOException {
        while (size > 0) {
            long n = data.skip(size);
            if (n <= 0) {
                throw new IOException("the data ends early");
            }
            size -= n;
        }
    }

    private static String typeOf(AudioFileFormat.Type fileType) {
        if (fileType == AudioFileFormat.Type.AU) {
            return "audio/basic";
        }
        if (fileType == AudioFileFormat.Type.AIFF || fileType == AudioFileFormat.Type.AIFC) {
            return "audio/x-aiff";
        }
        return "audio/x-wav";
    }

    public void prefetch() throws MediaException {
        realize();
        synchronized (lock) {
            if (state != REALIZED) {
                return;
            }
            try {
                AudioFormat out = new AudioFormat(rate, 16, format.getChannels(), true, false);
                line = AudioSystem.getSourceDataLine(out);
                line.open(out);
            } catch (Throwable t) {
                // no sound device: the clock alone paces the playback
                line = null;
            }
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        synchronized (lock) {
            if (state == STARTED) {
                return;
            }
            if (frames >= 0 && frame >= frames) {
                frame = 0;
            }
            loopsLeft = loopCount;
            play();
        }
        post(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    /** Starts a thread that plays from the current position (lock held). */
    private void play() {
        startFrame = frame;
        written = frame;
        startNanos = System.nanoTime();
        state = STARTED;
        if (line != null) {
            line.start();
        }
        playing = new Thread(this, "sampled player");
        playing.setDaemon(true);
        playing.start();
    }

    /** Ends the current start at the position reached (lock held). */
    private void halt() {
        frame = position();
        playing = null;
        state = PREFETCHED;
        if (line != null) {
            line.stop();
            line.flush();
        }
    }

    public void stop() throws MediaException {
        synchronized (lock) {
            checkOpen();
            if (state != STARTED) {
                return;
            }
            halt();
        }
        post(PlayerListener.STOPPED, new Long(getMediaTime()));
    }

    public void deallocate() {
        synchronized (lock) {
            checkOpen();
            if (state == STARTED) {
                halt();
            }
            if (state == PREFETCHED) {
                if (line != null) {
                    line.close();
                    line = null;
                }
                state = REALIZED;
            }
        }
    }

    public void close() {
        synchronized (lock) {
            if (state == CLOSED) {
                return;
            }
            if (state == STARTED) {
                halt();
            }
            if (line != null) {
                line.close();
                line = null;
            }
            try {
                source.close();
            } catch (IOException e) {
                // closed anyway
            }
            state = CLOSED;
        }
        org.microemu.MIDletBridge.removeMediaPlayer(this);
        post(PlayerListener.CLOSED, null);
    }

    public long setMediaTime(long now) throws MediaException {
        synchronized (lock) {
            checkOpen();
            if (state == UNREALIZED) {
                throw new IllegalStateException("not realized");
            }
            long target = Math.max(0, (long) (now * (double) rate / 1000000));
            if (frames >= 0 && target > frames) {
                target = frames;
            }
            boolean started = state == STARTED;
            if (started) {
                halt();
            }
            frame = target;
            if (started) {
                play();
            }
            return micros(target);
        }
    }

    public long getMediaTime() {
        if (state == UNREALIZED || state == CLOSED) {
            return TIME_UNKNOWN;
        }
        return micros(position());
    }

    /** The position in frames: while started, where the clock has come to, but not past the frames handed on. */
    private long position() {
        if (state != STARTED) {
            return frame;
        }
        long run = startFrame + (long) ((System.nanoTime() - startNanos) * (double) rate / 1e9);
        return Math.min(run, written);
    }

    private long micros(long frameCount) {
        return (long) (frameCount * 1000000.0 / rate);
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        if (state == UNREALIZED || state == CLOSED || frames < 0) {
            return TIME_UNKNOWN;
        }
        return micros(frames);
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(int count) {
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] {volume};
    }

    public Control getControl(String controlType) {
        return named(controlType, "VolumeControl") ? volume : null;
    }

    /** Whether the control type names this control of javax.microedition.media.control (short or full name). */
    static boolean named(String controlType, String name) {
        return name.equals(controlType) || ("javax.microedition.media.control." + name).equals(controlType);
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    /** The playing thread: hands the samples on step by step, paced by the clock, until stopped or at the end. */
    public void run() {
        Thread me = Thread.currentThread();
        int step = Math.max(1, (int) rate / STEPS_PER_SECOND);
        byte[] in = new byte[step * frameSize];
        byte[] out = new byte[step * format.getChannels() * 2];
        try {
            for (;;) {
                long at = written;
                int n = read(at, step, in);
                if (n <= 0) {
                    // the end: wait until the clock gets there
                    while (position() < at) {
                        Thread.sleep(5);
                        synchronized (lock) {
                            if (playing != me) {
                                return;
                            }
                        }
                    }
                    boolean again;
                    synchronized (lock) {
                        if (playing != me) {
                            return;
                        }
                        frame = at;
                        again = loopsLeft < 0 || --loopsLeft > 0;
                        if (again) {
                            frame = 0;
                            play();
                        } else {
                            playing = null;
                            state = PREFETCHED;
                            if (line != null) {
                                line.stop();
                            }
                        }
                    }
                    post(PlayerListener.END_OF_MEDIA, new Long(micros(at)));
                    return;
                }
                int length = volume.scale(in, n, out);
                long due = startNanos + (long) ((at - startFrame) * 1e9 / rate) - LEAD_NANOS;
                for (long wait; (wait = due - System.nanoTime()) > 0;) {
                    Thread.sleep(Math.min(wait / 1000000 + 1, 20));
                    synchronized (lock) {
                        if (playing != me) {
                            return;
                        }
                    }
                }
                SourceDataLine out0 = line;
                try {
                    if (out0 != null) {
                        out0.write(out, 0, length);
                    }
                } catch (RuntimeException e) {
                    // the line was closed meanwhile: the clock goes on pacing
                }
                synchronized (lock) {
                    if (playing != me) {
                        return;
                    }
                    written = at + n;
                }
            }
        } catch (InterruptedException e) {
            // ends the thread
        }
    }

    /** Copies up to count frames from frame at on into buffer, reading the stream as far as needed; answers the frames copied. */
    private int read(long at, int count, byte[] buffer) {
        synchronized (cacheLock) {
            long need = (at + count) * frameSize;
            try {
                while (cached < need && !ended) {
                    if (cache.length - cached < 65536) {
                        byte[] bigger = new byte[Math.max(cache.length * 2, cache.length + 65536)];
                        System.arraycopy(cache, 0, bigger, 0, cached);
                        cache = bigger;
                    }
                    int got = audio.read(cache, cached, 65536 - 65536 % frameSize);
                    if (got < 0) {
                        ended = true;
                    } else {
                        cached += got;
                    }
                }
            } catch (IOException e) {
                // a stream that fails ends the media where it failed
                ended = true;
            }
            if (ended) {
                long all = cached / frameSize;
                if (frames != all) {
                    frames = all;
                    post(PlayerListener.DURATION_UPDATED, new Long(micros(all)));
                }
            }
            long first = at * frameSize;
            int n = (int) Math.max(0, Math.min(count, (cached - first) / frameSize));
            System.arraycopy(cache, (int) first, buffer, 0, n * frameSize);
            return n;
        }
    }

    /** Sends an event to the listeners, in order, from the event thread (never from a caller's lock). */
    private void post(String event, Object data) {
        Events.post(this, event, data);
    }

    private void deliver(String event, Object data) {
        Object[] all;
        synchronized (listeners) {
            all = new Object[listeners.size()];
            listeners.copyInto(all);
        }
        for (int i = 0; i < all.length; i++) {
            try {
                ((PlayerListener) all[i]).playerUpdate(this, event, data);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** The event thread of all players. */
    private static final class Events implements Runnable {
        private static final Vector queue = new Vector();
        private static Thread thread;

        static void post(SampledPlayer player, String event, Object data) {
            synchronized (queue) {
                queue.addElement(new Object[] {player, event, data});
                if (thread == null) {
                    thread = new Thread(new Events(), "player events");
                    thread.setDaemon(true);
                    thread.start();
                }
                queue.notifyAll();
            }
        }

        public void run() {
            for (;;) {
                Object[] e;
                synchronized (queue) {
                    while (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }
                    e = (Object[]) queue.elementAt(0);
                    queue.removeElementAt(0);
                }
                ((SampledPlayer) e[0]).deliver((String) e[1], e[2]);
            }
        }
    }

    /** The player's VolumeControl: level 0 to 100 and mute, applied to the samples as they are handed on. */
    private final class Volume implements VolumeControl {
        private volatile int level = 100;
        private volatile boolean muted;

        public void setMute(boolean mute) {
            if (mute != muted) {
                muted = mute;
                post(PlayerListener.VOLUME_CHANGED, this);
            }
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int newLevel) {
            newLevel = Math.max(0, Math.min(100, newLevel));
            if (newLevel != level) {
                level = newLevel;
                post(PlayerListener.VOLUME_CHANGED, this);
            }
            return newLevel;
        }

        public int getLevel() {
            return level;
        }

        /** Turns count frames of the stream's samples into 16-bit little-endian samples at this volume; answers the bytes made. */
        int scale(byte[] in, int count, byte[] out) {
            int factor = muted ? 0 : level;
            boolean eight = format.getSampleSizeInBits() == 8;
            boolean signed = format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED);
            boolean big = format.isBigEndian();
            int samples = count * format.getChannels();
            for (int i = 0; i < samples; i++) {
                int v;
                if (eight) {
                    v = signed ? in[i] << 8 : ((in[i] & 0xFF) - 128) << 8;
                } else if (big) {
                    v = (in[2 * i] << 8) | (in[2 * i + 1] & 0xFF);
                } else {
                    v = (in[2 * i + 1] << 8) | (in[2 * i] & 0xFF);
                }
                v = v * factor / 100;
                out[2 * i] = (byte) v;
                out[2 * i + 1] = (byte) (v >> 8);
            }
            return samples * 2;
        }
    }
}
