/*
 * Offers a final facade over DrmAgent: most instance methods forward directly to an inherited
 * method, and the static helpers read DrmAgent.logger, returning 0, false or null when no logger
 * exists. The instance comes from DrmAgent.getContext. runOperation maps an option code to a mode
 * and registers a DefaultDrm and a ScriptProgram for that mode. buildRequestBody assembles a
 * newline-separated key=value request body from system properties, the key accessors, a hashed
 * challenge and the stored registration bytes.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.media.Player;

public abstract class LicenseClock extends DrmAgent {
	
	public final void clearSession() {
		
		// Clears only the inherited errorMessage.
		errorMessage = null;
	}
	
	public static final LicenseClock getInstance() {
		
		return DrmAgent.getContext();
	}
	
	public final String getDeviceId() {
		
		return getDeviceImei();
	}
	
	public abstract String getDeviceImei();
	
	public final void transact(InputStream in, Hashtable headers, OutputStream out, InputStream payload, String contentType, boolean useDefaultKey) throws Exception {
		
		rewriteContainer(in, headers, out, payload, contentType, useDefaultKey);
	}
	
	public final InputStream wrapStream(InputStream in, boolean useDefaultKey, byte[] overrideKey) {
		
		return decrypt(in, useDefaultKey, overrideKey);
	}
	
	public final void finishSession() throws Exception {
		
		// KeyRegenerationTask calls this on its background thread, and any exception from
		// initialize becomes that task's error prompt.
		initialize();
	}
	
	public final String getPublicKey() {
		
		return getId();
	}
	
	public final String getStoredKeypair() {
		
		// Returns validate's value: null once the registration keys are loaded, else the error
		// text, on which KeyRegenerationTask starts key generation.
		return validate();
	}
	
	public final String getChallenge() throws Exception {
		
		return getSubscriberId();
	}
	
	public final void release() throws DrmException {
		
		checkDevice();
	}
	
	public final boolean isEnabled() {
		
		return isAuthorized();
	}
	
	public final Player createPlayer2(StreamSource2 src, Object[] args) throws Exception {
		
		return createPlayer(src, args);
	}
	
	public final Player createPlayerWithFlag(StreamSource2 src, boolean flag, PlayerWrapper wrapper) throws DrmException {
		
		return createPlayerChecked(src, flag, wrapper);
	}
	
	public final InputStream openStream(InputStream in, Hashtable headers, String contentType, boolean useDefaultKey, int[] expectedHash, boolean verifyHash, String boundary, int strategy) throws Exception {
		
		return buildContainerStream(in, headers, contentType, useDefaultKey, expectedHash, verifyHash, boundary, strategy);
	}

	public static void initNativeLayer() {
		
		MediaPlayerManager.release();
	}
	
	public static void storeSettings(Hashtable params, byte[] data) {

		// Every static accessor below checks logger first, so without one they return 0, null or
		// false, and storeSettings and clearState do nothing.
		if (DrmAgent.logger != null) {

			DrmAgent.logger.installLicense(params, data);
		}
	}
	
	public static int getLogLevel() {
		
		if (DrmAgent.logger != null) {
			
			return DrmAgent.logger.validateLicense();
		}
		return 0;
	}
	
	public static int getLastStatus() {
		
		if (DrmAgent.logger != null) {
			
			return DrmAgent.logger.validateLicense();
		}
		return 0;
	}
	
	public static long[] getTimestamps() {

		if (DrmAgent.logger != null) {

			return DrmAgent.logger.getLicenseDates();
		}
		return null;
	}
	
	public static boolean isInitialized() {
		
		if (DrmAgent.logger != null) {
			
			return true;
		}
		return false;
	}
	
	public static Hashtable getProperties() {
		
		if (DrmAgent.logger != null) {
			
			return DrmAgent.logger.getProperties();
		}
		return null;
	}
	
	public static byte[] getKeyData() {
		
		if (DrmAgent.logger != null) {
			
			return DrmAgent.logger.getTrackingData();
		}
		return null;
	}
	
	public static void clearState() {
		
		if (DrmAgent.logger != null) {
			
			DrmAgent.logger.removeLicense();
		}
	}

	public static final void runOperation(int option, Hashtable params, String query) {
		
		// The names are stored before the option is checked, so they are set even when the option
		// is rejected.
		DrmAgent.setTrackNames(params);
		// Options without a case, such as 0, 4, 5, 8, 12 or negatives, leave mode at 0 and are
		// rejected below; for example option 1 gives mode 5, and options 9 and 10 both give mode
		// 9.
		int mode = 0;
		switch (option) {
		case 1: 
			
			mode = 5;
			break;
		case 2:
			
			mode = 3;
			break;
		case 3:
			
			mode = 7;
			break;
		case 6:
			
			mode = 8;
			break;
		case 7:
			
			mode = 4;
			break;
		case 9:
		case 10:
			
			mode = 9;
			break;
		case 11:
			
			mode = 6;
			break;
		}
		if (mode == 0) {
				
			throw new IllegalArgumentException("6345");
		}
		DrmHost host;
		(host = new DrmHost()).keySize = 512;
		host.pairIndex = 20;
		new DefaultDrm(mode, host).register();
		new ScriptProgram(params, query, mode).register();
		MediaPlayerManager.log(query);
	}
	
	public final String buildRequestBody(String contentType, String userAgent) throws Exception {
		
		// When no user agent is passed, one is built from up to three system properties, each
		// followed by a space, and the platform value is skipped when it equals j2me; for example
		// microedition.platform set to ABC with the other two unset gives "ABC ".
		if (userAgent == null) {
			
			userAgent = "";
			String value = null;
			if ((value = System.getProperty("microedition.platform")) != null && !value.equals("j2me")) {
				
				userAgent = new StringBuffer().append(userAgent).append(value).append(' ').toString();
			}
			if ((value = System.getProperty("USER_AGENT")) != null) {
				
				userAgent = new StringBuffer().append(userAgent).append(value).append(' ').toString();
			}
			if ((value = System.getProperty("browser.user.agent.profile")) != null) {
				
				userAgent = new StringBuffer().append(userAgent).append(value).append(' ').toString();
			}
			if (userAgent == null) {
					
				userAgent = "";
			}
		}
		CryptoHelper crypto;
		(crypto = new CryptoHelper()).write(this.getChallenge().getBytes());
		String hashHex = HexCodec.bytesToHex(crypto.finish());
		StringBuffer body;
		(body = new StringBuffer()).append("encoding=").append("UTF-8").append("\n");
		body.append("publicKey=").append(this.getPublicKey()).append("\n");
		body.append("IMEI=").append(this.getDeviceId()).append("\n");
		body.append("IMSI=").append(hashHex).append("\n");
		body.append("accept.content=").append(contentType).append("\n");
		body.append("model=").append(userAgent).append("\n");
		body.append("player.version=").append(Version.getVersionString()).append("\n");
		body.append("platform=").append("MIDP").append('\n');
		body.append("drm.hash").append('=').append(HexCodec.bytesToHex(RegistrationFile.loadRegistration())).append('\n');
		return body.toString();
	}

	public final Object[] readStatus(InputStream in) {
			
		// Logs to standard output, then returns extractTrack's result.
		System.out.println("DRM: Get Status start");
		return getTrackLicenseInfo(in);
	}

	public final String getDmpMd5() {

		// No part of the program defines this checksum, so there is none to send: HttpFetcher
		// leaves out the X-DMP-MD5 header for a null value.
		return null;
	}
	
}
