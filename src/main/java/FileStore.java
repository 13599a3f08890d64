/*
 * Represents a named file or directory entry that can be sized, listed with a query, renamed or
 * deleted, and opened for input, output or temporary output streams.
 */
import java.io.InputStream;
import java.io.OutputStream;

public interface FileStore {


  public String getName();
  public String[] listEntries(Query q) throws Exception;
  public void rename(String s) throws Exception;
  public boolean delete() throws Exception;

  public long getSize() throws Exception;

  public boolean isDirectory();



  public InputStream openInput() throws Exception;


  public OutputStream openOutput() throws Exception;

  public OutputStream openTempOutput() throws Exception;

}
