public abstract class ShopPage extends BackgroundTask implements TextInputHandler {
	public static LabeledText defaultShop = null;

	public static LabeledText getShop() {
		ServerEntry[] arrayOfServerEntry;
		if ((arrayOfServerEntry = Application.getInstance().config.servers).length == 1) {
			String str = Application.hasTranslation("shop.cmd.serverName") ? Application.translate("shop.cmd.serverName") : arrayOfServerEntry[0].name;

			return new LabeledText(str, false, arrayOfServerEntry[0].shopUrl);
		}
		if (defaultShop == null) {
			defaultShop = new LabeledText("shop.cmd.download", true, "dummy URL");
		}
		return defaultShop;
	}

	public abstract void getLayout();

	public abstract void onSubmit(String paramString1, String paramString2, String paramString3);

	public abstract void handle(UiCommand paramUiCommand);

	public abstract boolean isValid();
}
