import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Protected tracks: the container header of a .sdc file and the licence script that a container
 * carries, built here the way the server sends them.
 */
public class DrmTest {
    private static final String SERVER_DATE = "20240102030405";
    private static final byte[] CONTENT_KEY = "0123456789abcdef".getBytes();

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    private static byte[] u32(long v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** A constant of the script's data area: two length bytes, then the text. */
    private static void constant(ByteArrayOutputStream data, String s) {
        data.write(s.length() >> 8);
        data.write(s.length());
        data.write(s.getBytes(), 0, s.length());
    }

    /**
     * A time-limited licence script: the end date (seconds, a licence property) times 1000 is
     * compared with the clock; past it the script exits with error 152, else it hands out the
     * content key (a hex licence property) as its result.
     */
    private static byte[] timeLimitedScript() {
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        code.write(new byte[] {4, 0, 0, 1, 42, 0}, 0, 6);          // "license.enddate.plain" -> value -> long
        code.write(u32(1000), 0, 4);
        code.write(new byte[] {7, 41, 22, 24}, 0, 4);              // * 1000, now, compare, jump if end < now
        code.write(u32(28), 0, 4);
        code.write(new byte[] {4, 0, 23, 2, 43, 37}, 0, 6);        // "cipher.key" -> hex bytes -> result, exit
        code.write(u32(0), 0, 4);
        code.write(37);                                            // 28: exit with error 152
        code.write(u32(152), 0, 4);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        constant(data, "license.enddate.plain");
        constant(data, "cipher.key");
        return concat(code.toByteArray(), data.toByteArray());
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** The script as a container carries it: "SDC", version, entry, code, AES under the test VM key. */
    private static byte[] vmCode(byte[] code, int dataOffset) throws Exception {
        byte[] plain = concat(new byte[] {'S', 'D', 'C', 1, 6, (byte) (dataOffset >> 8), (byte) dataOffset}, code);
        return aes(Cipher.ENCRYPT_MODE, (SERVER_DATE + SERVER_DATE).substring(0, 16).getBytes(), plain);
    }

    private static Hashtable licence(long endSeconds) {
        Hashtable p = new Hashtable();
        p.put("vm.type", "testDRM");
        p.put("server.date", SERVER_DATE);
        p.put("license.enddate.plain", "" + endSeconds);
        p.put("cipher.key", HexCodec.bytesToHex(CONTENT_KEY));
        return p;
    }

    private static ByteTransformer runScript(byte[] code, int dataOffset, Hashtable p) throws Exception {
        ScriptProgram program = new ScriptProgram(new Hashtable(), null, 7);
        byte[] vm = vmCode(code, dataOffset);
        program.readPayload(new ByteArrayInputStream(vm), vm.length, p);
        return program.deriveKey(p, false);
    }

    @Test
    public void validLicenceScriptGivesTheContentKey() throws Exception {
        long nextYear = System.currentTimeMillis() / 1000 + 365L * 24 * 3600;
        ByteTransformer key = runScript(timeLimitedScript(), 33, licence(nextYear));
        byte[] media = "protected audio".getBytes();
        assertArrayEquals(media, key.process(aes(Cipher.ENCRYPT_MODE, CONTENT_KEY, media)));
    }

    @Test
    public void expiredLicenceScriptRefusesWithItsErrorCode() throws Exception {
        try {
            runScript(timeLimitedScript(), 33, licence(1000));
            fail("an expired licence gave a key");
        } catch (DrmException e) {
            assertEquals(10, e.errorCode);
            assertEquals("VMError 152", e.detail);
        }
    }

    @Test
    public void scriptThatRunsOffItsEndGivesNoKey() throws Exception {
        byte[] code = {0, 0, 0, 0, 5, 0, 0, 0, 0, 9, 5};   // 5 + 9, and no exit
        try {
            runScript(code, code.length, licence(0));
            fail("a script without exit gave a key");
        } catch (DrmException e) {
            assertEquals("VMError 924", e.detail);
        }
    }

    /** A container: header lines, NUL, cover + key block, public part, ciphered part. */
    private static byte[] container(String extra) throws Exception {
        String header = "encoding=UTF-8\ntrack.title=Caf\u00e9\ntrack.len.public=4\ntrack.len.private.plain=6\n"
                + "track.len.private.ciphered=8\ncontainer.length.java=5\ncover.length=2\ntrack.playrate=2\n" + extra;
        byte[] body = {'C', 'V', 'k', 'k', 'k', 'P', 'P', 'P', 'P', 'x', 'x', 'x', 'x', 'x', 'x', 'x', 'x'};
        return concat(concat(header.getBytes("UTF-8"), new byte[1]), body);
    }

    @Test
    public void containerHeaderIsParsedAndTheCoverAndPublicPartFollow() throws Exception {
        byte[] sdc = container("");
        TrackMetadata md = new TrackMetadata();
        InputStream rest = md.parseHeader(new ByteArrayInputStream(sdc), false);
        assertEquals("UTF-8", md.encoding);
        assertEquals("Caf\u00e9", md.getTitle());
        assertEquals(sdc.length, md.getTotalLength());
        assertEquals(5, md.getDurationSeconds());

        Object[] cover = new Object[1];
        new DefaultDrm(7, new DrmHost()).readContainer(rest, md.properties, cover);
        assertArrayEquals(new byte[] {'C', 'V'}, (byte[]) cover[0]);
        byte[] publicPart = new byte[4];
        assertEquals(4, rest.read(publicPart));
        assertArrayEquals("PPPP".getBytes(), publicPart);
    }

    @Test
    public void containerOfAnotherLengthThanDeclaredIsRefused() throws Exception {
        byte[] sdc = container("");
        StreamMediaInfo file = new StreamMediaInfo(null, "audio/x-wav", sdc.length, sdc.length + 1, 0, false, false,
                new ByteArrayInputStream(sdc));
        try {
            new DefaultDrm(7, new DrmHost()).createPlayerChecked(file, true, new PlayerWrapper(null));
            fail("a truncated container was opened");
        } catch (DrmException e) {
            assertEquals(9, e.errorCode);
        }
    }
}
