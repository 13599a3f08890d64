import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

// JSR-75 file storage.
public final class JsrFileStorage extends Storage {
  // Resolves a configured path: @rms/ paths are kept, @property
  // references are expanded, and any candidate outside an enumerated
  // FileSystemRegistry root is downgraded to the first root.
  public String resolvePath(String dir) {
    if (dir == null) {
      dir = "anyPath";
    }

    // The persistent settings path from getSettingsPath().
    // Always accepted regardless of filesystem enumeration.
    if (dir.startsWith("@rms/")) {
      return dir;
    }

    // Prefix-substitution: @prop/file.mp3 where prop is a
    // system property name.
    if (dir.startsWith("@")) {
      dir = expandProperty(dir);
      // If expansion failed, fall back to anyPath and let
      // the FileSystemRegistry containment-check below catch it.
      if (dir == null) {
        dir = "anyPath";
      }
    }

    String fallback = null;
    Enumeration e = FileSystemRegistry.listRoots();
    while (e.hasMoreElements()) {
      String root = e.nextElement().toString();
      if (dir.startsWith(root)) {
        return dir;
      }
      if (fallback == null) {
        fallback = root;
      }

    }

    // not under any filesystem root - fall back to the first root
    return fallback;
  }

  // Expand a leading @prop/ reference into an absolute path.
  // "@com.foo.bar" -> resolve system property; "@com.foo.bar/approot/music/" -> resolve
  // and append "approot/music/". Returns null if the property is not set;
  // input that isn't a @prop reference is returned unchanged.
  private static String expandProperty(String dir) {
    if (dir == null || !dir.startsWith("@")) {
      return dir;
    }

    String prop = dir.substring(1);
    String suffix = null;
    int slash = prop.indexOf('/');
    if (slash != -1) {
      suffix = prop.substring(slash + 1);
      prop = prop.substring(0, slash);
    }

    String value = System.getProperty(prop);
    if (value == null) {
      return null;
    }

    // strip the URL scheme prefix if present
    if (value.startsWith("file:///")) {
      value = value.substring(8);
    }

    if (!value.endsWith("/")) {
      value = value + '/';
    }

    if (suffix != null) {
      value = value + suffix;
    }

    return value;
  }

  // Picks the preferred filesystem root (configured roots first) and
  // creates its music folder; null if it lacks the requested free space.
  public String findMusicDirectory(long size) {
    Hashtable found = new Hashtable();
    Enumeration e = FileSystemRegistry.listRoots();
    while (e.hasMoreElements()) {
      String dir = e.nextElement().toString();
      found.put(dir, dir);
    }

    // deal with JAD configuration.
    AppConfig cfg = AppBase.getInstance().config;
    String unset = "PATH_NOT_CONFIGURED";
    final String musicProp = "jsr75.musicPath.";

    Vector jadList = new Vector();
    for (int i = 0; i < 100; i++) {
      String tmp = musicProp + i;

      // :HACK: path to music can be "" for phone memory, so
      // need a value to indicate property was not configured
      String val = cfg.getStringOrDefault(tmp, unset);

      // the first property may be missing; any later gap
      // ends the list.
      if (val == unset) {
        if (i > 0) {
          break;
        }
      } else {
        jadList.addElement(val);
      }
    }

    // fiddle with found paths to check if they are listed for precedence
    Vector tmp = new Vector();
    for (int i = 0; i < jadList.size(); i++) {
      // if current directory was scheduled then re-add it in scheduled order
      if (found.get(jadList.elementAt(i)) != null) {
        tmp.addElement(jadList.elementAt(i));
      }
    }

    // remove prioritized
    for (int i = 0; i < tmp.size(); i++) {
      found.remove(tmp.elementAt(i));
    }

    // move all other paths
    for (Enumeration keys = found.keys(); keys.hasMoreElements(); ) {
      tmp.addElement(keys.nextElement());
    }

    // get the updated list
    String[] musicFolders = new String[tmp.size()];
    tmp.copyInto(musicFolders);
    return pickDirectory(musicFolders, size);
  }

  private String pickDirectory(String[] musicFolders, long size) {
    try {
      if (musicFolders.length == 0) {
        return null;
      }

      String localpath = musicFolders[0];
      if (!localpath.startsWith("//")) {
        localpath = "//" + localpath;
      }

      // only the first (preferred) directory is checked for space
      long free = getFreeSpace(localpath);

      // no space, no folder to use
      if (free < size) {
        return null;
      }
      final AppConfig config = AppBase.getInstance().config;

      // try to create folder; Sony Ericsson devices always use "music/"
      String musicSubdir = config.getString("jsr75.musicSubdirectory");

      if (("" + (System.getProperty("microedition.platform"))).startsWith("SonyEricsson")) {
        musicSubdir = "music/";
      }

      if (musicSubdir == null) {
        return musicFolders[0];
      }

      FileConnection fc = (FileConnection) Connector.open
        (
          "file:/" + localpath + musicSubdir,
          Connector.READ_WRITE
        );

      try {
        if (!fc.exists()) {
          fc.mkdir();
        }
      } finally {
        fc.close();
      }
      return musicFolders[0] + musicSubdir;
    } catch (IOException ex) {
      AppBase.logError(78232, ex);
      return null;
    }

  }

  public String getSettingsPath() {
    return resolvePath(AppBase.getInstance().config.getStringOrDefault("jsr75.settings.path", "@rms/"));
  }

  public int getMaxNameLength() {
    return AppBase.getInstance().config.getInt("jsr75.fname.maxlen", 128);
  }

  private static long getFreeSpace(String dir) {
    if (!dir.startsWith("//")) {
      dir = "//" + dir;
    }

    try {
      FileConnection fc = (FileConnection) Connector.open
        (
          "file:/" + dir,
          Connector.READ
        );

      long free;
      try {
        free = fc.availableSize();
      } finally {
        fc.close();
      }
      return free;
    } catch (Exception ex) {
      AppBase.logError(78233, ex);
      return -1;
    }

  }

}
