/*
 * Parses a container header from a stream and answers queries about its integer and text
 * properties. decodeStream reads the header, stores its properties and header length, and returns
 * a stream positioned at the body. The size and offset getters depend on that header length, so
 * they are meaningful only after decodeStream has run. Each integer value is parsed on demand from
 * the string table by parseIntProperty.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ContainerProperties {
    public Hashtable properties = new Hashtable();
    /**
     * Byte count of the header including its zero terminator; 0 until decodeStream completes.
     */
    private int headerLength = 0;
    public String encoding = null;
    private static final byte[] encodingPrefix = "encoding=".getBytes();

    public final InputStream decodeStream(InputStream is) throws Exception {
        // Reset so that a header without an encoding line leaves null rather than a value from an
        // earlier call.
        encoding = null;

        byte[] buf = new byte[512];

        int bytesRead = 0;

        byte[] remainingBuf = null;

        int b = -1;

        ByteArrayOutputStream headerBytes = new ByteArrayOutputStream(4096);
        boolean headerEnd = false;

        while (true) {
            // Reads in 512-byte chunks until a zero byte marks the end of the header; EOF before
            // that zero is an error.
            bytesRead = is.read(buf);
            if (bytesRead == -1) {
                throw new IOException("Unexpected EOF");
            }

            for (int i = 0; i < bytesRead; i++) {
                b = buf[i];

                if (b == 0) {
                    // Bytes after the zero in this chunk already belong to the body, so they are
                    // saved for the returned stream.
                    int remainingBufLength = bytesRead - i - 1;

                    if (remainingBufLength > 0) {
                        remainingBuf = new byte[remainingBufLength];
                        System.arraycopy(buf, i + 1, remainingBuf, 0, remainingBufLength);
                    }

                    headerBytes.write(buf, 0, i);
                    headerEnd = true;
                    // Counts the zero terminator too: a header "a=1" followed by 0 gives
                    // headerLength 4.
                    headerLength = headerBytes.size() + 1;
                    break;
                }
            }

            if (headerEnd) {
                break;
            }

            headerBytes.write(buf, 0, bytesRead);
        }

        byte[] buffer = headerBytes.toByteArray();

        int keyStart = 0;

        // An optional first line "encoding=<name>" selects the charset; the header must be
        // strictly longer than the prefix for it to be checked.
        if (buffer.length > encodingPrefix.length) {
            boolean hasEnc = true;

            for (int i = 0; i < encodingPrefix.length; i++) {
                if (buffer[i] != encodingPrefix[i]) {
                    hasEnc = false;
                    break;
                }
            }

            if (hasEnc) {
                keyStart = encodingPrefix.length;

                int i = keyStart;
                for (i = keyStart; i < buffer.length; i++) {
                    // The encoding value runs to the first newline byte, and the properties start
                    // just after it.
                    if (buffer[i] == 10) {
                        break;
                    }
                }

                encoding = new String(buffer, keyStart, i - keyStart);
                keyStart = i + 1;
            }
        }

        // Without an encoding line, the header text is decoded as ISO8859_1.
        String coding = (encoding == null) ? "ISO8859_1" : encoding;

        properties = StreamUtil.parseProperties(new String(buffer, keyStart, buffer.length - keyStart, coding));
        // Drops any "encoding" key so that it is not treated as a container property.
        properties.remove("encoding");

        InputStream source = is;

        if (remainingBuf != null) {
            // The saved body bytes are passed ahead of the unread remainder of is.
            source = new ChainedInputStream(new InputStream[] {new ByteArrayInputStream(remainingBuf),
				is});
        }

        return source;
    }

    public static final int parseIntProperty(String subject, Hashtable target)
        throws Exception {
        Object val = target.get(subject);

        if (val == null) {
            // A missing trackLenPublic counts as 0; any other missing key throws.
            if (subject.equals(PropertyKeys.trackLenPublic)) {
                return 0;
            } else {
                throw new Exception("Property " + subject + " not found in container");
            }
        }

        try {
            return Integer.parseInt((String)val);
        } catch (Exception ex) {
            throw new Exception("Property " + subject + " isn't an integer " +
                ex.toString());
        }
    }

    public final int getIntProperty(String name) throws Exception {
        return parseIntProperty(name, properties);
    }

    public final String getFirstProperty() {
        String value = (String)properties.get(PropertyKeys.trackArtist);

        return (value == null) ? null : value.trim();
    }

    public final String getSecondProperty() {
        String value = (String)properties.get(PropertyKeys.trackTitle);

        return (value == null) ? null : value.trim();
    }

    public final int getOffset() {
        int hashLen = 0;

        try {
            // A drmHash that fails to parse is logged and counted as 0. For example, headerLength
            // 4 and drmHash "20" give 24.
            if (properties.get(PropertyKeys.drmHash) != null) {
                hashLen = getIntProperty(PropertyKeys.drmHash);
            }
        } catch (Exception ex) {
            Application.logError(64243626, ex);
        }

        return headerLength + hashLen;
    }

    public final int getRetryCount() {
        try {
            // Any lookup or parse failure yields 0.
            return getIntProperty(PropertyKeys.coverLength);
        } catch (Exception ex) {
            return 0;
        }
    }

    public final String getKeyValue() {
        return (String)properties.get(PropertyKeys.trackMime);
    }

    public final int getDuration() throws Exception {
        // Integer division, so 3000 + 5000 at play rate 8 gives 1000; a play rate of 0 throws
        // ArithmeticException.
        return (getIntProperty(PropertyKeys.trackLenPublic) +
        getIntProperty(PropertyKeys.trackLenPrivatePlain)) /
        getIntProperty(PropertyKeys.trackPlayRate);
    }

    public final int getTotalSize() throws Exception {
        int drmHashLength = 0;

        // Unlike getOffset, a drmHash that is present but not an integer throws here.
        if (properties.get(PropertyKeys.drmHash) != null) {
            drmHashLength = getIntProperty(PropertyKeys.drmHash);
        }

        return headerLength + drmHashLength +
            getIntProperty(PropertyKeys.containerLengthJava) +
            getIntProperty(PropertyKeys.trackLenPublic) +
            getIntProperty(PropertyKeys.trackLenPrivateCiphered);
    }
}
