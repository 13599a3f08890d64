/**
 * Provides a device identifier (IMEI, IMSI, ESN or MEID) that is used
 * as the device key for registration.
 */
public final class DeviceIdProvider extends KeyedProvider {

	/** IMEI mode. */
	public static final int DEVICE_ID_IMEI = 1;

	/** Mode without a device key source. */
	public static final int DEVICE_ID_IMSI = 2;

	/** IMSI mode, prefixed with "TMO-" on JTE platforms. */
	public static final int DEVICE_ID_IMSI_S40 = 3;

	/** IMSI mode. */
	public static final int DEVICE_ID_IMSI_SR = 4;

	/** ESN mode. */
	private static final int DEVICE_ID_ESN = 5;

	/** MEID mode. */
	private static final int DEVICE_ID_MEID = 6;

	/** IMSI mode without prefix. */
	private static final int DEVICE_IMSI_SAMSUNG = 7;

	/** IMSI mode without prefix. */
	public static final int DEVICE_IMSI_NOKIA_S40 = 8;

	/** Device identifier mode. */
	private int mode = 0;

	/** Loaded data. */
	private String imei = null;

	/** Property key for the IMEI number. */
	private static final byte[] imeiKey = { 73, 77, 69, 73 };

	/** Property key for the IMSI number. */
	private static final byte[] imsiKey = { 73, 77, 83, 73 };

	/** Secondary property for alternate IMEI source. */
	private static final byte[] imeiKeyAlias = imeiKey;

	/** Property key for the ESN number. */
	private static final byte[] esnKey = { 69, 83, 78 };

	/** Property key for the MEID number. */
	private static final byte[] meidKey = { 77, 69, 73, 68 };

	/** Alternate property key for the IMSI number. */
	private static final byte[] imsiKeyAlias = { 73, 77, 83, 73 };

	public DeviceIdProvider(int dataType, AvatarBuilder props) {
		super(props);
		if (dataType != DEVICE_ID_IMEI && dataType != DEVICE_ID_IMSI_S40
				&& dataType != DEVICE_ID_IMSI && dataType != DEVICE_ID_IMSI_SR
				&& dataType != DEVICE_ID_ESN && dataType != DEVICE_ID_MEID
				&& dataType != DEVICE_IMSI_SAMSUNG
				&& dataType != DEVICE_IMSI_NOKIA_S40)
			throw new IllegalArgumentException("dd");
		mode = dataType;
	}

