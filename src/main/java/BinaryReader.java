/*
 * Parses comma-separated configuration definitions. create chooses a subclass from the
 * definition's leading type word. The constructor tokenizes the whole string on commas and
 * consumes that type token, so subclasses read their properties in order with the readers.
 * readColor accepts either three inline components or an "@" reference, which it checks in the
 * static cache and otherwise takes as a raw r,g,b entry in PageFactory's table.
 */
import java.util.Hashtable;

/**
 * The base class for configuration data.
 */
public class BinaryReader
{
  /**
   * cache of config items, uses hashtable so we can lookup color values by var
   */
  public static Hashtable cache = new Hashtable();

  /**
   * Prefixes are tested top to bottom and the first match wins, so a new type whose name begins
   * with an earlier prefix would be claimed by that earlier branch.
   */
  public static BinaryReader create( String value )
  {
    try
    {
      if ( value.startsWith( "slider" ) )
      {
        return new CachedMetadata( value );
      }
      else if ( value.startsWith( "mediaTime" ) )
      {
        return new StreamRecord( value );
      }
      else if ( value.startsWith( "animation" ) )
      {
        return new AnimationSpec( value );
      }
      else if ( value.startsWith( "page" ) )
      {
        return new TrackHeader( value );
      }
      else if ( value.startsWith( "progressBar" ) )
      {
        return new ChunkHeaderReader( value );
      }
      else if ( value.startsWith( "string" ) )
      {
        return new ImageSpec( value );
      }
      else if ( value.startsWith( "pushButton" ) )
      {
        return new PairHeaderReader( value);
      }
      else if ( value.startsWith( "scrollbar" ) )
      {
        return new PageStyle( value );
      }
      else if ( value.startsWith( "wheelPage" ) )
      {
        return new StreamHeader( value );
      }
      else if ( value.startsWith( "graphical_title" ) )
      {
        return new DataRecord(  value );
      }
      else if ( value.startsWith( "text" ) )
      {
        return new AlignedField( value );
      }
      else if ( value.startsWith( "softkeyBar" ) )
      {
        return new SoftkeyBarItem( value );
      }
      else
      {
        // This is thrown inside the try, so an unknown type ends up logged and returned as null
        // like any other failure.
        throw new IllegalArgumentException( "unknown config \"" + value + "\"" );
      }
    }
    catch( Exception ex )
    {
      // Parse errors thrown by subclass constructors also land here, so callers of create must
      // handle null.
      AppBase.logError( 1203, ex, value );
      return null;
    }
  }

  /** extracts data */  
  private Tokenizer tokenizer = null;
  
  /**
   * Create the reader and skip the config type token.
   * 
   * @param name
   * @throws Exception
   */
  public BinaryReader( String name ) throws Exception
  {
    // For "slider, 3, true" the type token "slider" is discarded and the next read starts at "3".
    tokenizer = new Tokenizer( name, ',' );
    readString();
  }

  //--------------------------------------------------------------------------
  // Property Readers - Each of these reads comma-separated configuration
  // property values from the input and converts them to a data type.
  //--------------------------------------------------------------------------
  
  /**
   * Returns the next integer (comma separator)
   * 
   * @return next integer
   * 
   * @throws Exception
   */
  public final int readInt() throws Exception
  {
    String next = tokenizer.nextToken().trim();
    // Tokens are trimmed, so " 12 " parses as 12, while a non-numeric token throws
    // NumberFormatException.
    return Integer.parseInt( next );
  }

  /**
   * Returns the next boolean (comma separator)
   * 
   * @return next boolean
   * 
   * @throws Exception
   */
  public final boolean readBoolean() throws Exception
  {
    String next = tokenizer.nextToken().trim();
    // Only the exact lowercase token "true" yields true; any other text yields false without an
    // error.
    return next.equals( "true" );
  }

  /**
   * @return next string (comma separator)
   * 
   * @throws Exception
   */
  public final String readString() throws Exception
  {
    return tokenizer.nextToken().trim();
  }

  /**
   * Reads an r,g,b color, either inline or as an @reference to another config.
   * 
   * @return color as 0xRRGGBB, or -1 if all components are -1
   * 
   * @throws Exception
   */
  public final int readColor() throws Exception
  {
    int r = 0;
    int g = 0;
    int b = 0;
    String next = tokenizer.nextToken().trim();
    // A reference consumes one token of this definition. The referenced entry must still be a raw
    // r,g,b string, and it is tokenized separately.
    if ( next.startsWith( "@" ) )
    {
      final String key = next.substring( 1, next.length() );
      // Cache values are Integers keyed by the reference name without the "@"; nothing in this
      // class adds to the cache.
      Object cached = cache.get( key );
      if ( cached != null )
      {
        return ((Integer) cached).intValue();
      }

      String value = (String) PageFactory.getInstance().config.get( key );
      Tokenizer t2 = new Tokenizer( value, ',' );
      r = Integer.parseInt( t2.nextToken().trim() );
      g = Integer.parseInt( t2.nextToken().trim() );
      b = Integer.parseInt( t2.nextToken().trim() );
    }
    else
    {
      // The inline form consumes three tokens from this definition.
      r = Integer.parseInt( next );
      g = Integer.parseInt( tokenizer.nextToken().trim() );
      b = Integer.parseInt( tokenizer.nextToken().trim() );
    }
    // For example, 255,128,0 gives 0xFF8000. Each component is masked to 8 bits, so 256 becomes 0
    // and a lone -1 becomes 0xFF. Only -1,-1,-1 yields -1, which stands for no color.
    return r == -1 && g == -1 && b == -1 ? -1 : ((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff);
  }

  /**
   * @return true if more tokens
   */
  public final boolean hasMore()
  {
    return tokenizer.hasMore();
  }

  
  /**
   * Creates an empty reader.
   */
  public BinaryReader()
  {
    
  }

}
