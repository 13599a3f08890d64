import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Provider whose content keys are bound to a device key.
 */
public abstract class KeyedProvider extends DrmContainer {
	
	public KeyedProvider(AvatarBuilder configuration) {
		super();
		// Set properties.
		this.config = configuration;
	}

	/** Properties for key loading. */
	private AvatarBuilder config = null;

	/** Key info loaded from the registration. */
	private static BytePair registrationInfo = null;

	/** Key parts loaded from the registration. */
	// In case of failure, keep null for unregistered session.
	private static PartSet keyStore = null;

	/**
	 * Enables provider for use in this session.
	 */
	public final void register() {
		DrmContainer.primaryProvider = this;
		DrmHandler.setPlatform(this);
	}

	/**
	 * Identifies version of the registration key.
	 * @return error message, or the key info
	 */
	public final String getVersion() {
		String error;
		if ((error = getKey()) != null)
			return error;
		if (registrationInfo == null)
			return "" + null;
		return registrationInfo.toString();
	}

	/** Returns a direct link to key storage. */
	public final PartSet createKeyProvider() {
		return keyStore;
	}

	/** Builds the keys from the configuration. */
	private final void loadKeys() throws DrmException {
		try {
			config.build();
			keyStore = config.getPartSet();
			registrationInfo = config.getSecondaryParts();
		} catch (Exception e) {
			throw new DrmException(51, e.toString());
		}
	}

	/** Tests loaded keys with a sample cryptogram from memory. */
	private static void verifyKeys() throws DrmException {
		// Check cryptographic calls for errors.
		try {
			byte[] message = "A quick brown fox jumps over the lazy dog"
					.getBytes();
			// Create cryptogram.
			CryptoStream rsa;
			byte[] cryptogram = (rsa = new CryptoStream(registrationInfo, true))
					.process(message);
			// Decrypt cryptogram and compare output.
			CryptoStream rsaDecoder;
			byte[] openMessage = (rsaDecoder = new CryptoStream(keyStore, false))
					.process(cryptogram);
			if (!(new String(openMessage)
					.equals("A quick brown fox jumps over the lazy dog"))) {
				// Round trip failed.
				throw new Exception("KNC");
			}
		} catch (Exception e) {
			keyStore = null;
			registrationInfo = null;
			throw new DrmException(52, e.toString());
		}
	}

