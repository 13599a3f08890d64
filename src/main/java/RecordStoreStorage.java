/*
 * Keeps one stream of data in MIDP record stores under a base name and numbered companions (name,
 * name1, name2 and so on), read and written through RecordStoreInputStream and
 * RecordStoreOutputStream. openOutput first deletes the existing stores. getSize sums record sizes
 * across the numbered stores. mkdir copies the data into stores under another name and then
 * deletes these ones.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The RecordStoreStorage allow players to save tracks directly
 * into the MIDP rms.
 **/

public final class RecordStoreStorage implements StorageConnection {
	private String storeName;

	public RecordStoreStorage( String name ) {
		this.storeName = name;
	}

	public final String[] listEntries( PlaylistFilter filter ) throws IOException {
		// Ignores the filter and returns every record store name of the suite, or an empty array
		// when there are none.
		String[] result = RecordStore.listRecordStores();
		if ( result == null ) {
			result = new String[0];
		}
		return result;
	}

	public final InputStream openInput() throws IOException {
		return new RecordStoreInputStream( storeName );
	}

	public static String indexedStoreName( String name, int i ) {
		// Index 0 is the bare name; "list" with index 2 gives "list2".
		if ( i == 0 ) return name;
		return new StringBuffer().append(name).append(i).toString();
	}

	// Destructively empties the rms
	public final boolean exists2() throws IOException {
		// Make sure that all the record stores are removed
		try {
			for ( int i = 0; i < 1000; i++ ) { // Safety limit to avoid endless loop
				String indexedName = indexedStoreName( storeName, i );
				// Deletion stops at the first missing name, and its RecordStoreNotFoundException
				// ends the loop normally; other record store errors become an IOException.
				RecordStore.deleteRecordStore( indexedName );
			}
		} catch ( RecordStoreNotFoundException e ) {
		} catch ( RecordStoreException e ) {
			throw new IOException( e.toString() );
		}
		return true;
	}

	public final OutputStream openOutput() throws IOException {		
		exists2(); // Start from clean
		return new RecordStoreOutputStream( storeName );
	}

	public final boolean isWritable() {
		boolean writable = false;

		// True only when a store with exactly the base name already exists.
		String[] result = RecordStore.listRecordStores();
		if ( result != null ) {
			for ( int i = 0; i < result.length; i++ ) {
				if ( result[i].equals( storeName ) ) {
					writable = true;
					break;
				}
			}
		} 
		
		return writable;
	}

	public final void mkdir( String name ) throws IOException {
		InputStream myIn = openInput();
		try {
			StorageConnection toRS = new RecordStoreStorage( name );
			OutputStream toRMSOutput = toRS.openOutput();
			try {
				byte[] buffer = new byte[0x1000];
				int read = 0;
				while ( read != -1 ) {
					read = myIn.read( buffer );
					if ( read > 0 ) {
						toRMSOutput.write( buffer, 0, read );
					}
				}
			} finally {
				toRMSOutput.close();
			}
		} finally {
			myIn.close();
		}
		// Runs only after both streams were closed without an exception, so a failed copy leaves
		// the source stores in place.
		this.exists2(); // Delete myself
	}

	public final long getSize() {
		long totalSize = 0;
		try {
			for ( int i = 0; i < 1000; i++ ) { // Safety limit to avoid endless loop
				String indexedName = indexedStoreName( storeName, i );
				// Passing false makes opening a missing store throw, which ends the scan; the
				// exception is swallowed, so the sum so far is returned.
				RecordStore rs = RecordStore.openRecordStore( indexedName, false );
				for ( int j = 0; j < rs.getNumRecords(); j++ ) {
					totalSize += rs.getRecordSize( j + 1 );
				}
				rs.closeRecordStore();
			}
		} catch ( RecordStoreException e ) {

		}
		return totalSize;
	}
}
