/*
 * Helpers that move raw bytes between input streams, strings, and a record store that holds a
 * single record. writeRecord replaces a named store with one new record, which readRecord later
 * fetches as record 1. Both close the store on failure and rethrow the exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class StorageUtil {
    private static StorageUtil instance = new StorageUtil();

    /**
     * Returns the shared instance, creating one if the field was cleared.
     */
    public final static StorageUtil getInstance()
    {
        if (instance == null) {
            instance = new StorageUtil();
        }
        return instance;
    }

    /**
     * Reads an entire InputStream into a byte array.
     */
    public static Object readStream(Object arg) throws Exception
    {
        InputStream p = (InputStream)arg;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int numRead;

        // Copies in 1024-byte chunks until read returns -1; the result is a byte array returned as
        // Object, and it is empty for an empty stream.
        while ((numRead = p.read(buffer)) != -1) {
            output.write(buffer, 0, numRead);
        }
        output.flush();
        Object result = output.toByteArray();
        return result;
    }

    public static Object readRecord(Object arg1, Object arg2)
        throws Exception
    {
        RecordStore recordStore = null;
        Object record = null;

        try {
            String str1 = (String)arg1;

            {
                // Passing false means the store is not created, so a missing store raises
                // RecordStoreNotFoundException, which is reported as a new Exception with arg2 as
                // its message.
                recordStore = RecordStore.openRecordStore(str1, false);
                // Record 1 is the first record added to a new store, which writeRecord ensures by
                // recreating the store.
                record = recordStore.getRecord(1);
                recordStore.closeRecordStore();
            }
        }
        catch (RecordStoreNotFoundException ex) {
            throw new Exception((String)arg2);
        }
        catch (Exception ex) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception ignored) {
            }
            throw ex;
        }

        return record;
    }

    public static void writeRecord(Object obj, String str) throws Exception
    {
        RecordStore recordStore = null;

        try {
            try {
                // Deleting first drops any older records; the failure when no store exists yet is
                // ignored.
                RecordStore.deleteRecordStore(str);
            }
            catch (Exception ignored) {
            }

            recordStore = RecordStore.openRecordStore(str, true);
            byte[] arrayOfByte = (byte[])obj;
            recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception ignored) {
            }
            throw ex;
        }
    }

    public final String bytesToString(byte[] ar)
    {
        // Decodes with the platform default encoding, then uses the text as a system property name
        // and returns that property's value or null.
        String str = new String(ar);
        str = getSystemProperty(str);
        return str;
    }

    public static String getSystemProperty(String property)
    {
        return System.getProperty(property);
    }
}
