import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/** ServerEntry manages one shop and one registration server. The class creates
		and tracks the user registrations. */
public final class ServerEntry {
	/** The name of the server. */
	public String name = null;
	
	/** The url to the shop server. */
	public String shopUrl = null;
	
	/** The code for the registration. Empty if there is no registration needed. */
	public String registrationCode = null;
	
	/** Set to true if the registration was successful. */
	private boolean registered = false;
	
	/** The version added to the shop URL and stored on registration. */
	private int version = 0;
	
	/** Additional parameters appended to the shop URL. */
	public static String extraParams = null;
	
	private static Hashtable registry = new Hashtable ();
	
	public static final boolean isRegistered (String key) {
		if (key == null) return false;
		if (registry.get (key) == null) return false;
		return true;
	}
	
	/** Creates a server entry and adds its shop URL to the registry. */
	private ServerEntry (String name, String shop, String code, int version,
		String key) {
		this.name = name;
		this.shopUrl = buildUrl (shop, version);
		if (registry.get (shopUrl) == null)
			registry.put (shopUrl, shopUrl);
		registrationCode = code;
		registered = false;
		this.version = version;
	}
	
	/** Creates the complete URL including version and extra parameters. */
	private static String buildUrl (String shop, int version) {
		char amp = (shop.indexOf ('?') == -1) ? '?' : '&';
		String url = shop + amp + "VER=" + version;
		if (extraParams != null)
			url += '&' + extraParams;
		return url;
	}
	
	/** Returns true if the entry does not need or have received activation. */
	public final boolean isActivated ()
		{ boolean registered = true;
		if ((registrationCode != null) &&
			(registrationCode.length () != 0))
			registered = this.registered;
		return registered; }
			
	public static ServerEntry[] parseServers (Hashtable config, 
		Hashtable registerConfig, int version, String key) throws IOException {
		Vector servers = new Vector ();
		for (int i = 1; i < 10; i++) {
			String prefix = "server." + i + ".";
			Object name = config.get (prefix + "name");
			Object shop = config.get (prefix + "shop");
			Object registration = config.get (prefix + "registration");
			if (registration == null)
				registration = "";
			if ((name == null) || (shop == null) || (registration == null))
				break;
				
			servers.addElement (new ServerEntry (name.toString (),
				shop.toString (), registration.toString (), version, key));
		}
		if (servers.size () == 0) {
			Application.logError (5423);
			return null;
		}
		
		ServerEntry[] serverArray = new ServerEntry [servers.size ()];
		servers.copyInto (serverArray);
		Hashtable registered = readRegisteredKeys (registerConfig);
		for (int i = 0; i < serverArray.length; i++) {
			if (registered.get (serverArray [i].registrationCode) != null)
				serverArray [i].registered = true;
		}
		return serverArray;
	}

	private static Hashtable readRegisteredKeys (Hashtable config) {
		Hashtable registered = new Hashtable ();
		for (int i = 0; i < 10; i++) {
			Object key = config.get ("registered.to." + i);
			if (key != null)
				registered.put (key, key);
		}
		return registered;
	}
	
	/** Return the content of the data structure in a readable form. */
	public final String toString () {
		String s = "";
			s += "Server:         " + name + "\n";
			s += "  shop:         " + shopUrl + "\n";
			s += "  registration: " + registrationCode + "\n";
			s += "  isRegistered: " + registered;
		return s;
	}
	
	/** Sets and stores the registered state. */
	public final void setRegistered (boolean yes) throws Exception {
		if ((registrationCode == null) ||
			(registrationCode.length () == 0))
			return; // one cannot register or deregister if there is no code
		
		if (yes == isActivated ())
			return; // nothing changed
		
		registered = yes;
		
		ServerEntry[] servers = Application.getInstance ().config.servers;
		Hashtable entries = Application.getInstance ().config.registrationTable;
		
		// store the codes of all activated servers
		for (int i = 0; i < servers.length; i++) {
			if (servers [i].isActivated ())
				entries.put ("registered.to." + i, servers [i].registrationCode);
		}
		
		entries.put ("registered.version", "" + this.version);
		entries.put ("registered.date", "" + new Date ().toString ());
		
		// persist the configuration
		Application.getInstance ().config.save ();
	}
}
