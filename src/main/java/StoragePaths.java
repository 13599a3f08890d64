/*
 * Chooses storage locations from the JSR-75 root list and the application settings.
 * applyNameFilter returns a requested path unchanged when it is an RMS path or an existing root,
 * and otherwise falls back to the first listed root. getFileExtension applies that filter to the
 * configured settings path. formatSize puts configured music paths ahead of the other roots, then
 * pickPathWithSpace checks whether the first one can hold the given size and creates the
 * configured subdirectory when needed.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class StoragePaths extends FileNameBuilder {
  public final String applyNameFilter(String fileName) {
    if (fileName == null) {
      // A null name becomes a literal that matches only a root with that exact name, so the usual
      // result is the first root.
      fileName = "anyPath";
    } else if (fileName.startsWith("@rms/")) {
      return fileName;
    }

    String defaultPath = null;
    for (Enumeration enumeration = FileSystemRegistry.listRoots(); enumeration.hasMoreElements();) {
      String curPath = enumeration.nextElement().toString();
      if (fileName.equals(curPath)) {
        return fileName;
      }
      if (defaultPath == null) {
        defaultPath = curPath;
      }
    }
  // Null when the registry lists no roots.
  return defaultPath;
  }

  public final String formatSize(long size) {
    Hashtable allPaths = new Hashtable();

    for (Enumeration enumeration = FileSystemRegistry.listRoots(); enumeration.hasMoreElements();) {
      String curPath = enumeration.nextElement().toString();
      allPaths.put(curPath, curPath);
    }

    final Settings preferences = Application.getInstance().config;
    // The != test below relies on getStringOr returning this same object when the key is missing.
    final String UNKNOWN = "PATH_NOT_CONFIGURED";
    Vector configuredPaths = new Vector();
    for (int i = 0; i < 100; i++) {
      String configPath;
      configPath = preferences.getStringOr("jsr75.musicPath." + i, UNKNOWN);
      if (configPath != UNKNOWN) {
        configuredPaths.addElement(configPath);
      } else if (i > 0) {
        break;
      }
    }

    Vector activePaths = new Vector();
    for (int i = 0; i < configuredPaths.size(); i++) {
      if (allPaths.get(configuredPaths.elementAt(i)) != null) {
        activePaths.addElement(configuredPaths.elementAt(i));
      }
    }
    // Configured paths that exist as roots come first in index order, followed by the remaining
    // roots in hashtable order.
    for (int i = 0; i < activePaths.size(); i++) {
      allPaths.remove(activePaths.elementAt(i));
    }
    for (Enumeration enumeration = allPaths.keys(); enumeration.hasMoreElements();) {
      activePaths.addElement(enumeration.nextElement());
    }

    String[] paths = new String[activePaths.size()];
    activePaths.copyInto(paths);
    return pickPathWithSpace(paths, size);
  }

  private static String pickPathWithSpace(String[] paths, long fileSize) {
    FileConnection fc;
    // Only paths[0] is examined, and too little space there gives null instead of trying the next
    // path.
    if (paths.length == 0) {
      return null;
    }

    try {
      String path = paths[0];
      if (!path.startsWith("//")) {
        path = "//" + path;
      }
      // A path lacking leading slashes gets them here, so "file:/" plus "//" plus the root forms a
      // file URL.
      fc = (FileConnection) Connector.open("file:/" + path, Connector.READ);
      long space;
      try {
        space = fc.availableSize();
      } finally {
        fc.close();
      }
      if (space < fileSize) {
        return null;
      }

      final String subdir = Application.getInstance().config.getString("jsr75.musicSubdirectory");
      // Without a configured subdirectory the root itself is the answer.
      if (subdir == null) {
        return paths[0];
      }
      fc = (FileConnection) Connector.open("file:/" + path + subdir,  Connector.READ_WRITE);
      try {
        if (!fc.exists()) {
          fc.mkdir();
        }
      } finally {
        fc.close();
      }
      return paths[0] + subdir;
    } catch (IOException ignore) {
      Application.logError(78232, ignore);
    }
    return null;
  }

  public final String getFileExtension() {
    return applyNameFilter(Application.getInstance().config.getString("jsr75.settings.path"));
  }

  public final int getMaxFileNameLength() {
    return Application.getInstance().config.getInt("jsr75.fname.maxlen", 128);
  }

} // StoragePaths
