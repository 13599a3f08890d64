/*
 * Settings from three sources: bundled /MMP.properties, a writable user file (serverProperties)
 * and a language string table. init comes first: it loads both property sets, builds the server
 * list and loads English strings or an empty table. reload can swap in a test properties file and
 * rebuild the servers. The get methods read the bundled set, while readBoolean and setBoolean use
 * the user file.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public final class Settings {
	public Hashtable properties = null;
	public Hashtable serverProperties = null;
	public StringTable2 strings = null;
	public ServerEntry[] servers = null;
	private int mode = 0;
	private String basePath = "";
	/**
	 * These static flags only matter if set before init reads them.
	 */
	private static boolean useEnglish = true;
	private static String shopUrl = null;

	public static void setLoadEnglish(boolean paramBoolean) {
		useEnglish = paramBoolean;
	}

	public static void setShopUrl(String paramString) {
		shopUrl = paramString;
	}

	public final void init(Application paramApplication, int paramInt, String paramString) {
		mode = paramInt;
		basePath = paramString;
		try {
			InputStream localInputStream = getClass().getResourceAsStream("/MMP.properties");
			if (localInputStream == null) {
				throw new IOException("Cannot load ressource /MMP.properties");
			}
			try {
				properties = StreamUtil.loadProperties(localInputStream);
			} finally {
				localInputStream.close();
			}
			// A URL given to setShopUrl replaces server.1.shop before the server list is parsed.
			if (shopUrl != null) {
				properties.put("server.1.shop", shopUrl);
			}
			try {
				InputStream localInputStream2 = paramApplication.openFile(getConfigPath()).openInput();
				try {
					serverProperties = StreamUtil.loadProperties(localInputStream2);
				} finally {
					localInputStream2.close();
				}
			} catch (Exception localException2) {
				// A missing or unreadable user file is not an error; an empty table lets
				// setBoolean fill and save it later.
				serverProperties = new Hashtable();
			}
			servers = ServerEntry.parseServers(properties, serverProperties, paramInt, paramString);
			if (useEnglish) {
				loadLanguage("/Languge.en.properties");
			} else {
				strings = new StringTable2(new Hashtable());
			}
		} catch (Exception localException1) {
			// A failure here leaves later fields unset. For example strings stays null, so
			// translate returns "ID: " keys.
			Application.logError(7540, localException1);
		}
	}

	private void loadLanguage(String paramString) throws Exception {
		InputStream localInputStream = getClass().getResourceAsStream(paramString);
		Hashtable localHashtable = StreamUtil.loadProperties(localInputStream);
		localInputStream.close();
		strings = new StringTable2(localHashtable);
	}

	public final void save() throws Exception {
		String str = StreamUtil.toPropertiesString(serverProperties);

		OutputStream localOutputStream = Application.getInstance().openFile(getConfigPath()).openOutput();
		try {
			localOutputStream.write(str.getBytes("ISO8859_1"));
		} finally {
			localOutputStream.close();
		}
	}

	/**
	 * The result is in milliseconds: a stored 5 gives 5000.
	 */
	public final long getSeconds(String paramString, int paramInt) {
		int i = getInt(paramString, paramInt);
		return i * 1000L;
	}

	public final boolean reload() {
		try {
			InputStream localInputStream = null;
			// A failed open just means there is no test file, and false is returned.
			String str = Application.getInstance().getPaths().formatSize(-1L) + "MMPtest.properties";
			try {
				localInputStream = Application.getInstance().openFile(str).openInput();
			} catch (Exception localException1) {
			}
			if (localInputStream != null) {
				Hashtable localHashtable;
				try {
					localHashtable = StreamUtil.loadProperties(localInputStream);
				} finally {
					localInputStream.close();
				}
				// The current skin.config.name overrides the test file's value.
				if (properties.get("skin.config.name") != null) {
					localHashtable.put("skin.config.name", properties.get("skin.config.name"));
				}
				properties = localHashtable;
				servers = ServerEntry.parseServers(properties, serverProperties, mode, basePath);
				return true;
			}
		} catch (Exception localException2) {
			Application.logError(7541, localException2);
		}
		return false;
	}

	public final int getInt(String paramString, int paramInt) {
		try {
			Object localObject = properties.get(paramString);
			if (localObject == null) {
				return paramInt;
			}
			// Values are trimmed before parsing; a non-number is logged and the default returned.
			return Integer.parseInt(localObject.toString().trim());
		} catch (Exception localException) {
			Application.logError(7543, localException);
		}
		return paramInt;
	}

	public final boolean getBoolean(String paramString, boolean paramBoolean) {
		// Only 1 is true, so "2" gives false. A missing key falls back to 1 or 0 from the default.
		int i = getInt(paramString, paramBoolean ? 1 : 0);
		return i == 1;
	}

	public final String getString(String paramString) {
		return (String) properties.get(paramString);
	}

	public final String getStringOr(String paramString1, String paramString2) {
		String str = getString(paramString1);
		return str != null ? str : paramString2;
	}

	public final boolean isDifferential() {
		return getBoolean("download.differential", false);
	}

	private static final String getConfigPath() {
		String str1 = Application.getInstance().getPaths().getFileExtension();
		str1 = Application.getInstance().getPaths().applyNameFilter(str1);
		String str2 = str1 + "DigiCont.properties";
		return str2;
	}

	public final boolean readBoolean(String paramString, boolean paramBoolean) {
		Object localObject = serverProperties.get(paramString);
		if (localObject == null) {
			return paramBoolean;
		}
		try {
			// Values other than 0 or 1 are rejected here, logged with the key, and give the
			// default.
			int i = Integer.parseInt(localObject.toString().trim());
			if (i == 0) {
				return false;
			}
			if (i == 1) {
				return true;
			}
			throw new Exception("not a boolean");
		} catch (Exception localException) {
			Application.logError(3244, paramString);
		}
		return paramBoolean;
	}

	/**
	 * The whole user table is written on each call. A save failure reaches the caller after the
	 * value has already changed in memory.
	 */
	public final void setBoolean(String paramString, boolean paramBoolean) throws Exception {
		serverProperties.put(paramString, paramBoolean ? "1" : "0");
		save();
	}

	public final void setLanguage(String paramString) {
		try {
			if (paramString == null) {
				loadLanguage("/Languge.en.properties");
				return;
			}
			loadLanguage("/Languge." + paramString + ".properties");
			return;
		} catch (Exception localException1) {
			// A failed language falls back to English; if that fails too, an empty table keeps
			// strings non-null.
			Application.logError(7373, localException1, paramString);
			try {
				loadLanguage("/Languge.en.properties");
				return;
			} catch (Exception localException2) {
				strings = new StringTable2(new Hashtable());
			}
		}
	}
}
