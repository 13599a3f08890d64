/**
 * Checked exception holding a numeric errorCode, optional detail and optional cause in public
 * fields; toString appends the detail in parentheses only when it is non-empty.
 */
public final class DrmException extends Exception {

	public int errorCode = 0;
	public String detail = null;
	public Exception cause = null;
	
	public DrmException(int ec) {
		this(ec, null);
	}
	
	public DrmException(int ec, String d) {
		this(ec, d, null);
	}
	
	public DrmException(int ec, String d, Exception z) {
		super();
		errorCode = ec;
		detail = d;
		cause = z;
	}
	
	public String toString() {
		String s = "DRMException: " + errorCode;
		if (detail != null && detail.length() > 0) {
			s += " (" + detail + ")";
		}
		return s;
	}
	
}
