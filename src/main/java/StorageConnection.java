import java.io.InputStream;
import java.io.OutputStream;

/** Interface for retrieving files or connections of a platform based on a URL */

public interface StorageConnection
{
	 /** returns the files in a directory */
    String[] listEntries(PlaylistFilter filter) throws Exception;
    
    /**
     * Opens an input stream for reading
     */
    InputStream openInput() throws Exception;

     /** connects an output stream for writing */
    OutputStream openOutput() throws Exception;
    
    /**
     * Callers may ignore the result and rely only on whether this call throws.
     */
    boolean exists2() throws Exception;
    
    /** the number of bytes in this connection */
    long getSize() throws Exception;
    
    /** @return true if this connection exists or can be created */
    boolean isWritable();
    
    /**
     * The directory name is passed separately from the path this connection was opened on.
     */
    void mkdir(String dirName) throws Exception;
}
