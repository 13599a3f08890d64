// Just a simple holder of a boolean value as an object
public class FlagHolder implements MarkerType
{
  /**
   * Mutable, so a flag can be changed through a shared holder.
   */
  public boolean value;

  public FlagHolder( boolean f )
  {
    value = f;
  }
}
