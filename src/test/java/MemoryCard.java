import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Test helper: an application base whose storage is a table of files in memory (the memory card), a
 * file readable while it is written, with empty settings and strings that a test fills.
 */
final class MemoryCard extends AppBase {
    final Hashtable files = new Hashtable();

    static MemoryCard install() {
        AppConfig.setLoadDictionary(false);
        MemoryCard card = new MemoryCard();
        card.init(card, 0, null);
        // Init runs first, then settings, properties and the dictionary are swapped for empty
        // tables, so a test starts from nothing and fills in only what it needs.
        card.config.userSettings = new Hashtable();
        card.config.userProperties = new Hashtable();
        card.config.dictionary = new Dictionary(new Hashtable());
        // Replaces the registry singleton; only ".mp3" gets a MIME type.
        CodecRegistry.instance = new CodecRegistry();
        CodecRegistry.instance.mimeTypes = new Hashtable();
        CodecRegistry.instance.mimeTypes.put(".mp3", "audio/mpeg");
        PlaylistCache.getInstance().clear();
        return card;
    }

    void put(String path, byte[] data) {
        CardFile file = new CardFile();
        // Any earlier file at this path is replaced, not appended to.
        file.write(data, 0, data.length);
        files.put(path, file);
    }

    byte[] data(String path) {
        return ((CardFile) files.get(path)).toByteArray();
    }

    String text(String path) throws Exception {
        // ISO8859_1 maps each byte to one char, so the string is exactly as long as the byte
        // count.
        return new String(data(path), "ISO8859_1");
    }

    public boolean exists(String name) {
        return files.get(name) != null;
    }

    public StreamLoader openConnection(String url, String postData, Hashtable headers, boolean isHttps) {
        return null;
    }

    public boolean isOnline() {
        return false;
    }

    public Storage getDevice() {
        return new Storage() {
            public String getSettingsPath() { return "@rms/"; }
            public int getMaxNameLength() { return 64; }
            // Fixed answer whatever the size asked for.
            public String findMusicDirectory(long size) { return "//c/music/"; }
        };
    }

    public FileStore openStorage(final String name) {
        return new FileStore() {
            public String getName() { return name; }

            public String[] listEntries(Query q) {
                Vector found = new Vector();
                for (Enumeration e = files.keys(); e.hasMoreElements();) {
                    String path = (String) e.nextElement();
                    // Only keys starting with "//" are listed, so entries such as "@rms/" settings
                    // never appear; the order is the Hashtable's, not sorted.
                    if (path.startsWith("//") && q.matches(path)) {
                        found.addElement(path);
                    }
                }
                String[] paths = new String[found.size()];
                found.copyInto(paths);
                return paths;
            }

            public void rename(String s) { files.put(s, files.remove(name)); }
            public boolean delete() { return files.remove(name) != null; }
            public long getSize() { return ((CardFile) files.get(name)).size(); }
            public boolean isDirectory() { return exists(name); }

            public InputStream openInput() throws Exception {
                if (!exists(name)) throw new Exception("no file " + name);
                return ((CardFile) files.get(name)).openStream();
            }

            public OutputStream openOutput() {
                // The new, empty file replaces the entry at once, and streams opened earlier keep
                // reading the old file object.
                CardFile file = new CardFile();
                files.put(name, file);
                return file;
            }

            public OutputStream openTempOutput() {
                // An existing file is reused, so its bytes stay and writing continues after them.
                return exists(name) ? (CardFile) files.get(name) : openOutput();
            }
        };
    }

    /** A file of the card: its readers see what has been written so far. */
    static final class CardFile extends ByteArrayOutputStream implements StreamSource {
        public InputStream openStream() {
            return new InputStream() {
                private int pos;

                public int read() {
                    byte[] one = new byte[1];
                    // Masking with 0xff turns byte -1 into 255, so it is not mistaken for end of
                    // stream.
                    return read(one, 0, 1) < 1 ? -1 : one[0] & 0xff;
                }

                public int read(byte[] b, int off, int len) {
                    // ByteArrayOutputStream's write methods lock this same object, so buf and
                    // count are read consistently.
                    synchronized (CardFile.this) {
                        if (pos >= count) {
                            // Returns -1 once caught up, but a later read sees newer writes: with
                            // 10 bytes written, reads of 4 give 4, 4, 2, then -1; after 3 more
                            // bytes the next read gives 3.
                            return -1;
                        }
                        int n = Math.min(len, count - pos);
                        System.arraycopy(buf, pos, b, off, n);
                        pos += n;
                        return n;
                    }
                }
            };
        }
    }
}