	/** Identifies the authentication token. */
	public final String readToken() {
		// Escape on error.
		if (errorMessage != null) {
			return null;
		}
		// Read IMEI or IMSI.
		if (imei == null) {
			errorMessage = new String("no IMEI");
			String key = null;
			// Load device property.
			if ((key = loadKeys()) == null) {
				return null;
			}
			// ESN must be 11 numeric characters.
			if (mode == DEVICE_ID_ESN) {
				resetSession();
				boolean valid = true;
				if (key.length() != 11) {
					valid = false;
				} else {
					for (int i = 0; i < key.length(); i++) {
						char ch;
						if ((ch = key.charAt(i)) < '0' || ch > '9') {
							valid = false;
							break;
						}
					}
				}
				if (!valid) {
					key = null;
					errorMessage = new String("FAIL") + " (" + (String) null + ")";
				}
				if (key != null) {
					imei = key;
				}
				return key;
			}
			// MEID must be 18 decimal or 15 hex characters.
			if (mode == DEVICE_ID_MEID) {
				resetSession();
				boolean valid = true;
				char ch;
				if (key.length() == 18) {
					for (int i = 0; i < key.length(); i++) {
						if ((ch = key.charAt(i)) < '0' || ch > '9') {
							valid = false;
							break;
						}
					}
				} else if (key.length() == 15) {
					for (int i = 0; i < key.length(); i++) {
						ch = Character.toLowerCase(key.charAt(i));
						if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')) {
							valid = false;
							break;
						}
					}
				} else {
					valid = false;
				}
				if (!valid) {
					key = null;
					errorMessage = new String("FAIL") + " (" + (String) null + ")";
				}
				if (key != null) {
					imei = key;
				}
				return key;
			} 
			// IMEI/IMSI must be 15 numeric characters.
			else {
				char ch;
				int i = 0;
				if (key.length() == 15) {
					for (; i < key.length(); i++) {
						if (!((ch = key.charAt(i)) >= '0' && ch <= '9')) {
							break;
						}
					}
				}
				if (i != key.length()) {
					// Error from nonnumeric key.
					errorMessage = new String("FAIL") + " (" + (String) null + ")";
				} else {
					resetSession();
					String platformName = RecordStorage.getShared()
							.getSystemProperty("microedition.platform");
					if (mode == DEVICE_ID_IMEI && platformName != null
							&& platformName.equals("intent JTE")) {
						// Prepend JTE identifier.
						imei = new String(PropertyKeys.xdaPlatformName) + '-'
								+ key;
					} else if (mode == DEVICE_ID_IMSI_S40
							&& platformName != null
							&& platformName.equals("intent JTE")) {
						imei = new String("TMO-" + key);
					} else if (mode == DEVICE_IMSI_SAMSUNG) {
						imei = key;
					} else if (mode == DEVICE_IMSI_NOKIA_S40) {
						imei = key;
					} else {
						// Prepend platform identifier.
						imei = new String(PropertyKeys.midpPlatformName)
								+ '-' + key;
					}
				}
			}
		}
		return imei;
	}

	/**
	 * Reads the raw device identifier for the current mode.
	 */
	private String loadKeys() {
		byte[] keyName;
		String key = null;
		// Get device property.
		switch (mode) {
		case DEVICE_ID_IMEI:
			keyName = imeiKey;
			key = RecordStorage.getShared().decodeString(keyName);
			// Keep the first 15 of 17 characters.
			if (key != null && key.length() == 17) {
				key = key.substring(0, 15);
			}
			break;
		case DEVICE_ID_IMSI_S40:
		case DEVICE_IMSI_NOKIA_S40:
			keyName = imsiKey;
			key = RecordStorage.getShared().decodeString(keyName);
			// IMSI must be 15 characters.
			if (key != null && key.length() != 15) {
				DrmHandler.logError(220, key + " " + key.length());
				key = null;
			}
			break;
		case DEVICE_ID_IMSI_SR:
			keyName = imsiKey;
			key = RecordStorage.getShared().decodeString(keyName);
			// IMSI must be 15 characters.
			if (key != null && key.length() != 15) {
				DrmHandler.logError(2201, key + " " + key.length());
				key = null;
			}
			break;
		case DEVICE_IMSI_SAMSUNG:
			keyName = imsiKeyAlias;
			key = RecordStorage.getShared().decodeString(keyName);
			break;
		case DEVICE_ID_ESN:
			keyName = esnKey;
			key = RecordStorage.getShared().decodeString(keyName);
			// Strip 0x prefix.
			if (key != null && key.startsWith("0x")) {
				key = key.substring(2);
			}
			if (key != null && key.length() == 8) {
				// Convert ESN to decimal.
				try {
					int part1 = Integer.parseInt(key.substring(0, 2), 16);
					int part2 = Integer.parseInt(key.substring(2), 16);
					String esn = "" + part1;
					while (esn.length() < 3)
						esn = '0' + esn;
					String part3 = "" + part2;
					while (part3.length() < 8)
						part3 = '0' + part3;
					key = esn + part3;
				} catch (Exception e) {
					key = null;
					DrmHandler.logException(54251611, e);
				}
			}
			break;
		case DEVICE_ID_MEID:
			keyName = meidKey;
			key = RecordStorage.getShared().decodeString(keyName);
			break;
		default:
			break;
		}
		return key;
	}

	/**
	 * Builds the device key from the token.
	 * @return device key, or null on error
	 * @throws Exception
	 */
	public final byte[] getDeviceKey() throws Exception {
		String key;
		key = readToken();
		// Exit on error.
		if (errorMessage != null) {
			return null;
		}
		// Build response byte array.
		if (mode == DEVICE_ID_IMEI) {
			// Encode IMEI.
			return xorEncode(key);
		} else if (mode == DEVICE_ID_ESN || mode == DEVICE_ID_MEID) {
			// Encode ESN or MEID.
			return encodeToBytes(1 + key + 's');
		} else if (mode == DEVICE_IMSI_SAMSUNG) {
			// Encode IMSI.
			return encodeToBytes(1 + key + 7);
		} else {
			return key != null ? encodeToBytes(key) : null;
		}
	}

	/**
	 * Computes the authentication response for IMEI key.
	 * @param imei hardware key
	 * @return encoded response
	 */
	private byte[] xorEncode(String imei) {
		byte[] input;
		byte[] result = new byte[(input = (mode + imei + 995).getBytes()).length];
		byte[] vectors = new String("" + 4975 + "" + input.length + "" + mode)
				.getBytes();
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (input[i] ^ vectors[i % vectors.length]);
		}
		return result;
	}

	/**
	 * Validates essential device parameters and throws error on failure.
	 * @throws DrmException when the device identifier is missing.
	 */
	public final void validate() throws DrmException {
		if (loadKeys() == null) {
			throw new DrmException(12);
		}
	}

	/**
	 * Computes a message digest.
	 * @param key client secret
	 * @return digest
	 */
	private static byte[] encodeToBytes(String key) {
		Sha1Digest sha;
		(sha = new Sha1Digest()).update(key.getBytes(), 0, key.length());
		byte[] digest = new byte[sha.getDigestLength()];
		sha.digest(digest, 0);
		return digest;
	}

	public final String readText() throws Exception {
		if (mode == DEVICE_ID_IMSI_S40 || mode == DEVICE_IMSI_NOKIA_S40) {
			String key = RecordStorage.getShared().decodeString(imeiKeyAlias);
			// Keep the first 15 of 17 characters.
			if (key != null && key.length() == 17) {
				key = key.substring(0, 15);
			}
			return key;
		}
		// Get IMEI system property.
		if (mode == DEVICE_IMSI_SAMSUNG || mode == DEVICE_ID_IMSI_SR) {
			return RecordStorage.getShared().getSystemProperty("IMEI");
		}
		// Get IMEI from other handsets.
		return super.readText();
	}

	/**
	 * Always false.
	 * @return false
	 */
	public final boolean isLicensed() {
		return false;
	}
}
