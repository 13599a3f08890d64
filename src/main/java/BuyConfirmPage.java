/**
 * Shows a purchase confirmation message and passes the user's choice to the parent
 * TextInputHandler. The page registers itself as its own handler, so handle sends every command
 * into onAction. When feature A is supported, Yes and No are shown as message buttons; otherwise
 * they are added as menu commands. After a Yes, the confirmed flag blocks further commands and
 * pointer input, so the submit happens at most once.
 */
public final class BuyConfirmPage extends MessageScreen implements Handler
{
    private TextInputHandler listener = null;
    private BuyConfirmDocument item = null;
    private boolean confirmed = false;

    private static String buildMessage(BuyDocument buyDoc, BuyConfirmDocument confirmDoc)
    {
        String message="";
        
        String price = buyDoc != null ? buyDoc.price : null;
        String currency = buyDoc != null ? buyDoc.currency : null;

        // The confirm document's amount and currency replace the buy document's values only when
        // both are non-null; otherwise the buy document's values are used, or null when buyDoc is
        // null.
        if (confirmDoc.amount != null &&
               confirmDoc.currency != null)
        {
            price = confirmDoc.amount;
            currency = confirmDoc.currency;
        }

         if (Platform2.getInstance().supportsFeatureB() && PlatformInfo.isSpecialPlatform())
             message += Application.translate("buyconfirm.areyoushure") + "\n\n";

        if (buyDoc != null)
        {
            // Currency and price are joined with no space, so currency "$" and price "1.99" appear
            // as "$1.99".
            message += "<B>" + 
                buyDoc.title3 + "\n" + 
                "<B>" + 
                buyDoc.artist + "\n" + 
                Application.translate("buy.price") + " " + currency +
                price + "\n";
        }
        else
            message += "title\nartist\nprice\n";
       
        // extra line before the billing note
        if (Platform2.getInstance().supportsFeatureB() || 
            (SkinRegistry.getInstance().hasResource("mapToSmallFont") &&
            ((TitledDocument)SkinRegistry.getInstance().getResource("mapToSmallFont")).title.equals("true")))
        {
            message += " \n";
        }
       
        message += Application.translate("buyconfirm.billed");
       
        return message;
    }

    public BuyConfirmPage(BuyConfirmDocument item, 
                          BuyDocument buyDoc,
                          String categoryName, 
                          TextInputHandler parent)
    {
        // buildMessage is static because it runs inside the super call, before the instance
        // exists.
        super(categoryName,
              BuyConfirmPage.buildMessage(buyDoc,item),
              null,
              (ProductDescriptor)SkinRegistry.getInstance().getResource("page.message"));

        super.setHandler(this);
        this.item = item;
        this.listener = parent;
       
        if (Platform2.getInstance().supportsFeatureA())
            super.showMessage(UiCommand.buyConfirmYes,
                                 UiCommand.buyConfirmNo,
                                 1);
        else
        {
            super.addMenuCommand(UiCommand.buyConfirmNo, true);
            super.addMenuCommand(UiCommand.buyConfirmYes, false);
        }
    }
    
    public final void handle(UiCommand id) 
    {
        onAction(id);
    }

    public final void onAction(UiCommand id) 
    {
        // Once a Yes has been handled, later commands are ignored, so the submit cannot be sent
        // twice.
        if (confirmed)
            return;
            
        // Both Yes and No disable the page and dismiss the panel before acting.
        this.setEnabled(false);
        attachCommands();
        dismissPanel();
        
        // Only Yes mutes the platform, sets confirmed and submits item.description with
        // "Confirmed"; any other command calls listener.getLayout instead.
        if (id==UiCommand.buyConfirmYes)
        {
            Platform2.setMuted(true);
            confirmed = true;
            listener.onSubmit(item.description, 
                              null, 
                              "Confirmed");
        }
        else
            listener.getLayout();
    }

    public final void pointerPressed(int x, int y) 
    {
        if (!confirmed)
            super.pointerPressed(x,y);
    }

    public final void pointerReleased(int x, int y) 
    {
        if (!confirmed)
            super.pointerReleased(x,y);
    }

    public final void keyPressed(int key) 
    {
        // onResume runs on every key press before normal key handling, even after confirmation.
        Platform2.getInstance().onResume();
        super.keyPressed(key);
    }
}
