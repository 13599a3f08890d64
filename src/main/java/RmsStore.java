/*
 * Treats one logical file as a chain of MIDP record stores named base, base1, base2 and so on,
 * with names built by indexedStoreName. Reads and writes go through RecordStoreInputStream and
 * RecordStoreOutputStream. Deletion and size both walk the chain from index 0 and stop at the
 * first missing store, so the parts must be numbered without gaps. openOutput clears the old chain
 * before writing, and rename copies the chain to a new base name and then deletes the
 * source.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RmsStore implements FileStore {
    private String recordName;
    public RmsStore(String recordName) {
        this.recordName = recordName;
    }

    public final String getName() {
        return this.recordName;
    }

    /**
     * Ignores query and returns every record store of the suite, or an empty array when the
     * platform returns null.
     */
    public final String[] listEntries(Query query) throws IOException {
        String[] names;
        if ((names = RecordStore.listRecordStores()) != null) {
            return names;
        }
        return new String[0];
    }

    public final InputStream openInput() throws IOException {
        return new RecordStoreInputStream(this.recordName);
    }

    /**
     * Index 0 maps to the bare name, so "song" stays "song" at index 0 and becomes "song2" at
     * index 2.
     */
    public static String indexedStoreName(String storeName, int index) {
        if (index == 0) return storeName;
        return new StringBuffer().append(storeName).append(index).toString();
    }

    /**
     * Deletes parts in index order, up to 1000. The RecordStoreNotFoundException at the first gap
     * ends the loop normally, and any other store error becomes an IOException.
     */
    public final boolean delete() throws IOException {
        try {
            for (int i = 0; i < 1000; i++) {
                RecordStore.deleteRecordStore(indexedStoreName(this.recordName, i));
            }
        } catch (RecordStoreNotFoundException e) {
            // the first missing part ends the deletion
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
        return true;
    }

    public final OutputStream openTempOutput() throws Exception {
        throw new IllegalArgumentException("5463");
    }

    public final OutputStream openOutput() throws IOException {
        // Deleting first means no higher-numbered part left by an earlier, longer file survives to
        // be counted or read with the new data.
        delete();
        return new RecordStoreOutputStream(this.recordName);
    }

    /**
     * True only when a store with exactly the base name exists; only part 0 is looked at.
     */
    public final boolean isDirectory() {
        String[] names;
        if ((names = RecordStore.listRecordStores()) != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(this.recordName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void rename(String destName) throws IOException {
        InputStream stream = openInput();
        try {
            OutputStream stream1 = new RmsStore(destName).openOutput();
            try {
                byte[] bytes = new byte[4096];
                int count = 0;
                // read returns -1 at end of input, which ends the loop; a zero-length read writes nothing.
                while (count != -1) {
                    if ((count = stream.read(bytes)) > 0) {
                        stream1.write(bytes, 0, count);
                    }
                }
            } finally {
                stream1.close();
            }
        } finally {
            stream.close();
        }
        // The source is deleted only after both streams are closed, so the copy is finished before
        // the original goes.
        delete();
    }

    public final long getSize() {
        long total = 0;
        try {
            // Opening with create set to false throws for the first missing part, which ends the
            // scan and returns the total so far.
            for (int i = 0; i < 1000; i++) {
                RecordStore store = RecordStore.openRecordStore(indexedStoreName(this.recordName, i), false);

                for (int recordIndex = 0; recordIndex < store.getNumRecords(); recordIndex++) {
                    // Record IDs are taken to run from 1 to getNumRecords, hence recordIndex + 1.
                    total += (long) store.getRecordSize(recordIndex + 1);
                }

                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // the first missing part ends the scan
        }
        return total;
    }
}
