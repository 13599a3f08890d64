/*
 * Picks storage backends by whether the optional FileConnection API is present. The constructor
 * probes for it and records the result in a static flag. openStorage, getDevice and logLine then
 * choose a file-based or record-store implementation from that flag. getDevice keeps one shared
 * Storage in a static field until reset clears it.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class FileStorage extends AppBase {

   private static boolean fileApiAvailable = false;
   private static boolean checkEnabled = true;
   public static Storage sharedStore;

   /**
    * After reset, checkEnabled is false, so later constructors skip the probe and isOnline stays
    * false, forcing record-store backends.
    */
   public static void reset() {
      fileApiAvailable = false;
      checkEnabled = false;
      sharedStore = null;
   }

   public FileStorage(Navigator nav) {
      if (checkEnabled) {
         try {
            Class.forName("javax.microedition.io.file.FileConnection");
            fileApiAvailable = true;
            FileResource.setRootListener(nav);
         } catch (Throwable e) {
            fileApiAvailable = false;
         }
      }
   }

   public final boolean isOnline() {
      return fileApiAvailable;
   }

   public final void initialize(MIDlet midlet) {
      super.init(this, Version.getBuildCode(), midlet);
   }

   public final boolean exists(String name) {
      return openStorage(name).isDirectory();
   }

   public final StreamLoader openConnection(String url, String method, Hashtable hashtable, boolean flag) {
      return new HttpFetcher(url, method, hashtable, flag);
   }

   public final FileStore openStorage(String path) {
      // The "@rms/" prefix forces a record store even when the file API exists; the prefix is
      // stripped, so "@rms/a" opens store "a".
      if (path.startsWith("@rms/")) {
         return new RmsStore(path.substring("@rms/".length(), path.length()));
      } else if (isOnline()) {
         return new FileResource(path);
      } else {
         return new RmsStore(path);
      }
   }

   public final Storage getDevice() {
      if (sharedStore != null) {
         return sharedStore;
      }
      if (isOnline()) {
         sharedStore = new JsrFileStorage();
      } else {
         sharedStore = new HashedStorage();
      }
      return sharedStore;
   }

   public final void logLine(String line) {
      if (AppBase.logLevel == 1 && isOnline()) {
         new FileResource("").log(line);
      } else {
         super.logLine(line);
      }
   }
}
