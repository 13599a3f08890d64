/*
 * Stand-in for the music shop's server, which can't be had. A plain JDK HTTP server on the loopback
 * interface (port 8765 by default) that computes every answer from the catalog file (catalog.txt
 * beside this file) and the request, in the text formats the client parses:
 *   /<store>                        start page (generic_list_page://): the genres or artists, all tracks, web links
 *   /<store>/list?genre=|artist=    category page: the tracks of one genre or artist (or all)
 *   /<store>/track?id=N             a track's page: its data, preview, buy and download links
 *   /<store>/preview?id=N           generic_link_page:// of type preview, pointing at /preview/N.wav
 *   /<store>/download?id=N          generic_link_page:// of type download, pointing at /content/N.sdc
 *   /<store>/buy?id=N               billing stand-in: always answers unpaid
 *   /<store>/web                    the page behind the shop's wapbrowser@ / sdcXHTMLbrowser@ links (HTML)
 *   /preview/N.wav                  preview audio: the first half of the track (at most 30 s)
 *   /content/N.sdc                  the download container (.sdc): key=value header, NUL, key block,
 *                                   public part, and the rest AES-encrypted under a content key made at
 *                                   start, sent only RSA-wrapped for the server's own key pair (not the
 *                                   device's: no licence, so only the public part plays); "Range: bytes=-n" resumes
 *   /<store>/subscription           generic_link_page:// of type subscriptionMetaLicense, pointing at /licence
 *   /licence?id=N|subscription=S    licence request (a track's or the store's subscription): always refused (403)
 *   /jmp/download?track=N, /jmp/preview?track=N, /jmp/message[?track=N]   SMS push (JMP) texts
 * Start alone: java -cp <classes> shop.ShopServer [port [catalog file]]; from tests: start(port) / stop().
 * -Dshop.rate=<bytes a second> (or the field rate) sends containers slowly, so that a download can be aborted.
 */
