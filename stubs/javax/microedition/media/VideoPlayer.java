/*
 * Stand-in for the phone's media engine: the player the Manager stand-in gives for 3GPP and MP4 video
 * (see Manager.java). There is no video decoder on this host, so it decodes no picture: it reads the
 * file's box structure (ISO base media file format) up to the movie box, takes the duration from the
 * movie header (mvhd), the picture size from the video track's header (tkhd) and the frame rate from
 * that track's media header (mdhd) and sample times (stts), and plays the movie's length as silence
 * through SampledPlayer, whose states, media time, seeking and end of media, paced by the clock, it
 * shares. A file with no movie header or no video track is refused with a MediaException. Its
 * VideoControl keeps the display it is given and answers it back, and draws no picture (the area stays
 * blank); its FramePositioningControl seeks by frame at the file's frame rate, or answers -1 where the
 * file tells none. Only the members the program calls.
 */
package javax.microedition.media;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.VideoControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

final class VideoPlayer extends SampledPlayer {

    /** The sound played for the movie: silence, 1000 frames a second, so that media time keeps to the millisecond. */
    private static final AudioFormat SILENCE = new AudioFormat(1000, 8, 1, true, false);

    /** Frames a second of the video track; 0 where the file tells none. */
    private double rate;

    private final Video video = new Video();
    private final Frames frames = new Frames();

    VideoPlayer(InputStream source, String type) {
        super(source, type);
    }

    /** Reads the headers (the top-level boxes up to the movie box); answers silence as long as the movie. */
    AudioInputStream decode(InputStream source) throws Exception {
        DataInputStream in = new DataInputStream(source);
        byte[] head = new byte[8];
        for (;;) {
            in.readFully(head);
            long size = number(head, 0, 4);
            if (new String(head, 4, 4, "ISO-8859-1").equals("moov")) {
                break;
            }
            skip(in, size == 1 ? in.readLong() - 16 : size - 8);
        }
        byte[] moov = new byte[(int) number(head, 0, 4)];
        System.arraycopy(head, 0, moov, 0, 8);
        in.readFully(moov, 8, moov.length - 8);

        int mvhd = find(moov, 8, 8, "mvhd"), track = -1;
        for (int t = find(moov, 8, 8, "trak"); t >= 0 && track < 0; t = find(moov, 8, end(moov, t), "trak")) {
            int hdlr = path(moov, t, "mdia/hdlr");
            if (hdlr >= 0 && new String(moov, hdlr + 8, 4, "ISO-8859-1").equals("vide")) {
                track = t;
            }
        }
        int tkhd = path(moov, track, "tkhd");
        if (mvhd < 0 || tkhd < 0) {
            throw new IOException("no movie header or no video track header");
        }
        // width and height: 16.16 fixed point, after the matrix
        int at = tkhd + (moov[tkhd] == 1 ? 88 : 76);
        video.width = video.sourceWidth = (int) number(moov, at, 2);
        video.height = video.sourceHeight = (int) number(moov, at + 4, 2);

        int mdhd = path(moov, track, "mdia/mdhd"), stts = path(moov, track, "mdia/minf/stbl/stts");
        if (mdhd >= 0 && stts >= 0) {
            long count = 0, ticks = 0;
            for (int i = 0, n = (int) number(moov, stts + 4, 4); i < n; i++) {
                long samples = number(moov, stts + 8 + 8 * i, 4);
                count += samples;
                ticks += samples * number(moov, stts + 12 + 8 * i, 4);
            }
            rate = ticks > 0 ? count * (double) scale(moov, mdhd) / ticks : 0;
        }
        long duration = moov[mvhd] == 1 ? number(moov, mvhd + 24, 8) : number(moov, mvhd + 16, 4);
        return new AudioInputStream(new InputStream() {
            public int read() {
                return 0;
            }
        }, SILENCE, duration * 1000 / scale(moov, mvhd));
    }

    /** The time scale (units a second) of a movie or media header. */
    private static long scale(byte[] b, int header) {
        return number(b, header + (b[header] == 1 ? 20 : 12), 4);
    }

    /** The unsigned big-endian number of n bytes at at. */
    private static long number(byte[] b, int at, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = v << 8 | (b[at + i] & 0xFF);
        }
        return v;
    }

    /** The end of the box whose contents start at box. */
    private static int end(byte[] b, int box) {
        return box - 8 + (int) number(b, box - 8, 4);
    }

    /** The start of the contents of the first box of this type from at on inside the box whose contents start at parent; -1 if none. */
    private static int find(byte[] b, int parent, int at, String type) throws IOException {
        for (int size, end = end(b, parent); at + 8 <= end; at += size) {
            size = (int) number(b, at, 4);
            if (size < 8) {
                throw new IOException("a box of " + size + " bytes");
            }
            if (new String(b, at + 4, 4, "ISO-8859-1").equals(type)) {
                return at + 8;
            }
        }
        return -1;
    }

    /** The start of the contents of the box at the path (types split by '/') inside the box whose contents start at box; -1 if none. */
    private static int path(byte[] b, int box, String path) throws IOException {
        for (int at = 0; box >= 0 && at < path.length(); at += 5) {
            box = find(b, box, box, path.substring(at, at + 4));
        }
        return box;
    }

    public Control getControl(String controlType) {
        if (named(controlType, "VideoControl")) {
            return video;
        }
        if (named(controlType, "FramePositioningControl")) {
            return frames;
        }
        return super.getControl(controlType);
    }

    /** The VideoControl: keeps the display it is given and answers it back; it draws no picture. */
    private static final class Video implements VideoControl {
        /** The picture's size in the file, and the display's place and size. */
        int sourceWidth, sourceHeight, x, y, width, height;
        private boolean visible, fullScreen;
        /** The Canvas the video goes onto (mode 1, USE_DIRECT_VIDEO, the one mode the program uses). */
        private Canvas canvas;

        public Object initDisplayMode(int mode, Object arg) {
            if (mode != 1) {
                throw new IllegalArgumentException("mode " + mode + ": direct video only");
            }
            canvas = (Canvas) arg;
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getDisplayX() {
            return fullScreen ? 0 : x;
        }

        public int getDisplayY() {
            return fullScreen ? 0 : y;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setDisplaySize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void setDisplayFullScreen(boolean fullScreenMode) {
            fullScreen = fullScreenMode;
        }

        public int getSourceWidth() {
            return sourceWidth;
        }

        public int getSourceHeight() {
            return sourceHeight;
        }

        /** In full screen, the video takes the whole Canvas. */
        public int getDisplayWidth() {
            return fullScreen ? canvas.getWidth() : width;
        }

        public int getDisplayHeight() {
            return fullScreen ? canvas.getHeight() : height;
        }
    }

    /** The FramePositioningControl: frames at the file's frame rate. */
    private final class Frames implements FramePositioningControl {
        public int seek(int frameNumber) {
            if (rate > 0) {
                try {
                    // up to the next millisecond (the silence's frame), so that the frame reached is this one
                    setMediaTime((long) Math.ceil(frameNumber * 1000 / rate) * 1000);
                } catch (MediaException e) {
                    // SampledPlayer seeks to any time
                }
            }
            return mapTimeToFrame(getMediaTime());
        }

        public int mapTimeToFrame(long mediaTime) {
            return rate > 0 ? (int) (mediaTime * rate / 1000000) : -1;
        }
    }
}
