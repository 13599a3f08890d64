/**
 * Builds an entry list from a flat array read in pairs. In each pair, the second element is split
 * into a prefix and the rest. An odd trailing element becomes an entry with no value. The second
 * array element becomes the label, and the first entry is then removed.
 */
public final class GenericListDocument extends AbstractEntryList {


  public final String getLabel() {
    return "GenericListDocument";
  }

  public static boolean isGenericListUrl(String[] s) {
    if(s[0].startsWith("generic_list_page://")) return true;
    else return false;
  }


  /**
   * Half the length, rounded up, so 5 elements give 3 entries.
   */
  private static int pageCount(String[] s) {
    int c = s.length / 2;
    if(s.length % 2 != 0) c++;
    return c;
  }


  public GenericListDocument(String[] s) {
    super(pageCount(s));
    int c;
    for(c = 0; c < s.length - 1; c += 2) {
      setEntry(c / 2, s[c], AbstractEntryList.stripPrefix(s[c + 1]), AbstractEntryList.getPrefix(s[c + 1]));
    }
    // True only for an odd length, where the loop left the last element unpaired.
    if(pageCount(s) != (s.length / 2)) {
      setEntry(c / 2, s[c], null, null);
    }
    label = s[1];
    removeFirst();
  }
  
}
