/*
 * Tests how playback is held back until enough is buffered, how the socket HTTP client reads loose
 * response headers, that a redirect loop stops, and how `BufferedStream` fills a card file from a
 * network stream while a reader plays from it and later resumes after a break. The stream side
 * runs on `Feed`, an in-memory stream that releases bytes only as far as the test calls `open`, so
 * each test fixes how much the buffer can hold at each step. `MemoryCard.install` supplies the
 * card whose file bytes are compared after `close(true)`.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/**
 * Rules the preview and download jobs rest on: playback starts once enough is buffered, the
 * player reads the file while it loads, and a broken download continues with the missing tail
 * (Range: bytes=-n) to a complete file.
 */
public class DownloadTest {
    /**
     * Length of every pattern and of every unbroken feed; the resume test derives its tail length
     * from it.
     */
    private static final int TOTAL = 100000;

    @Test
    public void playbackWaitsForEnoughData() throws Exception {
        // length unknown: start once the window is full
        RateLimiter unknown = new RateLimiter(10000, -1, 8000, false);
        // With the length given as -1, the threshold is exactly the second argument: 19999
        // buffered bytes are refused and 20000 are accepted.
        assertFalse(unknown.tryAcquire(19999, 20000));
        assertTrue(unknown.tryAcquire(20000, 20000));
        // playing while loading switched off: not before everything has arrived
        assertFalse(new RateLimiter(10000, TOTAL, 8000, true).tryAcquire(TOTAL - 1, 20000));
        // A declared length of 0 leaves nothing to wait for, so 0 buffered bytes are enough.
        assertTrue(new RateLimiter(10000, 0, 8000, false).tryAcquire(0, 20000));
        // loading faster than playing: the minimum is enough; slower: up to the window
        RateLimiter fast = new RateLimiter(10000, 1000000, 8000, false);
        RateLimiter slow = new RateLimiter(10000, 1000000, 1000000, false);
        // Neither limiter starts on its first call with nothing buffered.
        assertFalse(fast.tryAcquire(0, 200000));
        assertFalse(slow.tryAcquire(0, 500000));
        // The pause puts elapsed time between the first and later calls before the loading speed
        // decides the threshold.
        Thread.sleep(100);
        assertFalse(fast.tryAcquire(9000, 200000));
        // For the fast limiter 9000 bytes fail and 10001 pass, so the first constructor argument
        // of 10000 acts as the minimum.
        assertTrue(fast.tryAcquire(10001, 200000));
        // The slow limiter still refuses 50000 bytes and waits for the full window of 500000.
        assertFalse(slow.tryAcquire(50000, 500000));
        assertTrue(slow.tryAcquire(500000, 500000));
    }

    /** 3 MB ahead of playback is enough, not an overflow that keeps playback waiting for the window. */
    @Test
    public void megabytesAheadAreEnough() throws Exception {
        // Declared length 10000000 and third argument 30000000, so with a window of 5000000 only
        // the speed rule can let playback start before the window is full.
        RateLimiter r = new RateLimiter(10000, 10000000, 30000000, false);
        assertFalse(r.tryAcquire(0, 5000000));
        Thread.sleep(100);
        assertTrue(r.tryAcquire(3000000, 5000000));
    }

