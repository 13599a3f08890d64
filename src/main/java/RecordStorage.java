/*
 * Static helpers that persist a byte array as the only record of a named MIDP record store. Other
 * helpers read a whole stream into memory and look up system properties. writeRecord deletes the
 * store before recreating it, so the data sits in record 1, the record readRecord fetches. Both
 * helpers close the store before rethrowing a failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStorage {
  static private RecordStorage shared = new RecordStorage();

  /**
   * @return the shared
   */
  static public final RecordStorage getShared() {
    if (null == shared) {
      shared = new RecordStorage();
    }

    return shared;
  }

  public static Object readAll(Object o) throws Exception {
    InputStream in = (InputStream) o;
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    byte buf[] = new byte[1024];
    int br;

    // Copies the stream in 1024-byte chunks until read returns -1; the stream is not closed here.
    while ((br = in.read(buf)) != -1) {
      bout.write(buf, 0, br);
    }

    bout.flush();

    return bout.toByteArray();
  }

  public static Object readRecord(Object o, Object o1) throws Exception {
    RecordStore rs = null;
    byte recordData[] = null;

    try {
      rs = RecordStore.openRecordStore((String) o, false);
      // Only record 1 is read. If the store does not exist, the caller's message o1 becomes the
      // text of the thrown exception.
      recordData = rs.getRecord(1);

      rs.closeRecordStore();
      rs = null;
    } catch (RecordStoreNotFoundException rsnfe) {
      throw new Exception((String) o1);
    } catch (Exception e) {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e1) {
        }
      }

      throw e;
    }

    return recordData;
  }

  public static void writeRecord(Object o, String saveName) throws Exception {
    RecordStore rs = null;

    try {
      try {
        // Deleting first gives a fresh store, where the added record gets id 1. A failed delete,
        // such as when no store exists yet, is ignored.
        RecordStore.deleteRecordStore(saveName);
      } catch (Exception e) {
      }

      rs = RecordStore.openRecordStore(saveName, true);
      rs.addRecord((byte[]) o, 0, ((byte[]) o).length);
      rs.closeRecordStore();
      rs = null;
    } catch (Exception e) {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e1) {
        }
      }

      throw e;
    }
  }

  public final String getSystemPropertyFromBytes(byte nameBytes[]) {
    // The bytes are decoded with the platform's default character encoding.
    return getSystemProperty(new String(nameBytes));
  }

  public static String getSystemProperty(String name) {
    return System.getProperty(name);
  }
}
