/*
 * Keeps one byte array per RMS record store as its first record, creating the store on demand, and
 * wraps failures in VMException with a code per operation.
 */
import javax.microedition.rms.RecordStore;

final public class RecordStoreUtil {
  public static void saveRecord(String storeName, byte[] data) throws VMException {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(storeName, true);
      // An empty store gets a new record; otherwise record id 1, the id RMS gives the first record
      // added to a new store, is overwritten.
      if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
      else rs.setRecord(1, data, 0, data.length);
    } catch (Exception e) {
      throw new VMException(255, e.toString());
    } finally {
      try {
        rs.closeRecordStore();
      } catch (Exception ignore) {
      }
    }
  }

  public static void deleteStore(String name) throws VMException {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
      throw new VMException(256, e.toString());
    }
  }

  public static boolean hasRecords(String storeName) {
    boolean result = false;
    RecordStore rs = null;
    try {
      // Opening with create set means a missing store is created and reported as having no
      // records.
      rs = RecordStore.openRecordStore(storeName, true);
      if (rs.getNumRecords() > 0) result = true;
    } catch (Exception e) {
    } finally {
      try {
        rs.closeRecordStore();
      } catch (Exception ignore) {
      }
    }
    return result;
  }

  public static byte[] loadRecord(String storeName) throws VMException {
    RecordStore rs = null;
    byte[] data = null;
    try {
      rs = RecordStore.openRecordStore(storeName, true);
      data = rs.getRecord(1);
      // getRecord returns null for a record with no data, which is handed back as an empty array.
      if (data == null) data = new byte[] {};
    } catch (Exception e) {
      throw new VMException(257, e.toString() + " " + storeName);
    } finally {
      try {
        rs.closeRecordStore();
      } catch (Exception ignore) {
      }
    }
    return data;
  }
}
