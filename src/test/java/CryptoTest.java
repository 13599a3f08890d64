/*
 * Tests the program's own crypto classes against the JDK's JCE and published vectors. The areas
 * covered are Triple DES and AES in ECB with PKCS padding, decrypting and XOR-keyed input streams,
 * SHA-1 and SHA-256, RSA key generation with PKCS#1 types 1 and 2, the PKCS#7 pad-count check and
 * the hex codec. Inputs come from Random with fixed seeds, so every failure repeats with the same
 * bytes. jce gives the expected ciphertexts. One RSA key pair is generated lazily and shared
 * through a static field by the two RSA tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The crypto primitives of the DRM and registration code, against known vectors and the JDK (the jobs
 * make the device keys, but never reach a licensed track's decryption).
 */
public class CryptoTest {

    /**
     * Two hex digits per byte, e.g. "A9" gives 0xA9, which is -87 as a byte; an odd trailing digit
     * is dropped by the halving.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * The same n and seed always give the same bytes.
     */
    private static byte[] random(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * Always encrypts; the tests decrypt only through the program's own classes.
     */
    private static byte[] jce(String transformation, String alg, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg));
        return c.doFinal(data);
    }

    @Test
    public void tripleDesEcbPkcs7MatchesJdk() throws Exception {
        byte[] key = random(24, 1);
        // Lengths 0, 13, 26 and 39 pad to 8, 16, 32 and 40 bytes, so the empty case (a whole pad
        // block) and partial blocks are covered.
        for (int len = 0; len < 40; len += 13) {
            byte[] data = random(len, len);
            byte[] expected = jce("DESede/ECB/PKCS5Padding", "DESede", key, data);
            assertArrayEquals(expected, new ByteTransformer(key, true, true).process(data));
            assertArrayEquals(data, new ByteTransformer(key, false, true).process(expected));
        }
        byte[] twoKey = random(16, 2);
        // A 16-byte key K1K2 is expanded to K1K2K1 for the JDK; the program's transformer must
        // give the same ciphertext from the short key.
        byte[] threeKey = new byte[24];
        System.arraycopy(twoKey, 0, threeKey, 0, 16);
        System.arraycopy(twoKey, 0, threeKey, 16, 8);
        assertArrayEquals(jce("DESede/ECB/PKCS5Padding", "DESede", threeKey, key),
                new ByteTransformer(twoKey, true, true).process(key));
    }

    /** Protected content streams through DecodingInputStream; skipping whole input blocks stays in step. */
    @Test
    public void decodingStreamDecryptsAcrossChunksAndSkips() throws Exception {
        byte[] key = random(24, 7);
        byte[] data = random(5000, 8);
        // 5000 bytes encrypt to 5008, since PKCS padding adds 8 bytes to a multiple of 8.
        byte[] enc = jce("DESede/ECB/PKCS5Padding", "DESede", key, data);
        InputStream in = new DecodingInputStream(new ByteArrayInputStream(enc),
                new ByteTransformer(key, false, true).cipher, 0x800, false);
        byte[] head = new byte[10];
        assertEquals(10, in.read(head));
        // 10 bytes read and 2990 skipped leave the stream at offset 3000, so the remaining 2000
        // bytes must equal data[3000..5000).
        assertEquals(2990, in.skip(2990));
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        for (int n; (n = in.read(head)) > 0;) {
            rest.write(head, 0, n);
        }
        assertArrayEquals(Arrays.copyOfRange(data, 3000, 5000), rest.toByteArray());
    }

    /** An XOR-keyed stream stays in step with its key across a skip and a mark and reset. */
    @Test
    public void xorStreamKeepsItsKeyAcrossSkipAndReset() throws Exception {
        byte[] key = random(7, 3);
        byte[] data = random(100, 4);
        byte[] enc = new byte[100];
        for (int i = 0; i < 100; i++) {
            // The key repeats every 7 bytes, so byte i uses key[i % 7].
            enc[i] = (byte) (data[i] ^ key[i % 7]);
        }
        InputStream in = new XorInputStream(new ByteArrayInputStream(enc), false, key);
        assertEquals(10, in.skip(10));
        in.mark(100);
        byte[] got = new byte[20];
        assertEquals(20, in.read(got));
        // reset returns to offset 10; the second read gives data[10..30) only if the stream also
        // restores its key position.
        in.reset();
        assertEquals(20, in.read(got));
        assertArrayEquals(Arrays.copyOfRange(data, 10, 30), got);
    }

    /** A protected file cut short gives the bytes decrypted so far, then an error, not a silent end. */
    @Test
    public void cutShortStreamGivesItsBytesThenAnError() throws Exception {
        new ScriptProgram(new Hashtable(), null, 7).register(); // a DRM context for the error log
        byte[] key = random(24, 7);
        byte[] data = random(5000, 8);
        byte[] enc = jce("DESede/ECB/PKCS5Padding", "DESede", key, data);
        // Dropping 3 bytes leaves 5005, which is not a multiple of the 8-byte block, so the last
        // block is incomplete.
        InputStream in = new DecodingInputStream(new ByteArrayInputStream(Arrays.copyOf(enc, enc.length - 3)),
                new ByteTransformer(key, false, true).cipher, 0x800, false);
        // A zero-length read must return 0 without reading or failing.
        assertEquals(0, in.read(new byte[4], 0, 0));
        byte[] buf = new byte[8192];
        int n = in.read(buf);
        // Over 4000 of the 5000 bytes must arrive before the error surfaces.
        assertTrue("read " + n, n > 4000);
        assertArrayEquals(Arrays.copyOf(data, n), Arrays.copyOf(buf, n));
        try {
            in.read(buf);
            fail("a cut-short stream read as its end");
        } catch (IOException e) {
        }
    }

    @Test
    public void aesMatchesJdk() throws Exception {
        byte[] key = random(16, 3);
        // 45 bytes pad to 48, three 16-byte AES blocks.
        byte[] data = random(45, 4);
        byte[] expected = jce("AES/ECB/PKCS5Padding", "AES", key, data);
        // In this test the three-argument constructor encrypts and the two-argument one decrypts.
        assertArrayEquals(expected, new ByteTransformer(0, true, key).process(data));
        assertArrayEquals(data, new ByteTransformer(key, true).process(expected));
    }

    @Test
    public void shaDigestsMatchStandardVectors() {
        // The 56-byte two-block message of the standard SHA test vectors, next to "abc".
        String two = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq";
        assertArrayEquals(hex("A9993E364706816ABA3E25717850C26C9CD0D89D"), sha(new Sha1Digest(), "abc"));
        assertArrayEquals(hex("84983E441C3BD26EBAAE4AA1F95129E5E54670F1"), sha(new Sha1Digest(), two));
        assertArrayEquals(hex("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"), sha(new Sha256Digest(), "abc"));
        assertArrayEquals(hex("248D6A61D20638B8E5C026930C3E6039A33CE45964FF2167F6ECEDD419DB06C1"), sha(new Sha256Digest(), two));
    }

    private static byte[] sha(BlockDigest d, String s) {
        d.update(s.getBytes(), 0, s.length());
        // 32 bytes fit a SHA-256 digest; digest returns the count written (20 for SHA-1), which
        // copyOf keeps.
        byte[] out = new byte[32];
        int n = d instanceof Sha1Digest ? ((Sha1Digest) d).digest(out, 0) : ((Sha256Digest) d).digest(out, 0);
        return Arrays.copyOf(out, n);
    }

    private static DrmHost keyPair;

    /** The device key pair as the registration makes it (512 bits, 20 bits of tolerance), made once. */
    private static DrmHost keyPair() throws Exception {
        if (keyPair == null) {
            keyPair = new DrmHost();
            keyPair.keySize = 512;
            keyPair.pairIndex = 20;
            keyPair.generate();
        }
        return keyPair;
    }

    @Test
    public void generatedRsaPairRoundTripsAndInteroperates() throws Exception {
        DrmHost host = keyPair();
        // The exported public key is reparsed from its text; the test uses second as the modulus
        // and first as the exponent, both decimal.
        HexPair pub = new HexPair(host.hexPair().toString());
        byte[] phrase = "A quick brown fox jumps over the lazy dog".getBytes();
        byte[] sealed = new CipherWrapper(pub).transform(phrase);
        assertArrayEquals(phrase, new CipherWrapper(host.keyBundle()).transform(sealed));

        // a server encrypting a content key with standard RSA/PKCS#1 to the exported public key
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(pub.second), new BigInteger(pub.first)));
        // JDK encryption uses PKCS#1 type 2 padding; the 24-byte secret has the size of a Triple
        // DES key.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] secret = random(24, 5);
        assertArrayEquals(secret, new CipherWrapper(host.keyBundle()).transform(c.doFinal(secret)));
    }

    /** PKCS#1 type 1 (private key) round trip, and a block of the wrong type is refused. */
    @Test
    public void paddedCipherTypeOneRoundTripAndBadPadding() throws Exception {
        DrmHost host = keyPair();
        byte[][] k = host.keyBundle().getKeys();
        Item[] parts = new Item[8];
        for (int i = 0; i < 8; i++) {
            parts[i] = new Item(k[i]);
        }
        PaddedCipher signer = new PaddedCipher(new CipherAlgorithm());
        // All eight arrays of the bundle make the private key that signs with PKCS#1 type 1; the
        // first two alone form the public key that opens it.
        signer.init(true, new MultiKeyParams(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6], parts[7]));
        byte[] data = "registration".getBytes();
        byte[] signed = signer.process(data, 0, data.length);
        PaddedCipher opener = new PaddedCipher(new CipherAlgorithm());
        opener.init(false, new PairedItem(false, parts[0], parts[1]));
        assertArrayEquals(data, opener.process(signed, 0, signed.length));

        // raw RSA of a block starting 0x05 instead of 0x01/0x02
        CipherAlgorithm raw = new CipherAlgorithm();
        raw.init(true, new PairedItem(false, parts[0], parts[1]));
        byte[] block = new byte[raw.getBlockSize()];
        // A block with first byte 5 is raw-RSA encrypted; decrypting gives neither padding type 1
        // nor type 2, so the bundle must reject it.
        block[0] = 5;
        byte[] bad = raw.process(block, 0, block.length);
        try {
            new CipherWrapper(host.keyBundle()).transform(bad);
            fail("bad PKCS#1 padding accepted");
        } catch (CryptoException e) {
            assertEquals("Crypto Error 71", e.getMessage());
        }
    }

    /** PKCS#7: a last block whose pad count exceeds the block is refused. */
    @Test
    public void blockPaddingOfOversizedCountRefused() {
        // The last byte, 9, claims more pad bytes than the 8-byte block holds.
        byte[] block = { 0, 0, 0, 0, 0, 3, 3, 9 };
        try {
            new BlockPadder().padCount(block);
            fail("oversized pad count accepted");
        } catch (CryptoException e) {
            assertEquals("Crypto Error 80", e.getMessage());
        }
    }

    @Test
    public void hexCodecUsesExcess128() {
        // Each byte is shown plus 128: 0 gives 80, -128 gives 00 and 127 gives FF.
        assertEquals("8000FF", HexCodec.bytesToHex(new byte[] { 0, -128, 127 }));
    }
}
