/*
 * Lazily created singleton holding the skin resources, read as properties from the file named by
 * the config key skin.config.name. Values start as strings, and getResource replaces each with its
 * parsed ConfigElement on first use, so later lookups return the same object. If loading fails,
 * the error is logged and the table stays empty, so every getResource call then throws.
 */
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The SkinRegistry contains the skin resources of the application.
 **/

public final class SkinRegistry {
  private static SkinRegistry instance = null;

  public static SkinRegistry getInstance() {
    if ( instance == null ) {
      instance = new SkinRegistry();
      try {
        String file = Application.getInstance().config.getString("skin.config.name");
        InputStream input = instance.getClass().getResourceAsStream(file);
        if ( input == null ) {
          throw new Exception( "632151" );
        } else {
          try {
            instance.resources = StreamUtil.loadProperties( input );
          } finally {
            input.close();
          }
        }

      } catch ( Exception e ) {
        Application.logError( 4057, e );
        instance.resources = new Hashtable();
      }
    }
    return instance;
  }

  private Hashtable resources = null;

  private SkinRegistry() {
  }

  public final ConfigElement getResourceOr( String resourceName, String defaultName ) {
  	// Falls back to defaultName, which must exist or getResource throws.
  	if( resources.get( resourceName ) != null ) {
  		return getResource( resourceName );
  	} else {
  		return getResource( defaultName );
  	}
  }

  public final boolean hasResource( String resourceName ) {
  	if ( resources.get( resourceName ) == null ) {
      return false;
    }
  	return true;
  }

  public final ConfigElement getResource(String resourceName ) {
    Object value = resources.get( resourceName );
    if ( value == null ) {
      Application.logError(4056, resourceName);
      throw new IllegalArgumentException(new StringBuffer().append(4088).append(resourceName).toString());
    }
    if ( value instanceof String ) {
      ConfigElement element = ConfigElement.create((String) value);
      // Storing the parsed element means ConfigElement.create runs only once per name.
      resources.put(resourceName, element);
      return element;
    }
    return (ConfigElement) value;
  }
}
