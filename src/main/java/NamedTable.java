import java.util.Hashtable;

/**
 *  A named table with its set of properties.
 */
public final class NamedTable extends LabeledText {
  /**
   * The name labels this table of properties.
   */
  public String name;
  public Hashtable properties;
}
