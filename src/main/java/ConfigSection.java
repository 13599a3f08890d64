/*
 * Reads the numbered server entries (server.N.name and server.N.shop) from a property table into
 * ConfigSection objects, appending a VER parameter with the given number to each shop url. Every
 * url built this way is recorded in a static registry, and isRegistered compares against it.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A configured server: a name and a shop url with a version appended.
 * All urls created are kept in a registry.
 */
public final class ConfigSection
{

  /** associated name */
  public String name = null;

  /** url with version */
  public String url = null;
  
  private static Hashtable registry = new Hashtable();
  
  public static final boolean isRegistered( String check )
  {
    // A null url is never registered; checking first also avoids passing null to Hashtable.get,
    // which would throw.
    if ( check == null )
    {
      return false;
    }
    
    // The match is exact on the full url, including the appended VER parameter.
    return registry.get( check ) != null;
  }
  
  private ConfigSection( String name, String url, int guid )
  {
    this.name = name;
    this.url = appendVersion( url, guid );
    
    // remember the url
    if ( registry.get( this.url ) == null )
    {
      // The registry is static and only grows, and a url built more than once is stored once.
      registry.put( this.url, this.url );
    }
  }
  
  /**
   * Appends a VER parameter to the url.
   * 
   * @param url
   * @param guid version number
   * 
   * @return the final url
   */
  private static String appendVersion(final String url, final int guid)
  {
    // A url with no characters is returned without a parameter.
    if (url.length() == 0)
    {
      return url;
    }
    else
    {
      final int qPos = url.indexOf('?');
      final char sep;
      // For guid 7, "shop/list" becomes "shop/list?VER=7" and "shop?a=1" becomes "shop?a=1&VER=7".
      if (qPos == -1)
      {
        sep = '?';
      }
      else
      {
        sep = '&';
      }
      return url + sep + "VER=" + guid;
    }
  }

  /**
   * Extracts the servers from the configuration properties.
   * 
   * @param table
   * @param guid version number
   * 
   * @return array of servers found in server.1.*, server.2.* ... or null if none is found
   * 
   * @throws IOException
   */
  public static ConfigSection[] parseServers( Hashtable table, int guid ) throws IOException
  {
    Vector set = new Vector();
    // Indexes 1 to 19 are scanned and the first gap stops the scan: with server.1 and server.3 but
    // no server.2, only server.1 is returned. A name without a shop also counts as a gap.
    for ( int index = 1; index < 20; index++ )
    {
      final String p = "server." + index + ".";
      final Object name = table.get( p + "name" );
      final Object url = table.get( p + "shop" );
      if ( name != null && url != null )
      {
        // toString lets values of types other than String be used.
        set.addElement( new ConfigSection( name.toString(), url.toString(), guid ) );
      }
      else
      {
        break;
      }
    }
    
    
    if ( set.size() == 0 )
    {
      // With no servers, the result is logged and null is returned instead of an empty array, so
      // callers must test for null.
      AppBase.logError( 5423 );
      return null;
    }
    else
    {
      ConfigSection[] servers = new ConfigSection[ set.size() ];
      set.copyInto( servers );
      return servers;
    }
  }
}
