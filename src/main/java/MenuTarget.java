/**
 * Defines a closed set of menu commands identified by string keys. The private constructor means
 * only the seven instances created here exist; they are built in source order, and two of them are
 * not stored in any field.
 */
public final class MenuTarget extends Command2 {
  public static final MenuTarget PLAYLIST = new MenuTarget("lwMenu.playlist");
  public static final MenuTarget SHOP = new MenuTarget("lwMenu.shop");

  public static final MenuTarget DELETE;
  public static final MenuTarget DUMMY_BACK;
  public static final MenuTarget DUMMY_HOME;

  static {
    // constructed in this order but not kept in fields
    new MenuTarget("lwMenu.options");
    new MenuTarget("lwOptions.showHelpLink");
    DELETE = new MenuTarget("lwOptions.delete");
    DUMMY_BACK = new MenuTarget("dummy-back");
    DUMMY_HOME = new MenuTarget("dummy-home");
  }

  private MenuTarget(String id) {
    super(id);
  }
}
