import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * Rules the preview and download jobs rest on: playback starts once enough is buffered, the
 * player reads the file while it loads, and a broken download continues with the missing tail
 * (Range: bytes=-n) to a complete file.
 */
public class DownloadTest {
    private static final int TOTAL = 100000;

    @Test
    public void playbackWaitsForEnoughData() throws Exception {
        // length unknown: start once the window is full
        RateLimiter unknown = new RateLimiter(10000, -1, 8000, false);
        assertFalse(unknown.tryAcquire(19999, 20000));
        assertTrue(unknown.tryAcquire(20000, 20000));
        // playing while loading switched off: not before everything has arrived
        assertFalse(new RateLimiter(10000, TOTAL, 8000, true).tryAcquire(TOTAL - 1, 20000));
        assertTrue(new RateLimiter(10000, 0, 8000, false).tryAcquire(0, 20000));
        // loading faster than playing: the minimum is enough; slower: up to the window
        RateLimiter fast = new RateLimiter(10000, 1000000, 8000, false);
        RateLimiter slow = new RateLimiter(10000, 1000000, 1000000, false);
        assertFalse(fast.tryAcquire(0, 200000));
        assertFalse(slow.tryAcquire(0, 500000));
        Thread.sleep(100);
        assertFalse(fast.tryAcquire(9000, 200000));
        assertTrue(fast.tryAcquire(10001, 200000));
        assertFalse(slow.tryAcquire(50000, 500000));
        assertTrue(slow.tryAcquire(500000, 500000));
    }

    @Test(timeout = 20000)
    public void playsWhileLoading() throws Exception {
        MemoryCard card = MemoryCard.install();
        byte[] data = pattern();
        Feed feed = new Feed(data, TOTAL);
        feed.open(30000);
        BufferedStream buffer = new BufferedStream(feed, "//c/preview.tmp", TOTAL, 8000, null, 10000, 20000, false);
        buffer.start();
        assertTrue(buffer.writePos >= 10000 && buffer.writePos <= 30000);
        InputStream in = buffer.getInputStream();
        byte[] got = new byte[TOTAL];
        assertEquals(5000, readInto(in, got, 0, 5000));
        feed.open(TOTAL);
        assertEquals(TOTAL, readInto(in, got, 5000, TOTAL));
        assertArrayEquals(data, got);
        buffer.close(true);
        assertArrayEquals(data, card.data("//c/preview.tmp"));
    }

    @Test(timeout = 20000)
    public void brokenDownloadResumesWithTheMissingTail() throws Exception {
        MemoryCard card = MemoryCard.install();
        byte[] data = pattern();
        Feed broken = new Feed(data, 50000);
        broken.open(TOTAL);
        BufferedStream buffer = new BufferedStream(broken, "//c/music/t.sdc", TOTAL, 8000, null, 10000, 20000, false);
        buffer.start();
        InputStream in = buffer.getInputStream();
        byte[] got = new byte[TOTAL];
        int read = readInto(in, got, 0, 20000);
        while (buffer.readError == null) {
            Thread.sleep(20);
        }
        int have = buffer.writePos;
        assertTrue(have <= 50000);
        // the retry asks for the last TOTAL - have bytes
        byte[] tail = new byte[TOTAL - have];
        System.arraycopy(data, have, tail, 0, tail.length);
        Feed rest = new Feed(tail, tail.length);
        rest.open(tail.length);
        buffer.accept(rest);
        assertEquals(TOTAL, readInto(in, got, read, TOTAL));
        assertArrayEquals(data, got);
        buffer.close(true);
        assertArrayEquals(data, card.data("//c/music/t.sdc"));
    }

    private static byte[] pattern() {
        byte[] data = new byte[TOTAL];
        for (int i = 0; i < TOTAL; i++) {
            data[i] = (byte) (i * 31 + i / 251);
        }
        return data;
    }

    private static int readInto(InputStream in, byte[] b, int from, int to) throws IOException {
        while (from < to) {
            int n = in.read(b, from, to - from);
            if (n < 0) {
                break;
            }
            from += n;
        }
        return from;
    }

    /** a network stream: serves its bytes as far as the test has opened them, fails at breakAt */
    private static final class Feed extends InputStream {
        private final byte[] data;
        private final int breakAt;
        private int pos;
        private int opened;

        Feed(byte[] data, int breakAt) {
            this.data = data;
            this.breakAt = breakAt;
        }

        synchronized void open(int upTo) {
            opened = upTo;
            notifyAll();
        }

        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 1 ? -1 : one[0] & 0xff;
        }

        public synchronized int read(byte[] b, int off, int len) throws IOException {
            while (pos >= opened && pos < data.length) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            if (pos >= breakAt && breakAt < data.length) {
                throw new IOException("connection broken");
            }
            if (pos >= data.length) {
                return -1;
            }
            int n = Math.min(len, Math.min(opened, breakAt) - pos);
            System.arraycopy(data, pos, b, off, n);
            pos += n;
            return n;
        }
    }
}
