/*
 * Looks up strings in a shared Hashtable; a missing key yields a placeholder such as "ID = foo "
 * with a trailing space, so the key stays visible.
 */
import java.util.Hashtable;

public final class Dictionary {
	
	public Hashtable table;



	public Dictionary(Hashtable table) {
		
		this.table = table;
	}
	
	public final boolean hasEntry(String key) {
		
		// A null key returns false without querying the table.
		if (key != null && table.get(key) != null) {
			
			return true;
		}
		return false;
	}
	
	public final String lookup(String key) {
		
		String value;
		if ((value = (String) table.get(key)) != null) {
			
			return value;
		}
		return new StringBuffer().append("ID = ").append(key).append(" ").toString();
	}
}
