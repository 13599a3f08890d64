/**
 * Converts between byte arrays and uppercase hex, with each byte offset by 128: hexToBytes stores
 * pair value minus 128, and bytesToHex writes byte plus 128, so byte -128 becomes "00". Letters
 * decode correctly only in uppercase, and an odd length or any other error returns null after
 * logging. splitLines cuts at '\n' into exactly ten strings, ignores any further text and throws
 * "ck" when there are fewer than ten lines.
 */
public final class HexCodec {

	public static byte[] hexToBytes(String hex) {
		try {
			byte[] src = hex.getBytes("ISO8859_1");
			byte[] buf = new byte[src.length / 2];
			int si = 0;
			for (int bi = 0; bi < src.length; bi += 2) {
				int x = (src[bi] >= 'A' ? src[bi] - 'A' + 10 : src[bi] - '0') * 16
						+ (src[bi + 1] >= 'A' ? src[bi + 1] - 'A' + 10 : src[bi + 1] - '0');
				buf[si++] = (byte) (x - 128);
			}
			return buf;
		} catch (Exception e) {
			LicenseClock.getInstance();
			DrmAgent.logErrorWithCause(43643634, e);
			return null;
		}
	}

	public static String bytesToHex(byte[] buf) {
		byte[] str = new byte[buf.length * 2];
		int si = 0;
		for (int bi = 0; bi < buf.length; bi++) {
			int b = buf[bi] + 128;
			for (int i = 1; b != 0 || i >= 0; i--) {
				int c = b % 16 + '0';
				b /= 16;

				if (c > '9') {
					c += 'A' - ('9' + 1);
				}

				str[si + i] = (byte) c;
			}
			si += 2;
		}

		try {
			return new String(str, "ISO8859_1");
		} catch (Exception e) {
			LicenseClock.getInstance();
			DrmAgent.logErrorWithCause(43643635, e);
			return null;
		}
	}

	public static String[] splitLines(byte[] buf) throws Exception {
        String[] sa = new String[10];
		int i = 0;
        int l2 = buf.length;
        int sd = 0;
        while (i < l2) {
            int l = i;
            while (l < l2 && buf[l] != '\n') {
                l++;
            }
            sa[sd] = new String(buf, i, l - i);
			i = l + 1;
			sd++;
			if (sd == sa.length)
				break;
		}

		if (sd < sa.length)
			throw new Exception("ck");
		return sa;
    }

}
