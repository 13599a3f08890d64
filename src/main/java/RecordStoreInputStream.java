/*
 * Reads a byte sequence stored as records spread over indexed record stores, taking one record per
 * chunk. Chunks are fetched lazily from record id 1. When getRecord fails, the next store is
 * opened and read from its first record, and if that fails too the stream ends. With a pacer, each
 * fetch first waits until the writer's bytesWritten differs from the bytes read so far; close ends
 * that wait.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreInputStream extends InputStream {

   private boolean closed = false;
   private byte[] chunk = null;
   private int chunkPos = 0;
   private byte[] singleByte = new byte[1];
   private String storeName = null;
   private int storeIndex = 0;
   private RecordStore recordStore = null;
   private int nextRecordId = 1;
   public RecordStoreOutputStream pacer = null;
   private int bytesRead = 0;

   public RecordStoreInputStream(String name, RecordStoreOutputStream pacer) throws IOException {
      this(name);
      this.pacer = pacer;
   }

   public RecordStoreInputStream(String storeName) throws IOException {
      this.storeName = storeName;
      try {
         openStore();
      } catch (RecordStoreException e) {
         try {
            closeStore();
         } catch (RecordStoreException e1) {
            // ignore
         }
         throw new IOException(e.toString());
      }
   }

   /**
    * A negative byte is shifted by 256, so results lie in 0..255 and -1 stays reserved for end of
    * stream.
    */
   public final int read() throws IOException {
      int count;
      if ((count = read(singleByte)) < 1) {
         return count;
      }
      if (singleByte[0] >= 0) {
         return singleByte[0];
      }
      return singleByte[0] + 256;
   }

   public final int read(byte[] buffer) throws IOException {
      return read(buffer, 0, buffer.length);
   }

   public final long skip(long n) throws IOException {
      return WrappedInputStream.drainStream(this, n);
   }

   private void openStore() throws RecordStoreException {
      closeStore();
      // storeIndex is post-incremented, so the constructor opens index 0 and each later call moves
      // to the next store.
      recordStore = RecordStore.openRecordStore(RmsStore.indexedStoreName(storeName, storeIndex++), false);
      nextRecordId = 1;
   }

   public final void close() throws IOException {
      if (closed) {
         return;
      }
      closed = true;
      try {
         closeStore();
      } catch (Exception e) {
         throw new IOException(e.toString());
      }
   }

   public final int read(byte[] buffer, int offset, int length) throws IOException {
      if (chunk == null) {
         try {
            chunk = readChunk();
         } catch (RecordStoreException e) {
            return -1;
         } catch (Throwable e) {
            throw new IOException(e.toString());
         }
         if (chunk == null) {
            return -1;
         }
      }
      int available;
      // Copies at most what is left of the current record. For example, a 100-byte record read
      // with length 30 takes four calls (30, 30, 30, 10), and the chunk is dropped only when fully
      // used.
      int count = Math.min(available = chunk.length - chunkPos, length);
      System.arraycopy(chunk, chunkPos, buffer, offset, count);
      chunkPos += count;
      if (chunkPos == chunk.length) {
         chunk = null;
      }
      return count;
   }

   private byte[] readChunk() throws RecordStoreException {
      if (pacer != null) {
         // wait until the writer has produced more data than was already read
         while (!closed && bytesRead == pacer.bytesWritten) {
            try {
               Thread.sleep(200L);
            } catch (Exception e) {
               // ignore
            }
         }
         if (closed) {
            return null;
         }
      }
      Object placeholder = null;
      byte[] record;
      try {
         chunkPos = 0;
         if (recordStore == null) {
            openStore();
         }
         record = recordStore.getRecord(nextRecordId++);
      } catch (RecordStoreException e) {
         // On any RecordStoreException the next store is opened and its first record read; if that
         // also fails, the exception reaches read, which reports end of stream.
         openStore();
         record = recordStore.getRecord(nextRecordId++);
      }
      if (record != null) {
         bytesRead += record.length;
      }
      return record;
   }

   private void closeStore() throws RecordStoreException {
      if (recordStore != null) {
         // The field is cleared before closing, so a failing close leaves no stale handle and a
         // repeated call does nothing.
         RecordStore store = recordStore;
         recordStore = null;
         store.closeRecordStore();
      }
   }
}
