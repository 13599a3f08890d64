/*
 * Holds one pair of keys in static fields that every instance shares, and uses it to register a
 * device and open protected tracks. initialize() gets keys from the host and checks them with a
 * round trip. It then encrypts them under auth data from the subclass's readAuthData, writes them
 * as the registration file and reads the file back to compare. validate() reloads the keys from
 * that file whenever either field is null. createPlayer picks a handler, loads keys for the track
 * and wraps the stream so its private part is decoded. register() installs this instance as
 * primary handler and agent context, which createPlayer reads back through DrmAgent.getContext().
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class LicenseManager2 extends DrmContainerReader {

    private DrmHost source = null;
    /**
     * Static, so each instance sees the same keys; every failure path here clears keyInfo and
     * keyData together.
     */
    private static HexPair keyInfo = null;
    private static KeyBundleSource keyData = null;

    public LicenseManager2(DrmHost source) {
        this.source = source;
    }

    public void register() {
        DrmContainerReader.setPrimaryHandler(this);
        DrmAgent.setContext(this);
    }

    /**
     * Returns validate's error text when keys cannot be loaded, otherwise the keyInfo text.
     */
    public final String getId() {
        String error;
        if ((error = validate()) != null) {
            return error;
        }
        if (keyInfo == null) {
            // parseKeyData returns null without loading anything for a missing or short
            // registration, so keyInfo can still be null here; the concatenation yields the
            // four-letter string "null", not a null reference.
            return "" + null;
        }
        return keyInfo.toString();
    }

    public final KeyBundleSource createKeySpec() {
        return keyData;
    }

    /**
     * generate() must run before keyBundle() and hexPair() are read; any failure, including a null
     * source, surfaces as DrmException 51.
     */
    private final void loadKeys() throws DrmException {
        try {
            source.generate();
            keyData = source.keyBundle();
            keyInfo = source.hexPair();
        } catch (Exception x) {
            throw new DrmException(51, x.toString());
        }
    }

    // round-trips a known phrase through both keys
    private static void verifyKeys() throws DrmException {
        try {
            byte[] phrase = "A quick brown fox jumps over the lazy dog".getBytes();
            CipherWrapper cipher = new CipherWrapper(keyInfo);
            phrase = cipher.transform(phrase);
            CipherWrapper cip = new CipherWrapper(keyData);
            phrase = cip.transform(phrase);
            if (!new String(phrase).equals("A quick brown fox jumps over the lazy dog")) {
                throw new Exception("KNC");
            }
        } catch (Exception x) {
            // Clearing both fields makes the next validate() reload keys from the registration
            // file instead of reusing keys that failed the round trip.
            keyData = null;
            keyInfo = null;
            throw new DrmException(52, x.toString());
        }
    }

    /**
     * Writes the keyInfo text as the first line, then one hex line per key array, each ending in a
     * newline; keyInfo and keyData must already be set, as loadKeys leaves them.
     */
    private static String serializeKeys() {
        StringBuffer regData = new StringBuffer(keyInfo.toString()).append('\n');
        byte[][] bkeys = keyData.getKeys();
        for (int i = 0; i < bkeys.length; i++) {
            regData.append(HexCodec.bytesToHex(bkeys[i])).append('\n');
        }
        return regData.toString();
    }

    /**
     * The key is the auth data padded to 24 bytes; parseKeyData reverses this with the same key
     * and flags that differ only in the second argument.
     */
    private final byte[] encryptRequest(String data) throws DrmException {
        try {
            byte[] keyBuf = fetchAuthData();
            ByteTransformer bt = new ByteTransformer(padKey(keyBuf), true, true);
            return bt.process(data.getBytes());
        } catch (Exception x) {
            DrmAgent.logErrorWithCause(20034, x);
            throw new DrmException(54, x.toString());
        }
    }

    final public void initialize() throws Exception {
        // fetchAuthData runs before any key generation, so missing auth data fails before the
        // static fields are touched.
        clearSession();
        fetchAuthData();
        loadKeys();
        verifyKeys();
        byte[] data = encryptRequest("dummy\n" + serializeKeys());
        RegistrationFile.register(data);
        byte[] check = RegistrationFile.loadRegistration();
        // Reading the file back and comparing byte by byte confirms the write; on a mismatch the
        // keys are cleared so that unsaved keys are not used.
        if (check.length != data.length) {
            keyData = null;
            keyInfo = null;
            throw new IOException("KPWE a: " + check.length + "!=" + data.length);
        }
        for (int i = 0; i < data.length; i++) {
            if (data[i] != check[i]) {
                keyData = null;
                keyInfo = null;
                throw new IOException("KPWE b");
            }
        }
    }

    /**
     * Null means no error, even when the input was null or under 500 bytes and nothing was loaded.
     */
    private String parseKeyData(byte[] registry) {
        if (registry != null && registry.length >= 500) {
            try {
                byte[] keyBuf = padKey(fetchAuthData());
                ByteTransformer bt = new ByteTransformer(keyBuf, false, true);
                registry = bt.process(registry);
                // At least ten lines are needed; fewer raises an index exception, which the last
                // catch turns into the registration error plus the exception text.
                String[] lines = HexCodec.splitLines(registry);
                keyInfo = new HexPair(lines[1]);
                byte[][] newKeys = new byte[8][];
                for (int i = 0; i < 8; i++) {
                    newKeys[i] = HexCodec.hexToBytes(lines[i + 2]);
                }
                keyData = new KeyBundleSource(newKeys);
                return null;
            } catch (java.io.IOException error) {
                return getRegistrationError();
            } catch (DrmException error) {
                return error.detail;
            } catch (Exception error) {
                return getRegistrationError() + "\n\nError: " + error;
            }
        }
        return null;
    }

    /**
     * Returns null when keys are usable; otherwise it loads them from the registration file and
     * converts each failure into message text, logged under its own code.
     */
    final public String validate() {
        String crypt;
        if (keyInfo == null || keyData == null) {
            try {
                crypt = parseKeyData(RegistrationFile.loadRegistration());
                return crypt;
            } catch (java.io.IOException error) {
                DrmAgent.logErrorWithCause(215, error);
                return getRegistrationError();
            } catch (DrmException error) {
                DrmAgent.logErrorWithCause(216, error);
                return error.detail;
            } catch (Exception error) {
                DrmAgent.logErrorWithCause(217, error);
                return getRegistrationError() + "\n\nError: " + error;
            }
        } else {
            return null;
        }
    }

    private final String getRegistrationError() {
        return DrmAgent.getIdLabel("err.reg.1");
    }

    /**
     * A null property table returns the raw stream untouched. Otherwise one of three paths sets
     * currentHandler: the secondary handler when there is one and the properties have "vm.type";
     * the context when it is enabled and the properties hold a public key for its id; or else the
     * context, after a device check if it has no subscriber id.
     */
    final public Object createPlayer(StreamSource2 source, Object[] connectStatus, boolean midlet) throws Exception {
        Hashtable props = source.properties;
        InputStream stream = source.openStream();
        if (props == null) {
            return stream;
        }
        InputStream pubStream, prStream;
        LicenseClock currentHandler;
        boolean saved = false;
        if (DrmContainerReader.getSecondaryHandler() != null && props.get("vm.type") != null) {
            LicenseManager2 lm2 = (LicenseManager2) DrmContainerReader.getSecondaryHandler();
            byte[] registry = lm2.readDrmHash(stream, props);
            saved = true;
            String error;
            if ((error = lm2.parseKeyData(registry)) != null) {
                DrmAgent.logError(209, error);
                readContainer(stream, props, connectStatus);
                throw new DrmException(13, "");
            } else {
                ((DrmContainerReader) DrmContainerReader.getSecondaryHandler()).readContainer(stream, props, connectStatus);
                currentHandler = DrmContainerReader.getSecondaryHandler();
            }
        } else {
            if (DrmAgent.getContext().isEnabled() && DrmContainerReader.hasPublicKey(props, DrmAgent.getContext().getId())) {
                readDrmHash(stream, props);
                readContainer(stream, props, connectStatus);
                currentHandler = DrmAgent.getContext();
            } else {
                String error;
                if ((currentHandler = DrmAgent.getContext()).getSubscriberId() == null) {
                    currentHandler.clearSession();
                    currentHandler.checkDevice();
                }
                if (currentHandler instanceof LicenseManager2) {
                    LicenseManager2 lm2 = (LicenseManager2) currentHandler;
                    byte[] registry = readDrmHash(stream, props);
                    // Concatenation turns a missing value into "null", so only an exact
                    // "subscriptionPlayback" sets dl.
                    boolean dl = ("" + props.get("license.type")).equals("subscriptionPlayback");
                    if (!dl && registry != null && registry.length > 100) {
                        // If the keys embedded in the stream fail, or the properties lack a public
                        // key for the id they give, the session is cleared and the keys come from
                        // the registration file instead.
                        if ((error = lm2.parseKeyData(registry)) != null
                                || !DrmContainerReader.hasPublicKey(props, currentHandler.getId())) {
                            currentHandler.clearSession();
                            error = lm2.parseKeyData(RegistrationFile.loadRegistration());
                        }
                        if (error != null) {
                            DrmAgent.logError(210, error);
                            readContainer(stream, props, connectStatus);
                            throw new DrmException(13, "");
                        } else {
                            // Marks these keys as loaded for this track only, so they are dropped
                            // once the track stream is built.
                            saved = true;
                        }
                    } else {
                        if ((error = lm2.parseKeyData(RegistrationFile.loadRegistration())) != null) {
                            DrmAgent.logError(219, error);
                            readContainer(stream, props, connectStatus);
                            throw new DrmException(13, "");
                        }
                    }
                    readContainer(stream, props, connectStatus);
                }
            }
        }
        String error;
        // Re-checks the chosen handler, which reloads from the registration file if its keys were
        // cleared.
        if ((error = currentHandler.validate()) != null) {
            throw new DrmException(11, error);
        }
        try {
            ByteTransformer bt = ((DrmContainerReader) currentHandler).deriveKey(props, midlet);
            int len = DrmContainerReader.getIntProperty("track.len.public", props);
            InputStream track;
            // With a positive "track.len.public", that many leading bytes pass through unchanged
            // and the rest are decoded with the derived cipher; otherwise the whole stream is
            // decoded.
            if (len > 0) {
                pubStream = new LimitedInputStream(stream, source.cached, len);
                prStream = new DecodingInputStream(stream, bt.cipher, 0x800, source.cached);
                track = new ConcatInputStream(new InputStream[]{pubStream, prStream}, source.cached);
            } else {
                prStream = new DecodingInputStream(stream, bt.cipher, 0x800, source.cached);
                track = prStream;
            }
            if (saved) {
                // drop the keys that were loaded for this track
                saved = false;
                keyInfo = null;
                keyData = null;
            }
            // Returns a MediaStreamSource only when the Mobile Media API's DataSource class can be
            // loaded; any Throwable falls back to the plain track stream.
            if (source.required) {
                try {
                    Class.forName("javax.microedition.media.protocol.DataSource");
                    return new MediaStreamSource(source, track, bt.cipher);
                } catch (Throwable t) {
                    return track;
                }
            } else {
                return track;
            }
        } catch (Exception er) {
            if (saved) {
                // drop the keys that were loaded for this track
                keyInfo = null;
                keyData = null;
            }
            throw er;
        }
    }

    /**
     * Supplies the bytes that are padded or cut to 24 and used as the registration key;
     * fetchAuthData rejects null or fewer than 4 bytes.
     */
    public abstract byte[] readAuthData() throws Exception;

    /**
     * Example: a 16-byte input gives a new array with those 16 bytes followed by eight 'A' bytes;
     * a 30-byte input keeps its first 24; a 24-byte input is returned as the same array.
     */
    private static byte[] padKey(byte[] kek) {
        if (kek.length == 24) {
            return kek;
        }
        byte[] buff = new byte[24];
        for (int i = 0; i < 24; i++) {
            if (i < kek.length) {
                buff[i] = kek[i];
            } else {
                buff[i] = 'A';
            }
        }
        return buff;
    }

    private byte[] fetchAuthData() throws DrmException {
        byte[] keyBuf;
        try {
            keyBuf = readAuthData();
        } catch (Exception e) {
            // Sets the inherited errorMessage before throwing, so the cause text stays readable
            // after the exception.
            errorMessage = "213 " + e.toString();
            DrmAgent.logError(213, errorMessage);
            throw new DrmException(56, e.toString());
        }
        if (keyBuf == null || keyBuf.length < 4) {
            errorMessage = "no authentication 214";
            DrmAgent.logError(214, errorMessage);
            throw new DrmException(11, errorMessage);
        } else {
            return keyBuf;
        }
    }
}
