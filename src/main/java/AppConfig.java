import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class AppConfig {
   /**
    * Built-in settings of this software
    */
   public Hashtable  userSettings;

   /**
    * All user Properties
    */
   public Hashtable  userProperties;
   
   /**
    * Dictionary of the current language
    */
   public Dictionary dictionary;
   
   /**
    * Configurable sections parsed from the settings
    */
   public ConfigSection[] configSections;
   
   private static String defaultDictionaryPath = "/Language.en.properties";
   private static boolean loadDictionary = true;   
   public static void setLoadDictionary(boolean loadDictionary) {
      AppConfig.loadDictionary = loadDictionary;
   }

   /**
    * Reads settings from the built-in properties file
    */
   private Hashtable loadBuiltinProperties() {
      Hashtable hashtable;
      try {
         InputStream is = getClass().getResourceAsStream("/MMP.properties"); 
         try {
            hashtable = StreamUtil.loadProperties(is);
         } finally {
            is.close();
         }
      }
      catch (Exception e) {
         AppBase.logError(7540, e);
         hashtable = new Hashtable();
      }
      return hashtable;
   }

   /**
    * Reads the stored user properties.
    * 
    * @param appBase opens the storage
    * @return the properties, empty if none could be read
    */
   private static Hashtable loadRemoteProperties(AppBase appBase) {
      Hashtable hashtable;
      try {
         InputStream is = appBase.openStorage(buildDigiContPath()).openInput();
         try {
            hashtable = StreamUtil.loadProperties(is);
         } finally {
            is.close();
         }
      }
      catch (Exception e) {
         // no user changes stored
         hashtable = new Hashtable();
      }
      return hashtable;
   }

   /**
    * Initializes properties of current session
    * 
    * @param appBase opens the storage for user data
    * @param midletLabel passed on when parsing the config sections
    * @param midlet supplies the SDC keys
    */
   public final void initialize(AppBase appBase, int midletLabel, MIDlet midlet) {
      try {
         userSettings = loadBuiltinProperties();
         loadSdcKeys(midlet);
         loadTestProperties();

         // try to load optional user data in case
         // preferences have been changed
         userProperties = loadRemoteProperties(appBase);

         // load configurable options
         configSections = ConfigSection.parseServers(userSettings, midletLabel);

         if (loadDictionary) {
            loadDictionary (defaultDictionaryPath);
         } else {
            dictionary = new Dictionary (new Hashtable( ));
         }
      } catch (Exception e) {
         AppBase.logError(7540, e);
      }
   } 

   private void loadDictionary(String dictionaryPath) throws Exception {
      InputStream is = getClass().getResourceAsStream(dictionaryPath);
      byte[] buffer;
      try {
         buffer = StreamUtil.readBytes(is, -1);
      } finally {
         is.close();
      }
      String dictionaryEncoding = getStringOrDefault ("dictionaryEncoding", "");
      Hashtable hashtable;
      if (dictionaryEncoding.length () > 0) {
         hashtable = TrackMetadata.parseProperties(new String (buffer, dictionaryEncoding));
      } else {
         hashtable = TrackMetadata.parseProperties(new String (buffer, "ISO8859_1"));
      }
      dictionary = new Dictionary(hashtable);
   }

   /**
    * stores user settings for later access
    */
   public final void saveUserProperties() throws Exception {
      String s = StreamUtil.toPropertiesString(userProperties);
      OutputStream os = AppBase.getInstance().openStorage(buildDigiContPath()).openOutput();
      try {
         os.write(s.getBytes("ISO8859_1"));
      } finally {
         os.close();
      }
   }
   
   // ------------------------------
   // Reader
   // ------------------------------

   /** Returns the integer value for given key */
   public final int getInt(String key, int def) {
      try {
         Object value = userSettings.get(key);
         if (value == null)
            return def;
         return Integer.parseInt(value.toString().trim());
      }
      catch (Exception e) {
         AppBase.logError(7543, e, key);
         return def;
      }
   }

   /** Returns the boolean value for given key */
   public final boolean getBoolean(String key, boolean def) {
      return getInt(key, def ? 1 : 0) == 1;
   }

   /** Returns the string value for given key */
   public final String getString(String key) {
      return (String) userSettings.get(key);
   }

   /** Returns the string value for given key */
   public final String getStringOrDefault(String key, String def) {
      String value = getString(key);
      if (value == null) {
         value = def;
      }
      return value;
   }

   public final boolean isDifferentialDownloadEnabled() {
      return getBoolean("download.differential", true);
   }
   
   // ------------------------------
   // User Properties
   // ------------------------------
   /**
    * Return the full path including the file name for the digital containers
    * 
    * @return the path
    */
   private static final String buildDigiContPath() {
      return AppBase.getInstance().getDevice().resolvePath(AppBase.getInstance().getDevice().getSettingsPath())
            + "DigiCont.properties";
   }

   public final boolean getUserBoolean(String key, boolean def) {
      int i;
      Object object = userProperties.get(key);
      if (object == null) {
         return def;
      }
      try {
         i = Integer.parseInt(object.toString().trim());
         if (i == 0) {
            return false;
         }
         if (i == 1) {
            return true;
         }
         throw new Exception("not a boolean");
      }
      catch (Exception e) {
         AppBase.logError(3244, key);
         return def;
      }
   }

   public final void setUserBoolean(String key, boolean def) throws Exception {
      userProperties.put(key, def ? "1" : "0");
      saveUserProperties();
   }

   public final int getUserInt(String key, int def) {
      Object object = userProperties.get(key);
      if (object == null) {
         return def;
      }
      try {
         return Integer.parseInt(object.toString().trim());
      }
      catch (Exception e) {
         AppBase.logError(75342, key);
         return def;
      }
   }

   public final void setUserInt(String key, int def) throws Exception {
      userProperties.put(key, def + "");
      saveUserProperties();
   }
   
   // ------------------------------
   // Dictionary stuff
   // ------------------------------

   public final void setLanguage(String language) {
      try {
         if (language == null) {
            loadDictionary (defaultDictionaryPath);
            return;
         }
         loadDictionary ("/Language." + language + ".properties");
      }
      catch (Exception e) {
         AppBase.logInfo("7373 no dictionary for " + language);
         try {
            loadDictionary (defaultDictionaryPath);
         }
         catch (Exception e1) {
            // fall back to an empty dictionary
            dictionary = new Dictionary(new Hashtable());
         }
      }
   }

   // ------------------------------
   //  Private Functions 
   // ------------------------------

   /**
    * Overrides the built-in settings with those of MMPtest.properties, if present.
    */
   private void loadTestProperties() {
      if (! AppBase.getInstance().isOnline()) {
         return;
      }
      try {
         InputStream is = null;
         String path = AppBase.getInstance().getDevice().findMusicDirectory(-1)
               + "MMPtest.properties";
         try {
            is = AppBase.getInstance().openStorage(path).openInput();
         } catch (Exception e) { // no test properties
         } 
         if (is != null) {
            Hashtable hashtable;
            try {
               hashtable = StreamUtil.loadProperties(is);
            } finally {
               is.close();
            }
            // add it
            for (Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements();) {
               String key = enumeration.nextElement().toString();
               Object value = hashtable.get(key);
               userSettings.put(key, value);
            }
         }
      }
      catch (Exception e) {
         AppBase.logError(7541, e);
      }
   } 

   /**
    * Reads keys set on SDC for MIDlet from the jar manifest
    */
   private void loadSdcKeys(MIDlet midlet) {
      String keys = midlet.getAppProperty("SDC-keys");
      if (keys == null) {
        return;
      }
      try {
         Tokenizer t = new Tokenizer(keys, ' ');
         while (t.hasMore()) {
           String key = t.nextToken();
           if (key.length() > 0) {
             String manifestName = "SDC-" + key;
             key = key.replace('-','.');
             String value = midlet.getAppProperty(manifestName);
             if (value != null) {
               // override props
               userSettings.put(key, value);
             }
           }
         }
       } catch (Exception e) {
         AppBase.logError(7544, e);
       }
   }

   /**
    * Returns the file path which should be used for temporary preview files.
    * @return the file path to be used, or null if no free file was found.
    */
   public static String getPreviewFilePath() {
      AppBase app = AppBase.getInstance();
      AppConfig config = app.config;
      String previewPath = config.getStringOrDefault("jsr75.preview.path","jsr75.musicSubdirectory");
      String dirPath;
      if (previewPath.equals("jsr75.musicSubdirectory")) {
         dirPath = app.getDevice().findMusicDirectory(150000L);
      } else {
         dirPath = app.getDevice().resolvePath(previewPath);
      }
      String filePath = dirPath +  "preview.tmp";
      final boolean workAroundPreviewLockedFiles = config.getBoolean ("workAroundPreviewLockedFiles", false);
      if (workAroundPreviewLockedFiles) {
         final int MAX_COUNT = 10;
         String firstEmpty = null;
         for (int i = 0; i < MAX_COUNT; i++) {
            String tmpFilePath;
            if (i == 0) {
               tmpFilePath = filePath;
            } else {
               tmpFilePath = filePath.substring(0, filePath.length() - 4) + '.' + i + ".tmp";
            }
            // delete the tmpFile
            if (app.exists(tmpFilePath)) {
               try {
                  app.openStorage(tmpFilePath).delete();
               } catch (Exception e) {
                  // ignore it
               }
            }
            if ((firstEmpty == null) && (! app.exists(tmpFilePath))) {
               firstEmpty = tmpFilePath;
            }
         }            
         filePath = firstEmpty;
      }
      return filePath;
   }

   public static long getMinStorageFree() {
      return Long.parseLong(AppBase.getInstance().config.getStringOrDefault("minStorageFree", "1500000"));
   }

   /**
    * Get the timeout in milliseconds for opening a connection.
    * @return the timeout in ms
    */
   public static long getConnectTimeoutMillis() {
      final int seconds =  AppBase.getInstance().config.getInt("connect.timeout.sec",60);
      return seconds * 1000L;
   }
}
