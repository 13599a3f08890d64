/*
 * Reads, builds and rewrites containers laid out as a text property header, a zero byte, an
 * optional registration block, an optional cover part, a code part and then the remaining track
 * data. Two static LicenseClock handlers are shared by all instances: createContext prefers the
 * primary, and the secondary receives the code part's bytes. getSecretKey picks the hex key listed
 * for this object's public key, and deriveKey unwraps it through the subscription logger or
 * decryptBytes. createPlayerChecked parses the header, feeds the stream source and builds the
 * player, falling back to a preview of the public length when licensing fails.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Player;

public abstract class DrmContainerReader extends LicenseClock {

	private static LicenseClock primaryHandler = null;
	private static LicenseClock secondaryHandler = null;

	private static boolean versionPrinted = false;

	/**
	 * Maps the server.date text to unwrapped key bytes; only non-subscription keys are stored, and
	 * a missing date, which reads as "null", is never cached.
	 */
	private static Hashtable keyCache = new Hashtable();

	/**
	 * When false, decryptBytes still throws code 8 but does not log.
	 */
	public static boolean logDecryptErrors = true;

	/**
	 * Once a handler is set, only one of the same class can replace it; any other class is
	 * rejected with "1002".
	 */
	public static void setSecondaryHandler(LicenseClock h) {
		if (secondaryHandler != null && !secondaryHandler.getClass().getName().equals(h.getClass().getName())) {
			throw new IllegalArgumentException("1002");
		}
		secondaryHandler = h;
	}

	public static LicenseClock getSecondaryHandler() {
		return secondaryHandler;
	}

	public static void setPrimaryHandler(LicenseClock h) {
		if (primaryHandler != null && !primaryHandler.getClass().getName().equals(h.getClass().getName())) {
			throw new IllegalArgumentException("1001");
		}
		primaryHandler = h;
	}

	/**
	 * The banner is printed once per process because versionPrinted is static; the result is the
	 * primary handler if set, otherwise the secondary, which may be null.
	 */
	public final LicenseClock createContext() {
		if (!versionPrinted) {
			versionPrinted = true;
			System.out.println("\nAcme Java DRM " + Version.getVersionString() +
					"\nCopyright (c) Acme Media Ltd 2005, 2006\n");
		}
		if (primaryHandler != null) {
			return primaryHandler;
		}
		return secondaryHandler;
	}

	/**
	 * cover.length is optional (missing or invalid means 0), but container.length.java is
	 * required. Example: container 1000 and cover 200 read 200 cover bytes into out[0] and pass
	 * 800 to readPayload; a short cover read throws "Cover EOF".
	 */
	public final void readContainer(InputStream in, Hashtable p, Object[] out) throws Exception {
		int coverLength = 0;
		try {
			coverLength = getIntProperty("cover.length", p);
		} catch (Exception e) {
		}

		int containerLength = getIntProperty("container.length.java", p);

		int total = 0;

		if (coverLength > 0) {
			byte[] buf = readUpTo(in, coverLength);
			if (buf.length != coverLength) {
				throw new IOException("Cover EOF");
			}
			if (out != null) {
				out[0] = buf;
			}
			total += buf.length;
		}

		readPayload(in, containerLength - total, p);
	}

	/**
	 * By default the payload bytes are only consumed and discarded.
	 */
	public void readPayload(InputStream in, int length, Hashtable p) throws Exception {
		WrappedInputStream.drainStream(in, length);	
	}

	/**
	 * Returns an empty array when drm.hash is absent or when reading it fails; a failure is logged
	 * under 3908.
	 */
	public final byte[] readDrmHash(InputStream sin, Hashtable p) throws Exception {
		byte[] drmHash = new byte[0];
		try {
			if (p.get("drm.hash") != null) {
				int len = getIntProperty("drm.hash", p);
				drmHash = LimitedInputStream.readFully(len, sin);
			}
		} catch (Exception e) {
			DrmAgent.logErrorWithCause(3908, e);
		}
		return drmHash;
	}
	
	public final Player createPlayer(StreamSource2 ss, Object[] obj) throws Exception {
		return MediaPlayerManager.createPlayer(ss, createPlayer(ss, obj, false));
	}

	/**
	 * A non-negative ss.index must equal the header's total length, or code 9 is thrown. On
	 * success, the player is built first, and then s gets the shop.getLicense.url value, the play
	 * count if present and the license expiry time.
	 */
	public final Player createPlayerChecked(StreamSource2 ss, boolean partial, PlayerWrapper s) throws DrmException {
		DrmException exc;
		TrackMetadata tp = null;
		InputStream is = ss.openStream();

		try {

			tp = new TrackMetadata();
			is = tp.parseHeader(is, ss.cached);
			if (ss.index != -1 && ss.index != tp.getTotalLength()) {
				throw new DrmException(9, "is: " + ss.index + " != expected: " + tp.getTotalLength());
			}
			ss.readFrom(is);
			ss.setParams(tp.properties, tp.getCipheredLength(), tp.getPlainLength());

			new LicenseMetadata();
			Player p = MediaPlayerManager.createPlayer(ss, createPlayer(ss, s.getResult(), false));
			
			String pcs = (String) tp.properties.get("license.playCount");
			s.setContentType((String) tp.properties.get("shop.getLicense.url"));
			if (pcs != null) {
				s.setMediaTime(Long.parseLong(pcs));
			}
			s.setStopTime(LicenseMetadata.getInstance().getExpiryTime());

			return p;

		} catch (DrmException e) {

			exc = e;
			int ec = e.errorCode;

			// Preview fallback for license errors 10, 13 and 14: it needs a positive
			// track.len.public and either a license URL or a subscription license. The repeat
			// count is the public length divided by track.playrate; for example, 30000 / 1000
			// gives 30. The player reads only the public bytes.
			if (partial && (ec == 10 || ec == 13 || ec == 14)) {
				try {
					int ps = tp.getIntProperty("track.len.public");
					String url = (String) tp.properties.get("shop.getLicense.url");
					s.setContentType(url);
					String type = (String) tp.properties.get("license.type");
					boolean abo = type != null && type.equals("subscriptionPlayback");
					if (ps > 0 && (url != null || abo)) {
						s.setRepeatCount(ps / tp.getIntProperty("track.playrate"));
						s.markComplete();
						return MediaPlayerManager.createPlayer(ss, new LimitedInputStream(is, ss.cached, ps));
					}
				} catch (Exception z) {
					DrmAgent.logErrorWithCause(382321, z);
				}
			}

		} catch (IOException e) {
			// I/O failures become code 5, and any other failure is logged and becomes code 11.
			exc = new DrmException(5, e.getMessage());
		} catch (Exception e) {
			DrmAgent.logErrorWithCause(649, e);
			exc = new DrmException(11, e.getMessage());
		}

		// Reached on every failure that did not return a preview player.
		throw exc;
	}

	public abstract Object createPlayer(StreamSource2 ss, Object[] tail, boolean d) throws Exception;

	/**
	 * Fills lengths[1] with the header plus container size and lengths[0] with that plus the track
	 * lengths. Example: a 120-byte header, 1 terminator byte, 600 registration bytes and a
	 * 5000-byte container give 5721; adding public 10000 and ciphered 40000 gives 55721.
	 */
	public final InputStream buildContainerStream(InputStream is, Hashtable p, String enc, boolean cached,
	int[] lengths, boolean wr, String codecUrl, int codecLength)
	throws Exception {

		byte[] regInfo = null;
		lengths[0] = 0;
		lengths[1] = 0;

		// Registration data under 500 bytes is dropped and logged under 304; larger data is
		// announced through drm.version and drm.hash, which must be put into p before the header
		// is serialized.
		if (wr) {
			try {
				regInfo = RegistrationFile.loadRegistration();	

				if (regInfo.length < 500) {
					DrmAgent.logError(304, "" + regInfo.length);
					regInfo = null;
				} else {
					p.put("drm.version", "4");
					p.put("drm.hash", "" + regInfo.length);
				}

			} catch (Exception e) {
				regInfo = null;
				DrmAgent.logErrorWithCause(305, e);
			}
		}
		p.put("content.url", "" + codecUrl);
		p.put("content.len", "" + codecLength);

		Vector v = new Vector();
		String encProp = "";
		if (enc != null) {
			encProp = "encoding=" + enc + "\n";
		}
		// The encoding line appears only when enc is given, and the whole header is then encoded
		// with enc; otherwise ISO8859_1 is used.
		byte[] buf = (encProp + serializeProperties(p)).getBytes(enc == null ? "ISO8859_1" : enc);
		v.addElement(new ByteArrayInputStream(buf));
		lengths[0] += buf.length;
		buf = new byte[1];
		buf[0] = 0;
		v.addElement(new ByteArrayInputStream(buf)); // null terminator
		lengths[0]++;

		if (regInfo != null) {
			v.addElement(new ByteArrayInputStream(regInfo));
			lengths[0] += regInfo.length;
		}

		// Appends the cover, the code part and the rest of the input after the header streams.
		addContainerStreams(v, is, p, cached);
		lengths[0] += TrackMetadata.getIntProperty("container.length.java", p);
		lengths[1] = lengths[0];
		lengths[0] += TrackMetadata.getIntProperty("track.len.public", p)
				+ TrackMetadata.getIntProperty("track.len.private.ciphered", p);

		InputStream[] e = new InputStream[v.size()];
		v.copyInto(e);

		return new ConcatInputStream(e, cached);

	}

	/**
	 * Only track.len.public defaults to 0 when missing; any other missing key, or a value that
	 * does not parse as an integer, throws. Values must be Strings.
	 */
	public static int getIntProperty(String id, Hashtable p) throws Exception {

		Object o = p.get(id);
		if (o == null) {
			if (id.equals("track.len.public")) {
				return 0;
			}
			throw new Exception("Property " + id + " not found in container");
		} else {
			try {
				int v = Integer.parseInt((String) o);
				return v;
			} catch (Exception e) {
				throw new Exception("Property " + id + " isn't an integer " + e.toString());
			}
		}

	}

	/**
	 * Writes one key=value line per entry, in the Hashtable's enumeration order.
	 */
	public static String serializeProperties(Hashtable p) {
		StringBuffer sb = new StringBuffer();
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String k = e.nextElement().toString();
			String v = p.get(k).toString();
			sb.append(k).append('=').append(v).append('\n');
		}
		return sb.toString();
	}

	public final InputStream decrypt(InputStream is, boolean cached, byte[] key) {
		return new XorInputStream(is, cached, key);
    }

	/**
	 * Scans cipher.publicKey.1 upward and stops at the first missing index or after index 99.
	 */
	public static boolean hasPublicKey(Hashtable p, String k) {
		for (int i = 1; i < 100; i++) {
			String h = (String) p.get("cipher.publicKey." + i);
			if (h == null) {
				break;
			}
			if (h.equals(k)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Walks the secretKey.i entries until one is missing and takes the first one whose publicKey.i
	 * matches; for example, secretKey.1 and secretKey.2 with only publicKey.2 matching gives
	 * secretKey.2. If no public keys are listed at all, secretKey.1 is used as is. If none
	 * qualifies, code 10 is thrown.
	 */
	public final byte[] getSecretKey(Hashtable p) throws DrmException {
		String publicKey = getPublicKey();
		byte[] bu = null;
		for (int i = 1; i < 100; i++) {
			String h = (String) p.get("cipher.secretKey." + i);
			if (h == null) {
				break;
			}
			String pk = (String) p.get("cipher.publicKey." + i);
			if (pk != null && publicKey.equals(pk)) {
				bu = HexCodec.hexToBytes(h);
				break;
			}
		}
		if (bu == null && p.get("cipher.publicKey.1") == null && p.get("cipher.secretKey.1") != null) {
			bu = HexCodec.hexToBytes((String) p.get("cipher.secretKey.1"));
		}
		if (bu == null) {
			throw new DrmException(10);
		}
		return bu;
	}

	public abstract KeyBundleSource createKeySpec();

	/**
	 * A cached key for the same server.date skips unwrapping. Subscription keys need the logger
	 * and a zero validateLicense result; otherwise code 14 is thrown with the srl.<count> label if
	 * one exists, else the count. Subscription keys are never cached. The transformer runs in AES
	 * mode only for cipher.algorithm "AES", and a constructor failure becomes code 6.
	 */
	public ByteTransformer deriveKey(Hashtable p, boolean raw) throws DrmException {
		byte[] bu = getSecretKey(p);
		String serverDate = "" + p.get("server.date");
		byte[] bs = (byte[]) keyCache.get(serverDate);
		if (bs == null) {
			boolean subscription = ("" + p.get("license.type")).equals("subscriptionPlayback");
			if (subscription) {
				if (DrmAgent.logger == null) {
					throw new DrmException(14, "Configuration error");
				}
				if (DrmAgent.logger.validateLicense() != 0) {
					String msg;
					if (DrmAgent.logger == null) {
						msg = "Configuration error";
					} else {
						int count = DrmAgent.logger.validateLicense();
						String key = "srl." + count;
						if (DrmAgent.hasTrack(key)) {
							msg = DrmAgent.getIdLabel(key);
						} else {
							msg = "" + count;
						}
					}
					throw new DrmException(14, msg);
				}
				try {
					ByteTransformer tr = DrmAgent.logger.activate(p);
					bs = tr.process(bu);
				} catch (Exception e) {
					DrmAgent.logErrorWithCause(121212, e);
					throw new DrmException(14);
				}
			} else {
				bs = decryptBytes(bu);
				if (!serverDate.equals("null")) {
					keyCache.put(serverDate, bs);
				}
			}
		}
		try {
			boolean aes = false;
			Object a = p.get("cipher.algorithm");
			if (a != null && a.equals("AES")) {
				aes = true;
			}
			return new ByteTransformer(bs, aes);
		} catch (Exception e) {
			throw new DrmException(6, e.toString());
		}
	}

	/**
	 * Only the primary handler is considered; the result is null unless its public key is listed
	 * in p.
	 */
	public final LicenseClock findHandlerFor(Hashtable p) {
		if (primaryHandler != null && hasPublicKey(p, primaryHandler.getPublicKey())) {
			return primaryHandler;
		}
		return null;
	}

	/**
	 * A failure to build the cipher becomes code 7 (logged under 211), and a failure to transform
	 * becomes code 8.
	 */
	public final byte[] decryptBytes(byte[] bu) throws DrmException {
		KeyBundleSource kts = createKeySpec();

		CipherWrapper cipher;

		try {
			cipher = new CipherWrapper(kts);
		} catch (Exception e) {
			DrmAgent.logErrorWithCause(211, e);
			throw new DrmException(7, e.toString());
		}

		try {
			byte[] buf = cipher.transform(bu);
			return buf;
		} catch (Exception e) {
			if (logDecryptErrors) {
				DrmAgent.logErrorWithCause(212, e);
			}
			throw new DrmException(8, e.toString());
		}
	}

	/**
	 * Replaces the header of an existing container with the src properties while the body is
	 * copied. The four identity fields must match as text, so a key missing on both sides compares
	 * equal. The old container plus its drm.hash block is skipped; for example, 5000 + 600 skips
	 * 5600. Cover and code are copied from code, sized by src, and the rest of in follows.
	 */
	public final void rewriteContainer(InputStream in, Hashtable src, OutputStream out, InputStream code, String enc,
			boolean cached) throws Exception {
		TrackMetadata tp = new TrackMetadata();
		in = tp.parseHeader(in, cached);
		Hashtable p = tp.properties;

		String[] eq = {"track.id", "track.len.public", "track.len.private.plain", "track.len.private.ciphered"};
		for (int i = 0; i < eq.length; i++) {
			String a = "" + p.get(eq[i]);
			String b = "" + src.get(eq[i]);
			if (!a.equals(b)) {
				DrmAgent.logError(3873, a + " != " + b);
				throw new Exception(DrmAgent.getIdLabel("lic.invalidUpdate") + " (" + i + " " + a + ")");
			}
		}
		
		byte[] regInfo = null;
		try {
			regInfo = RegistrationFile.loadRegistration();	
			if (regInfo.length < 500) {
				DrmAgent.logError(304, "" + regInfo.length);
				regInfo = null;
			} else {
				src.put("drm.version", "4");
				src.put("drm.hash", "" + regInfo.length);
			}
		} catch (Exception e) {
			regInfo = null;
			DrmAgent.logErrorWithCause(305, e);
		}
		
		// With enc, the encoding line uses the platform default charset and the properties use
		// enc.
		String s = serializeProperties(src);
		if (enc != null) {
			String ep = "encoding=" + enc + "\n";
			out.write(ep.getBytes());
			byte[] buf = s.getBytes(enc);
			out.write(buf);
		} else {
			out.write(s.getBytes("ISO8859_1"));
		}
		out.write(0);
		if (regInfo != null) {
			out.write(regInfo);
		}

		int containerLength = getIntProperty("container.length.java", p);
		if (p.get("drm.hash") != null) {
			containerLength += getIntProperty("drm.hash", p);
		}
		if (cached) {
			WrappedInputStream.drainStream(in, containerLength);
		} else {
			WrappedInputStream.skipFully(in, containerLength);
		}

		int l2 = getIntProperty("container.length.java", src);
		int coverPartOffset = 0;
		try {
			coverPartOffset = getIntProperty("cover.length", src);
		} catch (Exception e) {
		}
		// l2 becomes the code part length, that is, the container length minus the cover.
		l2 = l2 - coverPartOffset;
		
		byte[] buf = new byte[4096];
		int n = 0;

		if (coverPartOffset != 0) {
			WrappedInputStream copy = new LimitedInputStream(code, cached, coverPartOffset);
			while (n != -1) {
				if ((n = copy.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			}
		}

		// The code part must be complete; its bytes are also passed to the secondary handler with
		// the new properties.
		if (l2 > 0) {
			byte[] data = readUpTo(code, l2);
			if (data.length != l2) {
				throw new IOException("Unexpected EOF while reading VM code for copying!"); 
			}
			out.write(data, 0, l2);
			if (secondaryHandler != null) {
				secondaryHandler.processBytes(data, src);
			}
		}

		n = 0;
		while (n != -1) {
			if ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}

	}

	/**
	 * Negative container or code lengths are rejected. The code part stream buffers every byte it
	 * reads and, when it reports end, passes them to the active handler; a handler failure
	 * surfaces as an IOException prefixed 8543.
	 */
	private void addContainerStreams(Vector v, InputStream is, Hashtable ht, boolean cached) throws Exception {
		int containerLength = getIntProperty("container.length.java", ht);

		int coverPartOffset = 0;
		try {
			coverPartOffset = getIntProperty("cover.length", ht);
		} catch (Exception e) {
		}

		int codePartOffset = containerLength - coverPartOffset;
		if (containerLength < 0 || codePartOffset < 0) {
			throw new Exception("Property container.length.java is out of range");
		}

		if (coverPartOffset > 0) {
			v.addElement(new LimitedInputStream(is, cached, coverPartOffset));
		}

		final int payloadLength = codePartOffset;
		final Hashtable table = ht;

		// collects the code part and hands it to the active handler once the stream ends
		v.addElement(new LimitedInputStream(is, cached, payloadLength) {
			private ByteArrayOutputStream data = new ByteArrayOutputStream();

			public final int read(byte[] buf, int off, int len) throws IOException {
				int n = super.read(buf, off, len);
				if (n == -1) {
					if (getActiveHandler() != null) {
						try {
							getActiveHandler().processBytes(data.toByteArray(), table);
						} catch (Exception e) {
							throw new IOException("8543 " + e.toString());
						}
					}
				} else {
					data.write(buf, off, n);
				}
				return n;
			}

		});

		// The original stream goes last, so the track data follows unchanged.
		v.addElement(is);

	}

	/**
	 * Reads in chunks of up to 4096 bytes and returns fewer bytes if input ends early; callers
	 * compare the length.
	 */
	private static byte[] readUpTo(InputStream in, int length) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int remain = length;
		while (remain > 0) {
			int n = in.read(buf, 0, Math.min(remain, buf.length));
			if (n == -1) {
				break;
			}
			bos.write(buf, 0, n);
			remain -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * The active handler is always the secondary one.
	 */
	public static LicenseClock getActiveHandler() {
		return secondaryHandler;
	}

}
