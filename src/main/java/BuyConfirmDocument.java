// Document for a purchase confirmation message box
public final class BuyConfirmDocument extends AbstractEntryList
{
        public String description = null;
        public String currency = null;
        public String amount = null;

        public final String getLabel()
        {
                return "BuyConfirmDocument";
        }

        public static boolean matchesBuyConfirm(String[] cmd)
        {
                // The array needs at least five fields, an empty second field and a first field
                // starting with the message-box scheme. The length test comes first, so no index
                // is read on shorter arrays.
                if (cmd.length >= 5 && cmd[1].length() == 0 && cmd[0].startsWith("2back_messagebox://"))
                        return true;
                return false;
        }

        public BuyConfirmDocument(String[] cmd)
        {
                super(1);
                this.setEntry(0, "dummy", null, null);

                // This uses cmd[3] unless it is empty and the array has more than seven fields.
                // For example, with eight fields and an empty cmd[3], cmd[7] is used.
                this.description = stripPrefix(cmd[(cmd[3].length() != 0 || cmd.length <= 7) ? 3 : 7]);
                // Parse the price line
                if (cmd[2] != null && cmd[2].startsWith("Preis: ")) {
                        this.amount = PurchaseText.parseAmount(cmd[2]);
                        this.currency = PurchaseText.parseCurrencySymbol(cmd[2]);
                }
        }
}
