/*
 * Performs file operations on one path through the JSR-75 FileConnection API: opening input, fresh
 * or appending output, deleting, renaming, and reading size and existence. listEntries walks every
 * file system root and gathers the paths a Query accepts, recording the first error in the static
 * lastError. log appends lines to one shared log file and trims it once it passes a size limit. A
 * no-arg instance is registered as the file system listener and forwards root changes to the
 * static rootListener.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileResource implements FileStore, FileSystemListener {
  private String path;

// PUBLIC SECTION ............................................................

  public static void setRootListener(Navigator listenerPage) {
    rootListener = listenerPage;
  }

// REST OF THE CLASS .........................................................

  public FileResource(String fullPath) {
    // Only the first constructed instance registers, and it registers a separate empty instance as
    // the listener.
    if (! listenerRegistered) {
      listenerRegistered = true; FileSystemRegistry.addFileSystemListener(new FileResource());
    }
    path = fullPath; if (! path.startsWith("//")) path = "//" + path;
  }

  public FileResource() {}

  public final String getName() {
    return "file:/" + path;
  }

  public final InputStream openInput() throws Exception {
    return new WrappedInputStream(Connector.openInputStream(getName()), WrappedInputStream.isSkipEnabled());
  }

  public final OutputStream openTempOutput() throws Exception { return openOutput(true); }

  public final OutputStream openOutput() throws Exception { return openOutput(false); }

  private OutputStream openOutput(boolean temp) throws Exception {
    FileConnection fileConn = (FileConnection)Connector.open(getName(), Connector.READ_WRITE);
    OutputStream out; try {
      // A normal output replaces the file: any existing one is deleted and recreated empty.
      if (! temp) {
        if (fileConn.exists()) fileConn.delete(); fileConn.create(); out = fileConn.openOutputStream();
      } else {
        if (! fileConn.exists()) fileConn.create();
        long size = fileConn.fileSize();
        out = fileConn.openOutputStream(size); // continue at the end of the file
      }
    } catch (Exception pe) { fileConn.close(); throw pe; }

    // On success the connection stays open and belongs to the returned stream, whose close
    // releases it; on failure it was closed above and the error rethrown.
    return new ConnectionOutputStream(fileConn, out);
  }

  public final boolean delete() throws Exception {
    FileConnection fileConn = (FileConnection)Connector.open(getName(), Connector.READ_WRITE);
    try {
      try {
        if (fileConn.exists()) fileConn.delete();
      } catch (Exception cnfe) { AppBase.logError(100, cnfe, path); throw cnfe; }
    } finally {
      fileConn.close();
    }
    // Returns true whether or not the file existed; failures are logged with the path and thrown.
    return true;
  }

  public final String[] listEntries(Query query) throws Exception {
    // lastError is static, so it is reset for each listing and then keeps the first error from any
    // root or directory.
    lastError = null;
    Enumeration rootEnum = FileSystemRegistry.listRoots();
    Vector files = new Vector();
    while (rootEnum.hasMoreElements()) { // iterate over roots
      String root = rootEnum.nextElement().toString();
      try {
        // Roots come as names like "E:/" and are passed on as "//E:/".
        if (! Query.isAccessible(root)) continue;
        collectFiles("//" + root, files, query);
      } catch (Exception e) {
        AppBase.logError(76363, e); if (lastError == null) lastError = e;
      }
    }

    String[] files2 = new String[files.size()]; files.copyInto(files2); // convert from vector to array

    if (files.size() == 0) // no files found, but were there any exceptons?
      if (lastError != null) throw lastError; // then we need to propagate the last exception

    return files2;
  }

  private static Exception lastError = null;
  /**
   * Adds every accepted file below dirPath to files; entries ending in "/" are directories and are
   * descended only when Query.isRecursive() is true. A directory that cannot be opened or listed
   * is logged, recorded in lastError and skipped, so the listing goes on. Paths stay in "//" form,
   * e.g. "//E:/" plus "music/" gives "//E:/music/".
   */
  private void collectFiles(String dirPath, Vector files, Query c)
                                                throws Exception {
    FileConnection fileConn = null; Enumeration e; try {
      fileConn = (FileConnection)Connector.open("file:/" + dirPath, Connector.READ);
      e = fileConn.list();
    } catch (Exception pe) { AppBase.logError(76364, pe); if (lastError == null) lastError = pe; return; }
      finally { if (fileConn != null) fileConn.close(); }
    while (e.hasMoreElements()) {
      String fileName = e.nextElement().toString(); String path = dirPath + fileName;
      if (fileName.endsWith("/")) { // a directory
        if (Query.isRecursive()) collectFiles(path, files, c);
      } else { if (c.matches(path)) files.addElement(path); }
    }
  }

  public final long getSize() throws Exception {
    FileConnection fileConn = (FileConnection)Connector.open(getName(), Connector.READ);
    try {
      return fileConn.fileSize();
    } finally { fileConn.close(); }
  }

  public final void rootChanged(int b, String s) {
    // Only the root name is forwarded; without a listener the change is just logged.
    if (rootListener != null) rootListener.onRootChanged(s); else AppBase.logError(8332);
  }

  public final boolean isDirectory() {
    try {
      FileConnection fileConn = (FileConnection)Connector.open(getName(), Connector.READ);
      // Reports whether the path exists, not its type; any failure to open counts as false.
      boolean rv = fileConn.exists(); fileConn.close();
      return rv;
    } catch (Exception e) { return false; }
  }

  public final void log(String msg) {
    if (msg == null) return;
    // logLock serialises writers, since all share logFilePath and the one log file.
    synchronized(logLock) {
      FileConnection fileConn = null; OutputStream out = null; InputStream in = null; try {
        // Path and size limit are read from config on the first call and kept for the life of the
        // class.
        if (logFilePath == null) { // first time - init
          String pathName = AppBase.getInstance().config.getStringOrDefault("log.path", "jsr75.musicSubdirectory");
          String resolvedPath;
          if (pathName.equals("jsr75.musicSubdirectory"))
            resolvedPath = AppBase.getInstance().getDevice().findMusicDirectory(150000L);
          else
            resolvedPath = AppBase.getInstance().getDevice().resolvePath(pathName);
          if (! resolvedPath.startsWith("//")) resolvedPath = "//" + resolvedPath;
          logFilePath = "file:/" + resolvedPath + AppBase.getInstance().config.getStringOrDefault("log.file", "MMPlog") + ".txt";
          maxLogSize = AppBase.getInstance().config.getInt("log.maxSize", 10000);
        }
        fileConn = (FileConnection)Connector.open(logFilePath, Connector.READ_WRITE);
        if (! fileConn.exists()) fileConn.create();
        long size = fileConn.fileSize();
        out = fileConn.openOutputStream(size);
        // The message is written as ISO8859_1 and each entry ends with CRLF.
        out.write(msg.getBytes("ISO8859_1"));
        out.write("\r\n".getBytes());
        out.close(); out = null;
        if (fileConn.fileSize() >  maxLogSize) { // too big: keep only the tail of the log
          in = fileConn.openInputStream();
          // Skips to the last maxLogSize bytes and then a further quarter, so about three quarters
          // of the limit remain; e.g. limit 10000 and size 10050 skip 50 then 2500 and keep 7500
          // bytes.
          in.skip(fileConn.fileSize() - maxLogSize); in.skip(maxLogSize / 4);

          byte[] buffer = StreamUtil.readBytes(in, -1);
          in.close();
          // The file is recreated and rewritten with only the kept tail.
          fileConn.delete(); fileConn.create();
          out = fileConn.openOutputStream();
          out.write(buffer);
          out.close(); out = null;
        }
        fileConn.close(); fileConn = null;
      } catch (Throwable e) {
        // Logging never throws: the error and the lost message go to standard error.
        System.err.println("Log error: " + e); System.err.println("Log msg: " + msg);
      }
      // Closes whatever an exception left open; on success these are already null.
      try {
        if (out != null) out.close(); if (in != null) in.close(); if (fileConn != null) fileConn.close();
      } catch (Throwable e) { System.err.println("Log error: " + e); }
    }
  }

  /**
   * Lets the inner stream reach the enclosing instance's path for its error logs.
   */
  public static String getPath(FileResource fr) { return fr.path; }

  public final void rename(String newName) throws Exception {
    FileConnection fc = null; try {
      fc = (FileConnection)Connector.open(getName(), Connector.READ_WRITE);
      try {
        fc.rename(newName);
      } finally { fc.close(); }
    } catch (Exception e) {
      AppBase.logError(105, e);
      // Any failure, including on close, is logged and rethrown as an IOException naming both
      // names.
      throw new IOException("Cannot rename from " + getName() + " to " + newName);
    }
  }

