/**
 * Static helpers that classify a message by URL or title prefix and pull a price amount and
 * currency symbol out of a product title.
 */
public final class PurchaseText {

	public static int classifyMessage(String url, String title) {
		// Checks run in order, so a back_messagebox URL gives 1 even if the title starts with
		// paid_message; a title with none of the prefixes gives 1.
		int kind = 1;
		if(url.startsWith("2back_messagebox://")) {
			kind = 2;
		} else if(url.startsWith("back_messagebox://")) {
			kind = 1;
		} else if(title.startsWith("paid_message://")) {
			kind = 2;
		} else if(url.startsWith("preview://")) {
			kind = 1;
		} else if(title.startsWith("paid://")) {
			kind = 2;
		}
		return kind;
	}

	public static String parseAmount(String title) {
		String amount = "";
		try {
			if(title.startsWith("Buy")) {
				// For example, "Buy (GBP 2.99)" yields "2.99", the text after the first space
				// following '(' up to ')'; any parse error leaves "".
				amount = title.substring(title.indexOf(' ', title.indexOf('(')) + 1, title.indexOf(')'));
			} else {
				// Otherwise the amount is everything after the second space, so "Pay EUR 5" gives
				// "5".
				amount = title.substring(title.indexOf(' ', title.indexOf(' ') + 1) + 1, title.length());
			}
		} catch(Exception e) {}
		return amount;
	}

	public static String parseCurrencySymbol(String title) {
		String currency = "";
		try {
			if(title.startsWith("Buy")) {
				int index = title.indexOf('(') + 1;
				// The code between '(' and the next space is read, so "Buy (GBP 2.99)" gives
				// "GBP", which becomes the pound sign.
				currency = title.substring(index, title.indexOf(' ', index));

				if(currency.equals("GBP")) {
					currency = "\u00a3";
				} else if(currency.equals("EUR")) {
					currency = "\u20ac";
				}
			} else {
				int index = title.indexOf(' ') + 1;
				currency = title.substring(index, title.indexOf(' ', index + 1));

				if(currency.equals("EUR")) {
					currency = "\u20ac";
				}
			}
		} catch(Exception e) {}
		return currency;
	}
}
