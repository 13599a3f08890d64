/*
 * Loads the skin configuration once into a shared table: on the first call the resource named by
 * "skin.config.name" is parsed, then the one named by "skin.config.name.2" if anything fails, and
 * finally an empty table is used after logging. getItem turns raw string entries into BinaryReader
 * objects on demand and writes each built reader back into the same table, so later lookups return
 * the cached object. An entry whose value starts with "@" redirects the lookup to another key.
 * contains and getItemOr only test whether a key is present and do no parsing.
 */
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Container for the skin configuration items.
 */
public final class PageFactory
{
  /** config instance */
  public Hashtable config;
  /** only instance allowed */
  private static PageFactory instance;

  /**
   * Returns the single skin config instance.
   */  
  public static PageFactory getInstance()
  {
    // Loading happens only on the first call; every later call returns the same object, even one
    // whose table ended up empty after both loads failed.
    if ( instance == null )
    {
      // The instance is stored before any loading, so both the first-choice path and the fallback
      // path assign config on the same object.
      instance = new PageFactory();
      
      try
      {
        InputStream is;
        
        // load the first choice skin; on failure fall back to the second one
        final AppConfig config = AppBase.getInstance().config;
        is = instance.getClass().getResourceAsStream( config.getString( "skin.config.name" ) );
        // Any exception goes to the fallback, including the NullPointerException from is.close()
        // when the resource is missing and is is null.
        try
        {
          instance.config = StreamUtil.loadProperties( is );
        }
        finally
        {
          is.close();
        }
      }
      catch( Exception ex )
      {
        try
        {
          InputStream is;
          
          // fall back to the second skin
          final AppConfig config = AppBase.getInstance().config;
          is = instance.getClass().getResourceAsStream( config.getString( "skin.config.name.2" ) );
          try
          {
            instance.config = StreamUtil.loadProperties( is );
          }
          finally
          {
            is.close();
          }
        }
        catch( Exception ex2 )
        {
          // With both skins failing, the table is empty, so contains returns false for every name
          // and getItem throws for every name.
          AppBase.logError( 4057, ex2 );
          
          instance.config = new Hashtable();
        }
      }
    }
    return instance;
  }
  
  //--------------------------------------------------------------------------
  // Lookup - config names may be missing, so an alternate name may be given.
  //--------------------------------------------------------------------------
  
  /**
   * @param preferred
   * @param alternate
   * 
   * @return BinaryReader
   */
  public final BinaryReader getItemOr( final String preferred, final String alternate )
  {
    // Only the preferred key's presence is checked; if neither key exists, getItem throws for the
    // alternate name.
    return getItem( config.get( preferred ) != null ? preferred : alternate );
  }

  /**
   * Does the named config exist
   * 
   * @param name
   * 
   * @return true if it exists
   */
  public final boolean contains( final String name )
  {
    // This tests only the raw entry, so a name mapped to an "@" reference counts as present even
    // if the referenced key is missing.
    if ( config.get( name ) == null )
    {
      return false;
    }
    
    return true;
  }

  /**
   * Parses and caches the config.
   * 
   * @param name
   * 
   * @return BinaryReader
   */
  public final BinaryReader getItem( final String name )
  {
    // An entry is either missing, a raw String (a definition or an "@" reference), or a
    // BinaryReader already built by an earlier call.
    Object obj = config.get( name );
    if ( obj == null )
    {
      AppBase.logError( 4056, name );
      // The message is the number followed directly by the name, for example "4088title".
      throw new IllegalArgumentException( (Integer.toString( 4088 ) + name) ); 
    }
    else if ( obj instanceof String )
    {
      String value = ((String) obj).trim();
      // A reference such as "@main.page" is resolved on every call. Only the target key gets the
      // built reader cached, while this key keeps its "@" string.
      if ( value.startsWith( "@" ) )
      {
        String name2 = value.substring(1, value.length());
        return getItem( name2 );
      }
      else
      {
        // create logs and returns null for a definition it cannot build. Hashtable.put rejects a
        // null value with a NullPointerException, so such a definition fails here and no null is
        // returned.
        BinaryReader item = BinaryReader.create( value );
        // Replacing the string with the reader means the next lookup takes the final branch and
        // returns this same object.
        config.put( name, item );
        return item;
      }
    }
    else
    {
      // Any other non-null value is cast directly, so the table must hold only Strings and
      // BinaryReaders.
      return (BinaryReader) obj;
    }
  }
  
  
  // cannot instantiate
  private PageFactory()
  {
  }
}
