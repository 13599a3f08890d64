/*
 * Static helpers for streams, text and formatting. They read whole or fixed-length streams, split
 * lines, read and write key=value properties, URL-encode to UTF-8 percent escapes, turn "<BR>"
 * tags into newlines, and render sizes, dates and errors as text. readLines and loadProperties
 * build on readBytes, formatSize builds on formatFraction, and urlEncode builds on toHexDigit. The
 * shared state is the debug flag read by describeError, keepTrailingLine read by readLines, and
 * the last power-timer reset time.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class StreamUtil {
    private static long lastResetTime = 0L;
    private static boolean debug = false;
    private static boolean keepTrailingLine = false;

    public static void setDebug(boolean flag) {
        debug = flag;
    }

    public static byte[] readBytes(InputStream is, int n) throws IOException {
        // n is the exact number of bytes expected, or -1 to read until end of stream; any other
        // negative n fails when the array is allocated. The stream is not closed here.
        if (n != -1) {
            final byte[] array = new byte[n];

            int n3;
            int n2;
            for (n2 = n3 = 0; n3 < n && (n2 = is.read(array, n3, n - n3)) != -1; n3 += n2) {
            }

            // A stream that ends early throws instead of returning a short array.
            if (n3 != n) {
                throw new IOException("Unexpected EOF!");
            }

            return array;
        } else {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] b = new byte[1024];

            int n4 = 0;
            while ((n4 = is.read(b)) != -1) {
                out.write(b, 0, n4);
            }
            out.flush();

            return out.toByteArray();
        }
    }

    public static String[] readLines(InputStream is, int n, String encoding) throws IOException {
        final byte[] bytes = readBytes(is, n);
        if (encoding == null) {
            encoding = "ISO8859_1";
        }

        final String s = new String(bytes, encoding);
        final Vector<String> vector = new Vector<>();
        int n3 = 0;

        int n4;
        int n2;
        // Splits on '\n' and trims each line, which also drops a '\r' before it: "a\r\nb" gives
        // "a" and "b".
        for (n2 = s.length(); n3 < n2 && (n4 = s.indexOf(10, n3)) != -1; n3 = n4 + 1) {
            final String substring = s.substring(n3, n4);
            vector.addElement(substring.trim());
        }


        // Text after the last newline is added untrimmed. Text ending in a newline adds no empty
        // last line unless keepTrailingLine is set.
        if (n3 != n2 || keepTrailingLine) {
            vector.addElement(s.substring(n3, s.length()));
        }


        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        // The stream is closed only when reading succeeded; an exception from readBytes leaves it
        // open.
        is.close();

        return array;
    }

    public static String toPropertiesString(final Hashtable hashtable) {
        final StringBuffer sb = new StringBuffer();
        final Enumeration keys = hashtable.keys();

        while (keys.hasMoreElements()) {
            // Lines come out in the Hashtable's enumeration order, with no escaping of keys or
            // values.
            final String s = keys.nextElement().toString();
            final String s2 = hashtable.get(s).toString();
            sb.append(s).append('=').append(s2).append('\n');
        }


        return sb.toString();
    }

    public static Hashtable loadProperties(final InputStream inputStream) throws Exception {
        final byte[] bytes = readBytes(inputStream, -1);
        return parseProperties(new String(bytes, "ISO8859_1"));
    }

    public static Hashtable parseProperties(String s) throws Exception {
        final Hashtable<String, String> ht = new Hashtable<>();
        final Tokenizer stringSplitter = new Tokenizer(s, '\n');

        Tokenizer pairSplitter = null;
        while (stringSplitter.hasMore()) {
            s = stringSplitter.nextToken().trim();
            // Lines shorter than three characters after trimming, and lines starting with '#', are
            // skipped.
            if (s.length() >= 3 && s.charAt(0) != '#') {
                if (pairSplitter == null) {
                    pairSplitter = new Tokenizer(s, '=');
                } else {
                    pairSplitter.reset(s, '=');
                }

                if (!pairSplitter.hasMore()) {
                    throw new Exception("error while parsing line: " + s);
                }

                // A repeated key overwrites the earlier value.
                final String s2 = pairSplitter.nextToken().trim();
                // '#' in a value stands for a line break
                ht.put(s2, pairSplitter.rest().trim().replace('#', '\n'));
            }
        }

        return ht;
    }

    public static final void resetPowerTimer() {
        final long currentTimeMillis;
        if (PlatformFlags.isIntentJte &&
                (currentTimeMillis = System.currentTimeMillis()) > lastResetTime + 30000L) {
            // The returned value is not used; only the lookup is made.
            System.getProperty("intent.power.device.resettimer");
            lastResetTime = currentTimeMillis;
        }
    }

    public static final TrackMetadata readMetadata(final String s, final boolean skip) throws Exception {
        InputStream stream = null;
        TrackMetadata container;
        try {
            stream = AppBase.getInstance().openStorage(s).openInput();
            (container = new TrackMetadata()).parseHeader(stream, skip);
        } catch (Exception ignored) {
            container = null;
        }

        // The stream is closed outside the try, so it is closed whether or not parsing failed.
        if (stream != null) {
            stream.close();
        }

        if (container == null) {
            // Any failure while opening or parsing surfaces as this IOException, with the
            // localized message and the path.
            throw new IOException(AppBase.getString("playlist.err.containerCorrupt") + ' ' + s);
        }

        return container;
    }

    private static final String BR_TAG = "<BR>";

    public static String convertBrToNewlines(final String s) {
        int indexOf = -1;
        if ((indexOf = s.indexOf(BR_TAG)) == -1) {
            return s;
        }
        int n = 0;
        final StringBuffer sb = new StringBuffer();
        // Each text before a tag is followed by '\n', and an empty one becomes " \n", so
        // "a<BR><BR>b" gives "a\n \nb". Matching is case-sensitive.
        for (int i = indexOf; i != -1; i = s.indexOf(BR_TAG, n)) {
            final String substring;
            if ((substring = s.substring(n, i)).length() == 0) {
                sb.append(" \n");
            } else {
                sb.append(substring).append('\n');
            }
            n = i + BR_TAG.length();
        }

        // Text after the last tag is kept, so a string ending in a tag ends in a newline.
        if (n != s.length()) {
            sb.append(s.substring(n, s.length()));
        }

        return sb.toString();
    }

    public static final String describeError(final Throwable t, int n) {
        if (!debug) {
            String message;
            // A missing or empty message, or one that only repeats toString(), is replaced by
            // "Code n". Errors also get their class name, so an OutOfMemoryError with no message
            // and n = 5 gives "java.lang.OutOfMemoryError Code 5".
            if ((message = t.getMessage()) == null || message.equals(t.toString()) || message
                    .length() == 0) {
                message = "Code " + n;
            }

            if (t instanceof Error) {
                message = t.getClass().getName() + " " + message;
            }

            return message;
        } else {
            return t.toString() + " Code " + n;
        }
    }

    /**
     * Gives whole units plus three truncated, zero-padded decimals, or whole units alone when the
     * division is exact: 1536 / 1024 gives "1.500", 1025 / 1024 gives "1.000" and 2048 / 1024
     * gives "2".
     */
    private static String formatFraction(long n, final int n2) {
        final long n3 = n / n2;
        if ((n %= n2) == 0L) {
            return "" + n3;
        }
        String s;
        if ((n = n * 1000L / n2) < 10L) {
            s = "00" + n;
        } else if (n < 100L) {
            s = "0" + n;
        } else {
            s = "" + n;
        }

        return n3 + "." + s;
    }

    public static String formatSize(final long n, final boolean b) {
        if (n < 1024L) {
            return "" + n + ' ' + AppBase.getString("unit.bytes");
        }

        int n2 = 0;
        String s = null;
        // The unit is the largest of KB, MB and GB not above n, with divisors 1024, 1048576 and
        // 1073741824.
        if (n < 1048576L) {
            n2 = 1024;
            s = "unit.kb";
        } else if (n < 1073741824L) {
            n2 = 1048576;
            s = "unit.mb";
        } else {
            n2 = 1073741824;
            s = "unit.gb";
        }

        final String translate = AppBase.getString(s);
        String formatFraction = formatFraction(n, n2) + ' ' + translate;

        // With b, the exact byte count is appended in parentheses after the scaled value, with the
        // localized unit names.
        if (b) {
            formatFraction = formatFraction + " (" + n + ' ' + AppBase.getString("unit.bytes") +
                    ')';
        }

        return formatFraction;
    }

    /**
     * Formats a time in milliseconds as "yyyy-MM-dd" (withDate), "HH:mm" (withTime) or both
     * separated by a space, in the named time zone, or in the default one when zone is null.
     */
    public static String formatDate(final long time, final String zone, final boolean withDate,
            final boolean withTime) {
        final Calendar c = zone == null ? Calendar.getInstance()
                : Calendar.getInstance(java.util.TimeZone.getTimeZone(zone));
        c.setTime(new java.util.Date(time));
        final StringBuffer sb = new StringBuffer();
        if (withDate) {
            sb.append(c.get(Calendar.YEAR)).append('-');
            // Calendar months are zero-based, so one is added.
            appendTwoDigits(sb, c.get(Calendar.MONTH) + 1).append('-');
            appendTwoDigits(sb, c.get(Calendar.DAY_OF_MONTH));
        }
        if (withTime) {
            if (withDate) {
                sb.append(' ');
            }
            appendTwoDigits(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
            appendTwoDigits(sb, c.get(Calendar.MINUTE));
        }
        return sb.toString();
    }

    private static StringBuffer appendTwoDigits(final StringBuffer sb, final int n) {
        if (n < 10) {
            sb.append('0');
        }
        return sb.append(n);
    }

    public static String urlEncode(final String s) {
        final String s2 = "UTF-8";
        final StringBuffer sb = new StringBuffer();

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean b = false;

        OutputStreamWriter os2;
        try {
            os2 = new OutputStreamWriter(out, s2);
        } catch (UnsupportedEncodingException e) {
            // If the UTF-8 writer cannot be made, the input is returned unencoded.
            AppBase.logError(3242323, e);
            return s;
        }

        for (int n = 0, length2;
             n < (length2 = s.length()); ++n) {
            char c;
            // Letters, digits and . - * _ are copied as they are, and a space becomes '+';
            // everything else becomes percent-escaped UTF-8 bytes.
            if ((c = s.charAt(n)) >= 'a' && c <= 'z' || (c >= 'A' && c <= 'Z') ||
                    (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '*' || c == '_') {
                sb.append(c);
                b = true;
            } else if (c == ' ') {
                sb.append('+');
                b = true;
            } else {
                try {
                    // A new writer is made at the start of each run of escaped characters. Within
                    // a run the writer is kept and out is reset after each character, so only that
                    // character's bytes are escaped.
                    if (b) {
                        os2 = new OutputStreamWriter(out, s2);
                        b = false;
                    }

                    os2.write(c);
                    // A high surrogate followed by a low one is written as a pair, so the encoder
                    // emits one four-byte sequence; U+1F600 becomes "%F0%9F%98%80".
                    if (c >= '\ud800' && c <= '\udbff' && n + 1 < s.length()) {
                        final char char1;
                        if ((char1 = s.charAt(n + 1)) >= '\udc00' && char1 <= '\udfff') {
                            os2.write(char1);
                            ++n;
                        }
                    }

                    os2.flush();

                    final byte[] byteArray = out.toByteArray();

                    for (int i = 0; i < byteArray.length; ++i) {
                        sb.append('%');
                        // The mask drops the sign-extended bits of negative bytes: 0xC3 gives 'C'
                        // and '3', so "é" becomes "%C3%A9".
                        sb.append(toHexDigit(byteArray[i] >> 4 & 0xF));
                        sb.append(toHexDigit(byteArray[i] & 0xF));
                    }
                } catch (Exception e2) {
                    // A character that fails to encode is logged and replaced by '+'.
                    AppBase.logError(434233431, e2);
                    sb.append('+');
                }

                out.reset();
            }
        }

        return sb.toString();
    }

    private static char toHexDigit(final int n) {
        if (n < 10) {
            // 48 and 65 are the character codes of '0' and 'A', which gives uppercase hex digits.
            return (char) (48 + n);
        }
        return (char) (65 + n - 10);
    }

    public static long skipBytes(final InputStream inputStream, final long n) throws IOException {
        long n2 = 0L;
        final byte[] b = new byte[512];
        int read;
        // Reads into a 512-byte buffer and discards it. The result is the number of bytes actually
        // passed, which is less than n when the stream ends first.
        while (n2 < n && (read = inputStream.read(b, 0, (int) Math.min(b.length, n - n2))) >= 0) {
            n2 += read;
        }

        return n2;
    }
}