package shop;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ShopServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8765;

    /** Longest preview, in seconds. */
    private static final int PREVIEW_SECONDS = 30;

    private static HttpServer server;
    private static ExecutorService pool;
    private static boolean verbose;

    /** Bytes a second at which a container (.sdc) is sent; 0 = at once (system property shop.rate, or a test). */
    public static int rate = Integer.getInteger("shop.rate", 0);

    /** The Range header of each container request in turn ("" for none), for tests. */
    public static final List<String> ranges = java.util.Collections.synchronizedList(new ArrayList<String>());

    /** "X-PUBLIC-KEY X-IMEI" of each request that carries the device's identity, in turn, for tests. */
    public static final List<String> identities = java.util.Collections.synchronizedList(new ArrayList<String>());

    /** One shop front: its path, name and what its start page groups the tracks by. */
    static final class Store {
        String path, name, browseBy;
    }

    static final class Track {
        int id;
        String title, artist, album, genre, price;
        File media;

        String group(String by) {
            return "artist".equals(by) ? artist : genre;
        }
    }

    /** The parts of a PCM WAV file the server needs. */
    static final class Wav {
        byte[] bytes;
        int dataOffset, dataLength, byteRate, blockAlign;
    }

    private final List<Store> stores = new ArrayList<Store>();
    private final List<Track> tracks = new ArrayList<Track>();

    /** The content key: made at start, kept in memory, sent only wrapped for serverKeys. */
    private final SecretKey contentKey;

    /** An RSA key pair of the server's own, made at start: the containers' cipher.publicKey.1 is not the device's. */
    private final java.security.KeyPair serverKeys;

    private final String serverDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

    /** Built containers, so that a resumed download gets the same bytes. */
    private final Map<Integer, byte[]> containers = new ConcurrentHashMap<Integer, byte[]>();

    private ShopServer(File catalog) throws IOException {
        readCatalog(catalog);
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128, new SecureRandom());
            contentKey = generator.generateKey();
            java.security.KeyPairGenerator pairs = java.security.KeyPairGenerator.getInstance("RSA");
            pairs.initialize(512, new SecureRandom());
            serverKeys = pairs.generateKeyPair();
        } catch (Exception e) {
            throw new IOException("no AES or RSA: " + e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String catalog = args.length > 1 ? args[1] : defaultCatalog();
        verbose = true;
        int bound = start(port, catalog);
        System.out.println("Shop server stand-in: http://localhost:" + bound + "/shop (catalog " + catalog + ")");
    }

    /** The catalog file: system property shop.catalog, else stubs/shop/catalog.txt. */
    public static String defaultCatalog() {
        return System.getProperty("shop.catalog", "stubs/shop/catalog.txt");
    }

    /** Starts the server on the loopback interface; port 0 takes a free port. Returns the port. */
    public static synchronized int start(int port) throws IOException {
        return start(port, defaultCatalog());
    }

    public static synchronized int start(int port, String catalog) throws IOException {
        if (server != null) {
            return server.getAddress().getPort();
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", new ShopServer(new File(catalog)));
        pool = Executors.newCachedThreadPool();
        s.setExecutor(pool);
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
            pool = null;
        }
    }

    private void readCatalog(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8);
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("store=")) {
                String[] f = line.substring(6).split("\\|", -1);
                if (f.length != 3) {
                    throw new IOException("bad store line: " + line);
                }
                Store store = new Store();
                store.path = f[0];
                store.name = f[1];
                store.browseBy = f[2];
                stores.add(store);
            } else if (line.startsWith("track=")) {
                String[] f = line.substring(6).split("\\|", -1);
                if (f.length != 6) {
                    throw new IOException("bad track line: " + line);
                }
                Track t = new Track();
                t.id = tracks.size() + 1;
                t.title = f[0];
                t.artist = f[1];
                t.album = f[2];
                t.genre = f[3];
                t.price = f[4];
                t.media = new File(file.getAbsoluteFile().getParentFile(), f[5]);
                tracks.add(t);
            }
        }
    }

    // ---- requests

    public void handle(HttpExchange ex) throws IOException {
        int status;
        String key = ex.getRequestHeaders().getFirst("X-PUBLIC-KEY");
        if (key != null) {
            identities.add(key + " " + ex.getRequestHeaders().getFirst("X-IMEI"));
        }
        try {
            status = route(ex);
        } catch (Exception e) {
            status = send(ex, 500, "text/plain; charset=UTF-8", utf8("server error: " + e));
        }
        if (verbose) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status
                    + (key != null ? " (X-PUBLIC-KEY " + key.length() + " chars)" : ""));
        }
        ex.close();
    }

    private int route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String base = "http://" + host(ex);

        if (path.startsWith("/preview/") && path.endsWith(".wav")) {
            Track t = track(path.substring(9, path.length() - 4));
            return t == null ? notFound(ex) : send(ex, 200, "audio/x-wav", preview(readWav(t)));
        }
        if (path.startsWith("/content/") && path.endsWith(".sdc")) {
            Track t = track(path.substring(9, path.length() - 4));
            return t == null ? notFound(ex) : sendRange(ex, container(t, base));
        }
        if (path.equals("/licence")) {
            Track t = track(q.get("id"));
            if (q.get("subscription") != null) {
                return send(ex, 403, "text/plain; charset=UTF-8", utf8("Licence refused: no subscription is paid"));
            }
            return t == null ? notFound(ex)
                    : send(ex, 403, "text/plain; charset=UTF-8", utf8("Licence refused: " + t.title + " is not paid"));
        }
        if (path.startsWith("/jmp/")) {
            return jmp(ex, path.substring(5), q, base);
        }
        for (Store store : stores) {
            String root = "/" + store.path;
            if (path.equals(root)) {
                return page(ex, startPage(store, base));
            }
            if (path.startsWith(root + "/")) {
                return storePage(ex, store, path.substring(root.length() + 1), q, base);
            }
        }
        return notFound(ex);
    }

    private int storePage(HttpExchange ex, Store store, String what, Map<String, String> q, String base)
            throws Exception {
        String root = base + "/" + store.path;
        if (what.equals("list")) {
            return page(ex, listPage(root, q.get("genre"), q.get("artist")));
        }
        if (what.equals("web")) {
            return send(ex, 200, "text/html; charset=UTF-8", utf8(webPage(store)));
        }
        if (what.equals("subscription")) {
            return page(ex, lines("generic_link_page://", "subscriptionMetaLicense").append(store.name)
                    .append(" subscription\n").append(base).append("/licence?subscription=").append(store.path)
                    .append('\n').append(store.name).append("\nSubscription\n").toString());
        }
        Track t = track(q.get("id"));
        if (t == null) {
            return notFound(ex);
        }
        if (what.equals("track")) {
            return page(ex, trackPage(root, t));
        }
        if (what.equals("preview")) {
            return page(ex, linkPage("preview", base + "/preview/" + t.id + ".wav", t));
        }
        if (what.equals("download")) {
            return page(ex, linkPage("download", base + "/content/" + t.id + ".sdc", t));
        }
        if (what.equals("buy")) {
            return page(ex, buyPage(root, t));
        }
        return notFound(ex);
    }

    // ---- shop pages (JOBS.md 6.2): line 0 the type, line 1 the title, then pairs of label and link

    private String startPage(Store store, String base) throws UnsupportedEncodingException {
        String root = base + "/" + store.path;
        StringBuilder page = lines("generic_list_page://" + store.path, store.name);
        pair(page, "<B>By " + store.browseBy, "");
        Map<String, Integer> groups = new LinkedHashMap<String, Integer>();
        for (Track t : tracks) {
            Integer n = groups.get(t.group(store.browseBy));
            groups.put(t.group(store.browseBy), n == null ? 1 : n + 1);
        }
        for (Map.Entry<String, Integer> g : groups.entrySet()) {
            pair(page, "<shopImage1>" + g.getKey() + " (" + g.getValue() + ")",
                    root + "/list?" + ("artist".equals(store.browseBy) ? "artist=" : "genre=") + enc(g.getKey()));
        }
        pair(page, "All tracks (" + tracks.size() + ")", root + "/list");
        pair(page, "Shop website", "wapbrowser@" + root + "/web");
        pair(page, "Shop website (XHTML)", "sdcXHTMLbrowser@" + root + "/web");
        pair(page, "Subscription licence", root + "/subscription");
        return page.toString();
    }

    private String listPage(String root, String genre, String artist) {
        String title = genre != null ? genre : artist != null ? artist : "All tracks";
        StringBuilder page = lines("generic_list_page://list", title);
        int n = 0;
        for (Track t : tracks) {
            if ((genre == null || genre.equals(t.genre)) && (artist == null || artist.equals(t.artist))) {
                pair(page, t.title + " - " + t.artist, root + "/track?id=" + t.id);
                n++;
            }
        }
        if (n == 0) {
            pair(page, "No tracks", "");
        }
        return page.toString();
    }

    private String trackPage(String root, Track t) {
        StringBuilder page = lines("generic_list_page://track", t.title);
        pair(page, "<B>" + t.title, "");
        pair(page, "Artist: " + t.artist, "");
        pair(page, "Album: " + t.album, "");
        pair(page, "Genre: " + t.genre, "");
        pair(page, "Price: " + t.price, "");
        pair(page, "Preview", root + "/preview?id=" + t.id);
        pair(page, "Buy (" + t.price + ")", root + "/buy?id=" + t.id);
        pair(page, "Download", root + "/download?id=" + t.id);
        return page.toString();
    }

    /** [1] type, [2] the local file name, [3] the file, [4] artist, [5] title. */
    private static String linkPage(String type, String file, Track t) {
        return lines("generic_link_page://", type).append(fileName(t)).append('\n').append(file).append('\n')
                .append(t.artist).append('\n').append(t.title).append('\n').toString();
    }

    /** The name a download of the track is saved under: one per track. */
    private static String fileName(Track t) {
        return t.title + " - " + t.artist;
    }

    /** Billing stand-in: no payment is ever made, so every purchase answers unpaid. */
    private String buyPage(String root, Track t) {
        StringBuilder page = lines("generic_list_page://buy", "Payment");
        pair(page, "<B>Not paid", "");
        pair(page, t.title + " - " + t.artist + ": " + t.price, "");
        pair(page, "The payment was not completed (unpaid).", "");
        pair(page, "Back to the track", root + "/track?id=" + t.id);
        return page.toString();
    }

    private String webPage(Store store) {
        StringBuilder html = new StringBuilder("<html><head><title>").append(esc(store.name))
                .append("</title></head><body><h1>").append(esc(store.name)).append("</h1><ul>");
        for (Track t : tracks) {
            html.append("<li>").append(esc(t.title + " - " + t.artist + " (" + t.price + ")")).append("</li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    // ---- JMP texts (JOBS.md 6.4)

    private int jmp(HttpExchange ex, String what, Map<String, String> q, String base) throws IOException {
        Track t = q.get("track") == null && what.equals("message") ? tracks.get(tracks.size() - 1) : track(q.get("track"));
        if (t == null) {
            return notFound(ex);
        }
        String trackPage = base + "/" + stores.get(0).path + "/track?id=" + t.id;
        String text;
        if (what.equals("download")) {
            text = "startdownload\n" + base + "/content/" + t.id + ".sdc\n" + trackPage + "\n"
                    + t.title + "\n" + t.artist + "\n" + fileName(t) + "\n";
        } else if (what.equals("preview")) {
            text = "startpreview\n" + base + "/preview/" + t.id + ".wav\n" + trackPage + "\n"
                    + t.title + "\n" + t.artist + "\n";
        } else if (what.equals("message")) {
            text = "showmessage\nNew in the shop\n" + t.title + " by " + t.artist + " (" + t.price + ")\n"
                    + trackPage + "\nOpen\nHome\n";
        } else {
            return notFound(ex);
        }
        return send(ex, 200, "text/plain; charset=UTF-8", utf8(text));
    }

    // ---- audio and container (JOBS.md 6.3)

    private static Wav readWav(Track t) throws IOException {
        Wav w = new Wav();
        w.bytes = Files.readAllBytes(t.media.toPath());
        byte[] b = w.bytes;
        if (b.length < 12 || !new String(b, 0, 4, "ISO-8859-1").equals("RIFF")
                || !new String(b, 8, 4, "ISO-8859-1").equals("WAVE")) {
            throw new IOException("not a WAV file: " + t.media);
        }
        for (int at = 12; at + 8 <= b.length; ) {
            String id = new String(b, at, 4, "ISO-8859-1");
            int size = le32(b, at + 4);
            if (id.equals("fmt ")) {
                w.byteRate = le32(b, at + 16);
                w.blockAlign = (b[at + 20] & 0xff) | (b[at + 21] & 0xff) << 8;
            } else if (id.equals("data")) {
                w.dataOffset = at + 8;
                w.dataLength = Math.min(size, b.length - w.dataOffset);
                break;
            }
            at += 8 + size + (size & 1);
        }
        if (w.dataOffset == 0 || w.byteRate <= 0 || w.blockAlign <= 0) {
            throw new IOException("no PCM data in " + t.media);
        }
        return w;
    }

    /** The WAV cut to its first half, at most PREVIEW_SECONDS long. */
    private static byte[] preview(Wav w) {
        int length = Math.min(w.dataLength / 2, w.byteRate * PREVIEW_SECONDS);
        return cut(w, length - length % w.blockAlign);
    }

    /** The WAV with its data chunk cut to the given length, sizes in the header mended. */
    private static byte[] cut(Wav w, int dataLength) {
        byte[] out = new byte[w.dataOffset + dataLength];
        System.arraycopy(w.bytes, 0, out, 0, out.length);
        putLe32(out, 4, out.length - 8);
        putLe32(out, w.dataOffset - 4, dataLength);
        return out;
    }

    private byte[] container(Track t, String base) throws Exception {
        byte[] built = containers.get(t.id);
        if (built != null) {
            return built;
        }
        Wav w = readWav(t);
        byte[] media = cut(w, w.dataLength);
        int quarter = w.dataLength / 4;
        int publicLength = w.dataOffset + quarter - quarter % w.blockAlign;
        byte[] secret = new byte[media.length - publicLength];
        System.arraycopy(media, publicLength, secret, 0, secret.length);

        // the protected part, encrypted under the content key in ECB mode as the client's content
        // ciphers run; a digest of the plain part forms the key block (container.length.java)
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, contentKey);
        byte[] ciphered = cipher.doFinal(secret);
        byte[] digest = sha256(secret);
        // the content key, RSA/PKCS#1-wrapped for the server's own public key ("x" e "x" n, in the
        // client's hex form): the device finds no secret key for its own public key (DRM error 10)
        Cipher wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        wrap.init(Cipher.ENCRYPT_MODE, serverKeys.getPublic());
        java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) serverKeys.getPublic();

        Map<String, String> h = new LinkedHashMap<String, String>();
        h.put("track.id", "" + t.id);
        h.put("track.title", t.title);
        h.put("track.artist", t.artist);
        h.put("track.album.name", t.album);
        h.put("track.genre", t.genre);
        h.put("track.number", "" + t.id);
        h.put("track.mime", "audio/x-wav");
        h.put("track.playrate", "" + w.byteRate);
        h.put("track.len.public", "" + publicLength);
        h.put("track.len.private.plain", "" + secret.length);
        h.put("track.len.private.ciphered", "" + ciphered.length);
        h.put("container.length.java", "" + digest.length);
        h.put("cover.length", "0");
        h.put("cipher.algorithm", "AES");
        h.put("cipher.publicKey.1", "x" + hex(pub.getPublicExponent().toByteArray()) + "x" + hex(pub.getModulus().toByteArray()));
        h.put("cipher.secretKey.1", hex(wrap.doFinal(contentKey.getEncoded())));
        h.put("license.type", "unlimitedPlayback");
        h.put("shop.getLicense.url", base + "/licence?id=" + t.id);
        h.put("server.date", serverDate);
        StringBuilder header = new StringBuilder("encoding=UTF-8\n");
        for (Map.Entry<String, String> e : h.entrySet()) {
            header.append(e.getKey()).append('=').append(e.getValue().replace('#', ' ')).append('\n');
        }
        byte[] head = utf8(header.toString());

        built = new byte[head.length + 1 + digest.length + publicLength + ciphered.length];
        int at = 0;
        for (byte[] part : new byte[][] { head, new byte[1], digest, media }) {
            int n = part == media ? publicLength : part.length;
            System.arraycopy(part, 0, built, at, n);
            at += n;
        }
        System.arraycopy(ciphered, 0, built, at, ciphered.length);
        containers.put(t.id, built);
        return built;
    }

    // ---- helpers

    private static StringBuilder lines(String type, String title) {
        return new StringBuilder(type).append('\n').append(title).append('\n');
    }

    private static void pair(StringBuilder page, String label, String link) {
        page.append(label).append('\n').append(link).append('\n');
    }

    private int page(HttpExchange ex, String body) throws IOException {
        return send(ex, 200, "text/plain; charset=UTF-8", utf8(body));
    }

    private Track track(String id) {
        try {
            int n = Integer.parseInt(id);
            return n >= 1 && n <= tracks.size() ? tracks.get(n - 1) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : "localhost:" + ex.getLocalAddress().getPort();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /** Answers "Range: bytes=-n" (the client's resume) with the last n bytes, else the whole body. */
    private static int sendRange(HttpExchange ex, byte[] body) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        if (range != null && range.startsWith("bytes=-")) {
            int n = Math.min(Integer.parseInt(range.substring(7).trim()), body.length);
            byte[] tail = new byte[n];
            System.arraycopy(body, body.length - n, tail, 0, n);
            ex.getResponseHeaders().set("Content-Range", "bytes " + (body.length - n) + "-" + (body.length - 1) + "/" + body.length);
            return sendPaced(ex, 206, tail);
        }
        return sendPaced(ex, 200, body);
    }

    /** Sends a container's bytes, a tenth of the rate every tenth of a second when a rate is set. */
    private static int sendPaced(HttpExchange ex, int status, byte[] body) throws IOException {
        if (rate <= 0) {
            return send(ex, status, "application/octet-stream", body);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        int step = Math.max(1, rate / 10);
        for (int at = 0; at < body.length; at += step) {
            out.write(body, at, Math.min(step, body.length - at));
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IOException("interrupted");
            }
        }
        out.close();
        return status;
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
        return status;
    }

    private static int notFound(HttpExchange ex) throws IOException {
        return send(ex, 404, "text/plain; charset=UTF-8", utf8("Not found: " + ex.getRequestURI()));
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Bytes in the client's hex form: each byte plus 128 as two upper-case hex digits. */
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x + 128));
        }
        return s.toString();
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static void putLe32(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >>> (8 * i));
        }
    }
}