	/**
	 * Serializes the loaded keys, one per line.
	 * @return key dump
	 */
	private static String buildKeyDump() {
		StringBuffer sb = new StringBuffer(registrationInfo.toString())
				.append('\n');
		byte[][] parts = keyStore.getParts();
		for (int i = 0; i < parts.length; i++) {
			sb.append(HexCodec.bytesToHex(parts[i])).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Encrypts the key dump with the device authentication key.
	 * @param keyDump message to encrypt
	 * @return cryptogram
	 */
	private final byte[] encryptPayload(String keyDump) throws DrmException {
		byte[] key = getAuthBytes();
		try {
			byte[] encKey = pad24(key);
			BinaryData cipher = new BinaryData(encKey, true);
			return cipher.process(keyDump.getBytes());
		} catch (Exception e) {
			DrmHandler.logException(20034, e);
			throw new DrmException(54, e.toString());
		}
	}

	/**
	 * Builds and verifies the keys, stores them encrypted with the device
	 * key and checks the stored copy.
	 */
	public final void init() throws Exception {
		// Encrypt the keys with the device key.
		resetSession();
		getAuthBytes();
		loadKeys();
		verifyKeys();
		byte[] cryptogram = encryptPayload("dummy\n" + buildKeyDump());
		// Save decryption parameters into store.
		RegistrationStore.saveRegistration(cryptogram);
		// Fail if the stored data does not match cryptogram.
		byte[] testrun = RegistrationStore.loadRegistration();
		if (testrun.length != cryptogram.length) {
			keyStore = null;
			registrationInfo = null;
			throw new IOException("KPWE a: " + testrun.length + "!="
					+ cryptogram.length);
		}
		for (int i = 0; i < cryptogram.length; i++) {
			if (cryptogram[i] != testrun[i]) {
				keyStore = null;
				registrationInfo = null;
				throw new IOException("KPWE b");
			}
		}
	}

	/**
	* Decrypts a registration with the device key and loads its keys.
	* @param reply encrypted registration
	* @return null on success, else an error message
	*/
	private String parseResponse(byte[] reply) {
		String error = null;
		try {
			// Decrypt reply with device authentication key.
			byte[] key = getDeviceKey();
			byte[] encKey = pad24(key);
			byte[] message = new BinaryData(encKey, false).process(reply);
			// Parse key info and key parts.
			String[] lines = HexCodec.splitLines(message);
			registrationInfo = new BytePair(lines[1]);
			byte[][] parts = new byte[8][];
			for (int i = 0; i < 8; i++) {
				parts[i] = HexCodec.hexToBytes(lines[i + 2]);
			}
			keyStore = new PartSet(parts);
		} catch (IOException e) {
			error = regError();
		} catch (DrmException e) {
			error = e.getMessage();
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer(regError())
				.append("\n\n")
				.append("Error: ")
				.append(e);
			error = sb.toString();
		}
		return error;
	}

	/**
	 * Loads the keys from the stored registration if not loaded yet.
	 * @return error message from failed registration
	 */
	public final String getKey() {
		if (registrationInfo != null && keyStore != null) {
			return null;
		}
		String error;
		try {
			byte[] content = RegistrationStore.loadRegistration();
			error = parseResponse(content);
		} catch (IOException e) {
			DrmHandler.logException(215, e);
			error = regError();
		} catch (DrmException e) {
			DrmHandler.logException(216, e);
			error = e.getMessage();
		} catch (Exception e) {
			DrmHandler.logException(217, e);
			StringBuffer sb = new StringBuffer(regError())
				.append("\n\n")
				.append("Error: ")
				.append(e);
			error = sb.toString();
		}
		return error;
	}

	/**
	 * @return localized registration error
	 */
	private final String regError() {
		return DrmHandler.localize("err.reg.1");
	}

	/**
	* Opens a decrypting stream for protected content.
	*/
	public final InputStream openDecryptedStream(InputStream in,
			Hashtable context, Object[] sync) throws Exception {
		boolean loadingKeys = false;
		DrmContainer provider = null;
		if (extraProvider != null
				&& context.get(PropertyKeys.vmType) != null) {
			readLicenseKey(in, context);
			((DrmContainer) extraProvider).readCoverData(in, context, sync);
			provider = (DrmContainer) extraProvider;
		} else if (secondaryProvider != null
				&& DrmContainer.containsValue(context, secondaryProvider
						.getVersion())) {
			// The secondary provider matches the version.
			readLicenseKey(in, context);
			readCoverData(in, context, sync);
			provider = secondaryProvider;
		} else if (fallbackProvider != null
				&& DrmContainer.containsValue(context, fallbackProvider
						.getVersion())) {
			// The fallback provider matches the version.
			readLicenseKey(in, context);
			readCoverData(in, context, sync);
			provider = fallbackProvider;
		} else {
			// If registration token is not yet loaded, load.
			if ((provider = DrmHandler.getPlatform()).readToken() == null) {
				provider.resetSession();
				provider.validate();
			}
			if (provider instanceof KeyedProvider) {
				// Load registration cryptogram.
				byte[] registration = readLicenseKey(in, context);
				if (registration != null && registration.length > 100) {
					// Test key validity before use.
					String error;
					if ((error = ((KeyedProvider) provider).parseResponse(registration)) != null
							|| !containsValue(context, provider.getVersion())) {
						// Try to recover with stored registration.
						provider.resetSession();
						error = ((KeyedProvider) provider)
								.parseResponse(RegistrationStore.loadRegistration());
					}
					// Fail content validation.
					if (error != null) {
						DrmHandler.logError(210, error);
						throw new DrmException(13, "");
					}
					loadingKeys = true;
				}
				readCoverData(in, context, sync);
			}
		}
		// Set decryption keys to provider.
		String keyError;
		if ((keyError = provider.getKey()) != null) {
			throw new DrmException(11, keyError);
		}
		InputStream decryptionStream;
		try {
			// Create a decipher matching header parameters.
			CipherContext d = ((DrmContainer) provider).decryptContent(context);
			// If there is a key for unprotected audio length,
			// divide streams into parts.
			decryptionStream = null;
			int intLen;
			if ((intLen = getIntProperty(PropertyKeys.trackLenPublic,
					context)) > 0) {
				// Create unprotected audio stream.
				LimitedInputStream clearStream = new LimitedInputStream(in,
						intLen);
				// Create decoder for protected audio.
				DecryptingInputStream decoderStream = new DecryptingInputStream(
						in, d.transformer, 2048);
				// Build a split stream from unprotected and protected parts.
				InputStream[] parts = new InputStream[] { clearStream,
						decoderStream };
				decryptionStream = new ChainedInputStream(parts);
			} else {
				// Create protected audio stream.
				decryptionStream = new DecryptingInputStream(in, d.transformer,
						2048);
			}
			// Delete the keys from the memory after use.
			if (loadingKeys) {
				loadingKeys = false;
				registrationInfo = null;
				keyStore = null;
			}
		} catch (Exception deciphererError) {
			// Release the registration keys on error.
			if (loadingKeys) {
				registrationInfo = null;
				keyStore = null;
			}
			throw deciphererError;
		}
		// Return the prepared decryption stream.
		return decryptionStream;
	}

	/**
	 * Returns the device key.
	 * @return client secret
	 */
	public abstract byte[] getDeviceKey() throws Exception;

	/**
	 * Extends data into 24 bytes.
	 * @param b original data
	 * @return TripleDES key
	 */
	private static byte[] pad24(byte[] b) {
		if (b.length == 24) {
			return b;
		}
		byte[] expanded = new byte[24];
		for (int i = 0; i < 24; i++) {
			expanded[i] = i < b.length ? b[i] : (byte) 'A';
		}
		return expanded;
	}

	/**
	 * Obtains the device key, at least 4 bytes long.
	 * @return device key
	 */
	private byte[] getAuthBytes() throws DrmException {
		byte[] k = null;
		try {
			k = getDeviceKey();
		} catch (Exception e) {
			errorMessage = "213 " + e.toString();
			DrmHandler.logError(213, errorMessage);
			throw new DrmException(56, e.toString());
		}
		if (k == null || k.length < 4) {
			DrmHandler.logError(214, errorMessage);
			errorMessage = "no authentication 214";
			throw new DrmException(11, errorMessage);
		}
		return k;
	}
}
