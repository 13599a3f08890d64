import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class RegistrationStore {

	/** The product identifier that is expected within registrations. */
	private static String productCode = "MMP";

	/**
	 * The current client registration version.
	 */
	private static int registrationVersion = 811;

	/**
	 * The minimum client registration version.
	 */
	private static int minVersion = 811;
	
	/**
	 * Saves the customer registration status.
	 * 
	 * @param publicKey
	 *            the key data to save
	 * @throws Exception
	 *             all possible exceptions
	 */
	public static final void saveRegistration(byte[] publicKey)
			throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try {

			String[] customer = new String[] { "SDC", productCode,
					"" + registrationVersion,
					"" + System.currentTimeMillis() };

			RecordStringIo.writeStrings(customer, bytes);
			bytes.write(publicKey);
			bytes.flush();
			bytes.close();

			RecordStorage.getShared().writeRecord(bytes.toByteArray(),
					"registration.sdc");
		} catch (Exception ex) {
			bytes.close();
			throw ex;
		}
	}

	/**
	 * Loads the customer registration information.
	 * 
	 * @return the previously saved key data
	 * @throws Exception
	 *             all possible exceptions
	 */
	public static final byte[] loadRegistration() throws Exception {
		byte[] buffer = (byte[]) RecordStorage.getShared().readRecord(
				"registration.sdc", "not registered yet");
		InputStream bytes = new ByteArrayInputStream(buffer);

		String[] r = null;

		try {
			r = RecordStringIo.readStrings(bytes);
		} catch (DrmException ex) {
			throwRegistrationError(2);
		}

		if (r.length != 4 || (!r[0].equals("SDC")) || (!r[1].equals(productCode))) {
			DrmHandler.getPlatform().logError(7540, "");
			bytes.close();
			throwRegistrationError(2);
		}

		/* check registration version number */

		if (Integer.parseInt(r[2]) < minVersion) {
			DrmHandler.getPlatform().logError(7541, "");
			bytes.close();
			throwRegistrationError(3);
		}

		byte[] content = (byte[]) RecordStorage.getShared().readAll(bytes);

		bytes.close();

		return content;
	}

	/**
	 * Throws a detailed registration exception.
	 * 
	 * @param errorCode
	 *            the registration error code
	 */
	private static final void throwRegistrationError(int errorCode)
			throws DrmException {
		throw new DrmException(1000, DrmHandler
				.getPlatform().localize("err.reg." + errorCode));
	}

}
