/**
 * Purchase confirmation screen for one BuyDocument, showing its title, artist and price. It offers
 * buy, plus a preview command first when the item has a preview. Buy or preview mutes and unpauses
 * through Platform2, then submits the matching URL to the parent handler. Other commands and
 * text-input callbacks pass straight through to the parent.
 */
public final class BuyPage
  extends MessageScreen
  implements Handler, TextInputHandler
{
  private TextInputHandler parent = null;
  private ShopMenuController commandList = null;
  private BuyDocument buyItem = null;
  
  private static String buildMessage(BuyDocument paramBuyDocument)
  {
    String str = "<B>" + paramBuyDocument.title + "\n" + "<B>" + paramBuyDocument.artist + "\n" + Application.translate("buy.price") + " " + paramBuyDocument.currency + paramBuyDocument.price + "\n";
    // Adds a blank line when Platform2 supportsFeatureB, or when the skin's mapToSmallFont
    // resource has the title "true".
    if ((Platform2.getInstance().supportsFeatureB()) || ((SkinRegistry.getInstance().hasResource("mapToSmallFont")) && (((TitledDocument)SkinRegistry.getInstance().getResource("mapToSmallFont")).title.equals("true")))) {
      str = str + " \n";
    }
    str = str + Application.translate("buy.buynow");
    return str;
  }
  
  public BuyPage(BuyDocument paramBuyDocument, TextInputHandler paramTextInputHandler)
  {
    super(Application.translate("buy.title"), buildMessage(paramBuyDocument), null, (ProductDescriptor)SkinRegistry.getInstance().getResource("page.message"));
    
    parent = paramTextInputHandler;
    buyItem = paramBuyDocument;
    showMessage(paramBuyDocument.hasPreview() ? UiCommand.buyPreviewCmd : UiCommand.buyCmd, paramBuyDocument.hasPreview() ? UiCommand.buyCmd : null, 0);
    

    // Buy is always the last slot: with a preview the array is {buyPreviewCmd, buyCmd}, otherwise
    // just {buyCmd}.
    UiCommand[] arrayOfUiCommand = null;
    int i;
    if (paramBuyDocument.hasPreview())
    {
      arrayOfUiCommand = new UiCommand[2];
      arrayOfUiCommand[0] = UiCommand.buyPreviewCmd;
      i = 1;
    }
    else
    {
      arrayOfUiCommand = new UiCommand[1];
      i = 0;
    }
    arrayOfUiCommand[i] = UiCommand.buyCmd;
    
    commandList = new ShopMenuController(this, this, arrayOfUiCommand);
    super.setHandler(commandList);
  }
  
  public final void onAction(UiCommand paramUiCommand)
  {
    if (paramUiCommand == UiCommand.buyCmd)
    {
      Platform2.setMuted(true);
      Platform2.setPaused(false);
      parent.onSubmit(buyItem.url, null, "Buy");
    }
    else if (paramUiCommand == UiCommand.buyPreviewCmd)
    {
      Platform2.setMuted(true);
      Platform2.setPaused(false);
      parent.onSubmit(buyItem.previewUrl, null, "Preview");
    }
    else
    {
      parent.handle(paramUiCommand);
    }
  }
  
  public final void handle(UiCommand paramUiCommand)
  {
    onAction(paramUiCommand);
  }
  
  public final void getLayout()
  {
    parent.getLayout();
  }
  
  public final void onSubmit(String paramString1, String paramString2, String paramString3)
  {
    parent.onSubmit(paramString1, paramString2, paramString3);
  }
  
  public final boolean isValid()
  {
    return parent.isValid();
  }
  
  /**
   * Moving the selection immediately runs the newly selected command through onAction. Stepping
   * onto buy therefore submits it with no separate confirm.
   */
  public final void onRight()
  {
    if (enabled)
    {
      messagePanel.selectNext();
      repaint();
      onAction(messagePanel.selectedCommand);
    }
  }
  
  public final void onLeft()
  {
    if (enabled)
    {
      messagePanel.selectPrevious();
      repaint();
      onAction(messagePanel.selectedCommand);
    }
  }
  
  public final void onFire() {}
  
  /**
   * Press does nothing; on release the shop options command goes to the ShopMenuController, and
   * only while enabled.
   */
  public final void onFireReleased()
  {
    if (enabled) {
      commandList.handle(UiCommand.shopOptionsCmd);
    }
  }
  
  /**
   * Resumes the platform on each key before the base screen processes it.
   */
  public final void keyPressed(int paramInt)
  {
    Platform2.getInstance().onResume();
    
    super.keyPressed(paramInt);
  }
}
