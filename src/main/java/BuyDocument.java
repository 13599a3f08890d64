/**
 * Turns a line-split purchase response into six display entries: a bold title, the artist, a
 * blank, a buy-now caption, a blank and a localised price line with currency and amount. matches
 * checks the line layout before the constructor indexes into it.
 */
public final class BuyDocument extends AbstractEntryList {
    public String title3 = null;
    public String artist = null;
    public String currency = null;
    public String price = null;
    public String url = null;
    public String previewUrl = null;

    public final String getLabel() {
        return "BuyDocument";
    }

    public static boolean matches(String[] lines) {
        if (lines.length < 8 || lines[1].length() != 0 || lines[3].length() != 0 || lines[0].startsWith("2back_messagebox://")) {
            return false;
        }
        return true;
    }

    public final boolean hasPreview() {
        // A URL of 7 characters or fewer counts as no preview.
        return this.previewUrl != null && this.previewUrl.length() > 7;
    }

    public BuyDocument(String[] lines) {
        super(6);
        this.title3 = lines[0];
        this.artist = lines[2];
        this.price = PurchaseText.parseAmount(lines[4]);
        this.currency = PurchaseText.parseCurrencySymbol(lines[4]);
        this.url = lines[5];
        this.previewUrl = lines[7];
        StringBuffer buf = new StringBuffer();
        buf.append("<B>");
        buf.append(this.title3);
        setEntry(0, buf.toString(), null, null);
        setEntry(1, this.artist, null, null);
        setEntry(2, "", null, null);
        setEntry(3, AppBase.getString("buy.buynow"), null, null);
        setEntry(4, "", null, null);
        StringBuffer priceBuf = new StringBuffer();
        priceBuf.append(AppBase.getString("buy.price"));
        priceBuf.append(" ");
        priceBuf.append(this.currency);
        priceBuf.append(" ");
        priceBuf.append(this.price);
        setEntry(5, priceBuf.toString(), null, null);
    }
}
