/*
 * Owns the MIDlet's Display and decides which screen is current, building option menus, dialogs,
 * purchase pages, search, streaming and player screens, then routing each through setDisplay.
 * start must run first because it stores the MIDlet and loads the skin layout that setScreen and
 * showDialog read. Menu-style screens get shared title and background images through setScreen
 * before being shown. setDisplay tracks the current screen so the previous one can be closed and a
 * flash of the backlight re-applied after each switch.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AppDisplay
  extends Platform2
{
  public MIDlet midlet;
  /**
   * Whatever object was last passed to setDisplay; showMenu and showDialog hand it to new pages,
   * and showDialog compares against it to avoid re-showing the same screen.
   */
  private Object currentDisplayable;
  private Boolean smallFontFlag;
  public UiLabels layout;
  private Image cachedImage;
  public Image backgroundImage;
  /**
   * Seconds to flash the backlight on each screen switch; -1 until set, and only values above zero
   * cause a flash.
   */
  private int backlightSeconds;
  
  public AppDisplay()
  {
    this.midlet = null;
    this.currentDisplayable = null;
    this.smallFontFlag = null;
    this.layout = null;
    this.cachedImage = null;
    this.backgroundImage = null;
    this.backlightSeconds = -1;
  }
  
  public final void onResume()
  {
    if (this.backlightSeconds > 0) {
      // Converts seconds to the milliseconds flashBacklight expects, e.g. 5 becomes 5000.
      Display.getDisplay(this.midlet).flashBacklight(this.backlightSeconds * 1000);
    }
  }
  
  public final void setBacklightDuration(String paramString)
  {
    try
    {
      // A string that does not parse leaves the previous value in place, so the initial -1 keeps
      // the flash off.
      this.backlightSeconds = Integer.parseInt(paramString);
      System.out.println(new StringBuffer().append("backlightFlashDurationSec: ").append(this.backlightSeconds).toString());
      return;
    }
    catch (Exception localException) {}
  }
  
  private static boolean isSimpleDisplay()
  {
    return true;
  }
  
  public final boolean isTouchEnabled()
  {
    return true;
  }
  
  public final boolean supportsFeatureA()
  {
    return false;
  }
  
  public final Stateful createBackground()
  {
    return null;
  }
  
  public final void setListener(Handler paramHandler)
  {
    PlayerOptionsScreen localPlayerOptionsScreen = new PlayerOptionsScreen(paramHandler);
    localPlayerOptionsScreen.initCommands();
    setDisplay(localPlayerOptionsScreen);
  }
  
  private static boolean isVideoAllowed()
  {
    return false;
  }
  
  public final PlayerScreen2 createView(UiCommand paramUiCommand, Handler paramHandler)
  {
    boolean bool = isVideoAllowed();
    PlayerScreen2 localPlayerScreen2;
    // VideoScreen is picked only when both the platform and the playVideos setting allow video;
    // the flag passed in is the constant result of isVideoAllowed.
    if (hasVideoControl()) {
      localPlayerScreen2 = new VideoScreen(bool);
    } else {
      localPlayerScreen2 = new PlayerScreen2(bool);
    }
    localPlayerScreen2.open(paramUiCommand, paramHandler);
    return localPlayerScreen2;
  }
  
  public final boolean hasVideoControl()
  {
    // The playVideos setting defaults to true, so only an explicit false in the config turns video
    // off on a capable platform.
    if ((super.hasVideoControl()) && (Application.getInstance().config.getBoolean("playVideos", true))) {
      return true;
    }
    return false;
  }
  
  public final void showMenu(String paramString, UiCommand[] paramArrayOfUiCommand, Handler paramHandler)
  {
    OptionsPage localOptionsPage = new OptionsPage(paramString, paramArrayOfUiCommand, paramHandler, this.currentDisplayable);
    if (isSimpleDisplay()) {
      // A null path keeps the background already loaded, or falls back to the skin default if none
      // has been loaded yet.
      setScreen(localOptionsPage, null);
    }
    setDisplay(localOptionsPage);
  }
  
  public final void showMenuWithActions(String paramString, UiCommand[] paramArrayOfUiCommand, Handler paramHandler, UiCommand paramUiCommand1, UiCommand paramUiCommand2)
  {
    OptionsPage localOptionsPage = new OptionsPage(paramString, paramArrayOfUiCommand, paramHandler, paramUiCommand1, true, paramUiCommand2, false, this.currentDisplayable);
    if (isSimpleDisplay()) {
      setScreen(localOptionsPage, null);
    }
    setDisplay(localOptionsPage);
  }
  
  public final PlayerListener2 createPlayerListener()
  {
    System.out.println("92938");
    throw new IllegalArgumentException("92938");
  }
  
  public final void showDialog(Object paramObject1, Object paramObject2, String paramString, TextInputHandler paramTextInputHandler)
  {
    Object localObject;
    // The first argument's type picks the page; anything unrecognised is shown as text in an error
    // dialog, with the second argument used only for a BuyConfirmDocument.
    if ((paramObject1 instanceof BuyConfirmDocument))
    {
      localObject = new BuyConfirmPage((BuyConfirmDocument)paramObject1, (BuyDocument)paramObject2, paramString, paramTextInputHandler);
    }
    else if ((paramObject1 instanceof BuyDocument))
    {
      localObject = new BuyPage((BuyDocument)paramObject1, paramTextInputHandler);
    }
    else if ((paramObject1 instanceof TextEntryDocument))
    {
      localObject = new PhoneEntryPage();
      ((PhoneEntryPage)localObject).init((TextEntryDocument)paramObject1, paramTextInputHandler);
    }
    else if ((paramObject1 instanceof MenuModel))
    {
      localObject = ShopPage2.open((MenuModel)paramObject1, paramString, paramTextInputHandler, null);
    }
    else
    {
      localObject = new DialogScreen(Application.translate("err.msg"), new StringBuffer().append("").append(paramObject1).toString(), UiCommand.shopBackCmd, null, paramTextInputHandler, true);
    }
    // Only MenuCanvas results get the title and background images, here using the skin's screen
    // background path.
    if ((isSimpleDisplay()) && ((localObject instanceof MenuCanvas)))
    {
      MenuCanvas localMenuCanvas = (MenuCanvas)localObject;
      setScreen(localMenuCanvas, this.layout.screenBackgroundPath);
    }
    // Skipping the switch when the result is already current avoids closing and re-syncing the
    // same screen.
    if (localObject != this.currentDisplayable) {
      setDisplay(localObject);
    }
  }
  
  public final boolean supportsFeatureB()
  {
    return true;
  }
  
  public final void handleEvent(SearchListener paramSearchListener, SearchPage paramSearchPage)
  {
    setDisplay(new SearchForm(paramSearchListener, paramSearchPage));
  }
  
  public final RegionListener createItem(TextInputHandler paramTextInputHandler, String paramString1, String paramString2, String paramString3, boolean paramBoolean)
  {
    StreamingPage localStreamingPage = new StreamingPage(paramTextInputHandler, paramString1, paramString2, paramString3, paramBoolean);
    localStreamingPage.getLayout();
    if (isSimpleDisplay()) {
      setScreen(localStreamingPage, this.layout.screenBackgroundPath);
    }
    setDisplay(localStreamingPage);
    return localStreamingPage;
  }
  
  public final void start(MIDlet paramMIDlet)
  {
    this.midlet = paramMIDlet;
    this.layout = ((UiLabels)SkinRegistry.getInstance().getResource("SDAtitle"));
    MessageScreen.setPointerCommit(false);
    Platform2.setInstance(this);
  }
  
  public final Object getDisplay()
  {
    return this.currentDisplayable;
  }
  
  public final void showPrompt(String paramString1, String paramString2, UiCommand paramUiCommand1, UiCommand paramUiCommand2, Handler paramHandler, boolean paramBoolean)
  {
    try
    {
      DialogScreen localDialogScreen = new DialogScreen(paramString1, paramString2, paramUiCommand1, paramUiCommand2, paramHandler, paramBoolean);
      if (isSimpleDisplay()) {
        setScreen(localDialogScreen, null);
      }
      setDisplay(localDialogScreen);
    }
    catch (Exception localException)
    {
      Application.logError(3560, localException);
    }
  }
  
  public final Object getResource(String paramString)
  {
    Object localObject;
    // The small-font choice is read from the skin once and cached; a missing resource or any
    // exception during the lookup counts as false.
    if (this.smallFontFlag == null) {
      try
      {
        if (SkinRegistry.getInstance().hasResource("mapToSmallFont"))
        {
          localObject = (TitledDocument)SkinRegistry.getInstance().getResource("mapToSmallFont");
          this.smallFontFlag = new Boolean(((TitledDocument)localObject).title.equals("true"));
        }
        else
        {
          this.smallFontFlag = new Boolean(false);
        }
      }
      catch (Exception localException)
      {
        this.smallFontFlag = new Boolean(false);
      }
    }
    // When the skin maps to small fonts, every name yields the small plain proportional font,
    // ignoring the requested style and size.
    if (this.smallFontFlag.booleanValue()) {
      return Font.getFont(64, 0, 8);
    }
    if (paramString.equals("mediumPlainFont")) {
      return Font.getFont(64, 0, 0);
    }
    if (paramString.equals("mediumBoldFont")) {
      return Font.getFont(64, 1, 0);
    }
    if (paramString.equals("smallPlainFont")) {
      return Font.getFont(64, 0, 8);
    }
    if (paramString.equals("smallBoldFont")) {
      return Font.getFont(64, 1, 8);
    }
    if (paramString.equals("mediumItalicFont")) {
      return Font.getFont(64, 2, 0);
    }
    if (paramString.equals("largeBoldFont")) {
      return Font.getFont(64, 1, 16);
    }
    // An unknown name is logged and answered with the medium plain proportional font instead of
    // failing.
    Application.logError(3561, paramString);
    return Font.getFont(64, 0, 0);
  }
  
  public final void setDisplay(Object paramObject)
  {
    // While the inherited verbose flag is set, screen switches are ignored entirely and the
    // current screen stays unchanged.
    if (verbose) {
      return;
    }
    setMuted(false);
    // The outgoing playlist screen is told it is done before the reference is overwritten, since
    // afterwards it is no longer reachable here.
    if ((this.currentDisplayable instanceof PlaylistCanvas)) {
      ((PlaylistCanvas)this.currentDisplayable).onDone();
    }
    this.currentDisplayable = paramObject;
    notifyShown(paramObject);
    Display.getDisplay(this.midlet).setCurrent((Displayable)paramObject);
    // Re-flashes the backlight after every screen switch when a positive duration is configured.
    onResume();
  }
  
  private static void notifyShown(Object paramObject)
  {
    if ((paramObject instanceof MenuCanvas))
    {
      MenuCanvas localMenuCanvas = (MenuCanvas)paramObject;
      localMenuCanvas.syncSubItems();
    }
  }
  
  public final void setScreen(MenuCanvas paramMenuCanvas, String paramString)
  {
    // The title image is loaded once from the skin and reused for every later screen.
    if (this.cachedImage == null) {
      this.cachedImage = ImageCache.loadImage(this.layout.titleImagePath);
    }
    // Example: the first call with a null path loads the default background, later null calls
    // reuse whatever background was loaded last, and a non-null path always reloads.
    if ((paramString == null) && (this.backgroundImage == null)) {
      paramString = this.layout.defaultBackgroundPath;
    }
    if (paramString != null) {
      this.backgroundImage = ImageCache.loadImage(paramString);
    }
    if (paramMenuCanvas != null) {
      paramMenuCanvas.setTitleImages(this.cachedImage, this.backgroundImage, this.layout.titleForeground, this.layout.titleBackground);
    }
  }
}
