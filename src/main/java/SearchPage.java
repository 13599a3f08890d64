/**
 * Holds the parameters of a search page; the shop creates a
 * SearchListener for it.
 */
public final class SearchPage extends AbstractEntryList {

  // whether the optional parameters were parsed
  public boolean parsed = false;
  public String prefix = "";
  public String suffix = "";
  
  public int pageSize = 2;
  // -1 if not given
  public int offset = -1;
  public String category = null;
  
  public int sortOrder = 0;
  public String sortKey = null;
  
  public String [] extraParams = null;
  
  /* has the user entered a search string yet? */
  public boolean configured = false;
  
  /* the search string the user has entered */
  public String searchTerm = null;
  
  public boolean enabled2 = true; 
  
  // -1 if not set
  public int maxResults = -1;
  
  public String getLabel() { return "SearchDocument"; }
  /**
   * Sets the item to be handled.
   * The item array must be of the order:
   * 0. Search URL
   * 1. Command label
   * 2. Title (overwrites the title if not empty) 
   * 3. Prefix
   * 4. Suffix
   * 5. Page size
   * 6. Offset/start index (may be empty)
   * 7. Category
   * 8. Number of extra parameters
   * 9. Sort order (only if the number of extra parameters is above 0)
   * 10. Sort key (likewise)
   * 11.. Extra parameters
   */
  public SearchPage(final String [] items) {
    super(1);
    // 0. Search URL
    int itemStart = items[0].indexOf("//") + 2;
    setEntry(0, items[0].substring(itemStart, items[0].length()),
        items[1], null);
    if (items.length > 2) {
      try {
        int itemPtr = 2;
        String altTitle = items[itemPtr++].trim();
        if (altTitle.length() > 0) label = altTitle;
        prefix = items[itemPtr++];
        suffix = items[itemPtr++];
        pageSize = Integer.parseInt(items[itemPtr++]);
        // An empty offset leaves it at -1.
        if (items[itemPtr].length() > 0) {
          offset = Integer.parseInt(items[itemPtr]);
        }
        itemPtr++;
        category = items[itemPtr++];
        // Counts only the extra parameters; sortOrder and sortKey come on top. So n extra
        // parameters need 11 + n items, e.g. 13 for two.
        final int numSortParams = Integer.parseInt(items[itemPtr++]);
        if (numSortParams > 0) {
          sortOrder = Integer.parseInt(items[itemPtr++]);
          sortKey = items[itemPtr++];
          extraParams = new String [numSortParams];
          for (int i = 0; i < numSortParams; ++i) {
            extraParams[i] = items[itemPtr++];
          }
        }
        parsed = true;
      }
      catch (Exception e) {
        // On a short or non-numeric array, parsed stays false, and fields set before the failure
        // keep their new values.
        AppBase.logError(342343, e);
      }
    }
  }
  
  public static boolean canHandle(final String [] items) {
    // mandatory = "search://"
    if (!items[0].startsWith("search://")) return false;
    // should be exactly 2 or at least 9
    if ( (items.length != 2) && (items.length < 9)) return false;
    return true;
  }
  
  /**
   * A fully parsed page with zero extra parameters is not ready.
   */
  public final boolean isReady() {
    return (!parsed) || (extraParams != null);
  }
  
  public final void configure(final String sTerm,
      final boolean aEnabled, final int aMaxResults) {
    configured = true;
    searchTerm = sTerm;
    enabled2 = aEnabled;
    maxResults = aMaxResults;
  }
  
}
