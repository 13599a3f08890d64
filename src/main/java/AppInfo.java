import javax.microedition.midlet.MIDlet;

/**
 * Provides information about the currently executing 
 * application.
 */
final public class AppInfo {

	// ===== Private =====
	
	/** The application name of the Platform. */
	private static String appName= "Default";
	
	// ================== Public interface ===================
	
	/**
	 * Return version information string for the
	 * phone.
	 */
	public static String getVersionTag() {
		if (!PlatformInfo.isSpecialPlatform()) {
			return VersionInfo.getVersionName();
		} else {
			StringBuffer versionNumber= new StringBuffer();
			versionNumber.append(appName);
			versionNumber.append("-");
			versionNumber.append(VersionInfo.getVersionName());
			versionNumber.append("-");
			versionNumber.append(System.getProperty("intent.runtime.version"));
			return versionNumber.toString();
		}
	}

	static public String getFifoProperty(MIDlet appManager) {
		String result= appManager.getAppProperty("Midlet-fifo");
		return (result != null && PlatformInfo.isLdUDevice())? result : null;
	}
}
