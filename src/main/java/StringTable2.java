import java.util.Hashtable;

public final class StringTable2 {
  /**
   * Backing map.
   */
  public Hashtable sh = null;

  /**
   * Create a StringTable based on the given Map. Note that no defensive copy
   * is performed.
   */
  public StringTable2(final Hashtable map) {
    sh = map;
  }

  public final boolean containsKey(final String key) {
    return (key != null) && (sh.get(key) != null);
  }

  public final String lookupOrDefault(final String key) {
    final String s;
    if ( (s = (String) sh.get(key)) != null) return s;
    // A missing key yields "ID = key " with a trailing space, never null.
    final StringBuffer strBuf = new StringBuffer("ID = ");
    strBuf.append(key);
    strBuf.append(" ");
    return strBuf.toString();
  }
  
}