// STATIC SECTION ............................................................
  private static boolean listenerRegistered = false;
  private static String logFilePath = null; private static int maxLogSize = 10000;
  private static final Object logLock = new Object();
  private static Navigator rootListener = null;
// INNER CLASSES .............................................................

  final class ConnectionOutputStream extends WrappedOutputStream implements StreamSource {
    /**
     * Output stream over a FileConnection that also owns that connection and any input opened
     * through openStream.
     */
    private InputStream in = null; private FileConnection c = null;
    public ConnectionOutputStream(FileConnection conn, OutputStream out) throws Exception {
      super(out); c = conn;
    }

    public final void close() throws IOException {
      // c is cleared after closing, so later calls do nothing.
      if (c != null) {
        // Input and output close errors are logged and swallowed so the connection still gets
        // closed; a connection close error is logged and rethrown.
        if (in != null) try { in.close(); } catch (Exception e) { AppBase.logError(102, e, getPath(FileResource.this)); }
        try { super.close(); } catch (Exception e) { AppBase.logError(103, e, getPath(FileResource.this)); }
        try {
          c.close();
        } catch (IOException e) {
          c = null; AppBase.logError(104, e, getPath(FileResource.this)); throw e;
        }
        c = null;
      }
    }

    /**
     * Opens input on the same connection and remembers it so close releases it too.
     */
    public final InputStream openStream() throws IOException {
      in = c.openInputStream(); return in;
    }
  }
}