    /** Header names in any case (the JDK server sends "Content-length"); a status line without reason. */
    @Test(timeout = 10000)
    public void responseHeadersInAnyCaseAndBareStatusLine() throws Exception {
        // `sendResponseHeaders(200, 5)` makes the JDK server send a fixed "Content-length" header
        // in its own casing.
        HttpServer server = server(new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                x.sendResponseHeaders(200, 5);
                x.getResponseBody().write("hello".getBytes());
                x.close();
            }
        });
        try {
            HttpSocketConnection c = new HttpSocketConnection("http://127.0.0.1:" + server.getAddress().getPort() + "/c");
            assertEquals(200, c.getResponseCode());
            assertEquals(5, c.getLength());
            c.close();
        } finally {
            server.stop(0);
        }
        // A raw socket is needed because `HttpServer` always writes a reason phrase; this answer
        // has only "HTTP/1.1 200" and a lowercase header.
        final ServerSocket raw = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    Socket s = raw.accept();
                    // The request is read once before the answer is written; the answer does not
                    // depend on what was read.
                    s.getInputStream().read(new byte[4096]);
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 200\r\ncontent-length: 5\r\n\r\nhello".getBytes());
                    out.flush();
                    s.close();
                } catch (IOException e) {
                }
            }
        }.start();
        try {
            HttpSocketConnection c = new HttpSocketConnection("http://127.0.0.1:" + raw.getLocalPort() + "/c");
            assertEquals(200, c.getResponseCode());
            c.close();
        } finally {
            raw.close();
        }
    }

    /** A redirect cycle /a -> /b -> /a ends the fetch instead of following it forever. */
    @Test(timeout = 10000)
    public void redirectCycleEnds() throws Exception {
        final String[] base = new String[1];
        HttpServer server = server(new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                boolean a = x.getRequestURI().getPath().equals("/a");
                x.getResponseHeaders().set("Location", base[0] + (a ? "/b" : "/a"));
                x.sendResponseHeaders(302, -1);
                x.close();
            }
        });
        base[0] = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HttpFetcher f = new HttpFetcher(base[0] + "/a", null, null, false);
            f.run();
            // Any outcome passes; the test fails only if `run` loops until the 10000 ms timeout.
            assertTrue(f.hasResult() || f.hasStream());
        } finally {
            server.stop(0);
        }
    }

    @Test(timeout = 20000)
    public void playsWhileLoading() throws Exception {
        MemoryCard card = MemoryCard.install();
        byte[] data = pattern();
        Feed feed = new Feed(data, TOTAL);
        feed.open(30000);
        BufferedStream buffer = new BufferedStream(feed, "//c/preview.tmp", TOTAL, 8000, null, 10000, 20000, false);
        buffer.start();
        // The feed is released only up to 30000 bytes, so `start` has returned with between 10000
        // and 30000 bytes written.
        assertTrue(buffer.writePos >= 10000 && buffer.writePos <= 30000);
        InputStream in = buffer.getInputStream();
        byte[] got = new byte[TOTAL];
        assertEquals(5000, readInto(in, got, 0, 5000));
        // Releasing the rest lets the reader finish after it has already consumed 5000 bytes from
        // the partial buffer.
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
        // Opened to TOTAL but breaking at 50000: the buffer gets at most 50000 bytes, then an
        // IOException.
        Feed broken = new Feed(data, 50000);
        broken.open(TOTAL);
        BufferedStream buffer = new BufferedStream(broken, "//c/music/t.sdc", TOTAL, 8000, null, 10000, 20000, false);
        buffer.start();
        InputStream in = buffer.getInputStream();
        byte[] got = new byte[TOTAL];
        int read = readInto(in, got, 0, 20000);
        // The break is seen by the buffer's own loading thread, so the test polls until
        // `readError` is set.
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
        // A -1 is returned only after the accepted feed is exhausted, not at the break.
        assertEquals(-1, in.read(got, 0, 1)); // the end, once the resumed feed is done
        buffer.close(true);
        assertArrayEquals(data, card.data("//c/music/t.sdc"));
    }

    private static HttpServer server(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private static byte[] pattern() {
        byte[] data = new byte[TOTAL];
        for (int i = 0; i < TOTAL; i++) {
            // The 31-step term plus the slowly growing i/251 term make a chunk stored at a wrong
            // offset fail the array compare.
            data[i] = (byte) (i * 31 + i / 251);
        }
        return data;
    }

    /**
     * Returns the offset reached, which is below `to` only if the stream ended early.
     */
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
        /**
         * A break happens only when `breakAt` is below the data length, so `breakAt == TOTAL`
         * gives a feed that never fails.
         */
        private final int breakAt;
        private int pos;
        private int opened;

        Feed(byte[] data, int breakAt) {
            this.data = data;
            this.breakAt = breakAt;
        }

        /**
         * `notifyAll` wakes a `read` blocked in the wait loop.
         */
        synchronized void open(int upTo) {
            opened = upTo;
            notifyAll();
        }

        public int read() throws IOException {
            byte[] one = new byte[1];
            // The single-byte read is masked to 0..255, so -1 only ever means the end.
            return read(one, 0, 1) < 1 ? -1 : one[0] & 0xff;
        }

        public synchronized int read(byte[] b, int off, int len) throws IOException {
            // Blocks while no unread bytes are released, but never once all data is consumed.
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
            // `n` is capped by both the released limit and the break, e.g. pos 48000, opened
            // 100000, breakAt 50000, len 8192 gives 2000; the next call then throws.
            int n = Math.min(len, Math.min(opened, breakAt) - pos);
            System.arraycopy(data, pos, b, off, n);
            pos += n;
            return n;
        }
    }
}
