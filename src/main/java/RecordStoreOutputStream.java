import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;

// Output data to the RMS.
public final class RecordStoreOutputStream extends OutputStream implements StreamSource {
    private byte[] buffer;
    private int count;
    private boolean closed;
    private String recordName;
    private int recordIndex;
    private RecordStore store;
    private byte[] singleByte;
    public int bytesWritten;

    public RecordStoreOutputStream(String name)
        throws IOException
    {
        // Initialize the fields.
        this.buffer = null;
        this.count = 0;
        this.closed = false;
        this.recordName = null;
        this.recordIndex = 0;
        this.store = null;
        this.singleByte = new byte[1];
        this.bytesWritten = 0;

        // Save the record name.
        this.recordName = name;

        // Open the first record store.
        this.openStore();

        // Allocate the byte buffer.
        this.buffer = new byte[8192];
    }

    public final void write(int b)
        throws IOException
    {
        // Store the byte in the single-byte array.
        this.singleByte[0] = (byte)b;

        // Write the single-byte array.
        this.write(this.singleByte, 0, 1);
    }

    public final void write(byte[] b)
        throws IOException
    {
        // Write to the byte array.
        this.write(b, 0, b.length);
    }

    public final void write(byte[] b, int offset, int len)
        throws IOException
    {
        try
        {
            if ((this.count + len) > this.buffer.length)
            {
                // Flush the byte array.
                this.flushBuffer();
            }

            while (len > this.buffer.length)
            {
                // Fill the buffer and flush it.
                System.arraycopy(b, offset, this.buffer, 0, this.buffer.length);
                this.count = this.buffer.length;
                this.flushBuffer();
                offset += this.buffer.length;
                len -= this.buffer.length;
            }

            // Copy the array into the buffer.
            System.arraycopy(b, offset, this.buffer, this.count, len);

            // Increment the count.
            this.count += len;
        }
        catch (Exception e)
        {
            // Log error 3874.
            AppBase.logError(3874, e);

            // Wrap the error in an I/O exception.
            throw new IOException(e.toString());
        }
    }

    public final void close()
        throws IOException
    {
        if (this.closed)
        {
            // Already closed.
            return;
        }

        // Update the closed flag.
        this.closed = true;

        IOException flushError = null;

        try
        {
            // Flush the byte array.
            this.flushBuffer();
        }
        catch (Exception e)
        {
            // Wrap the error in an I/O exception.
            flushError = new IOException(e.toString());
        }

        if (this.store != null)
        {
            try
            {
                // Close the current record store.
                this.store.closeRecordStore();
            }
            catch (Exception e)
            {
                // Wrap the error in an I/O exception.
                throw new IOException(e.toString());
            }

            // Clear the record store.
            this.store = null;
        }

        if (flushError != null)
        {
            throw flushError;
        }
    }

    private void flushBuffer()
        throws Exception
    {
        // Get the amount of available space.
        int available = this.store.getSizeAvailable();

        // Add a buffer.
        available -= 256;

        if (available < this.count)
        {
            // Open the next record store.
            this.openStore();
        }

        // Check the count.
        if (this.count > 0)
        {
            // Add the buffer to the record store.
            this.store.addRecord(this.buffer, 0, this.count);

            // Increment the number of bytes written.
            this.bytesWritten += this.count;

            // Clear the count.
            this.count = 0;
        }
    }

    private void openStore()
        throws IOException
    {
        try
        {
            if (this.store != null)
            {
                // Close the current record store.
                this.store.closeRecordStore();
                this.store = null;
            }

            // Open the next record store.
            this.store = RecordStore.openRecordStore(RmsStore.indexedStoreName(this.recordName, this.recordIndex++), true);
        }
        catch (Exception e)
        {
            // Wrap the error in an I/O exception.
            throw new IOException(e.toString());
        }
    }

    public final InputStream openStream()
        throws IOException
    {
        return new RecordStoreInputStream(this.recordName, this);
    }

    public final void flush()
        throws IOException
    {
        try
        {
            this.flushBuffer();
        }
        catch (Exception e)
        {
            // Wrap the error in an I/O exception.
            throw new IOException(e.toString());
        }
    }
}
