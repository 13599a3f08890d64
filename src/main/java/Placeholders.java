public abstract class Placeholders extends AbstractWorker {
	public static TitledOption downloadCommand = null;

	// the shop option this state was started for
	public TitledOption current;

	public Placeholders(TitledOption current) {
		this.current = current;
	}

	public static TitledOption get() {
		ConfigSection[] arrayOfServerEntry;
		if ((arrayOfServerEntry = AppBase.getInstance().config.configSections).length == 1) {
			String str = AppBase.hasString("shop.cmd.serverName") ? AppBase.getString("shop.cmd.serverName") : arrayOfServerEntry[0].name;

			return new TitledOption(str, false, arrayOfServerEntry[0].url);
		}
		if (downloadCommand == null) {
			downloadCommand = new TitledOption("shop.cmd.download", true, "dummy URL");
		}
		return downloadCommand;
	}

	public static TitledOption defaultOption() {
		return get();
	}

	// the shop's home page: the list of the configured shops
	public static AbstractEntryList getHomeEntry() {
		ConfigSection[] servers = AppBase.getInstance().config.configSections;
		String[] lines = new String[servers.length * 2 + 2];
		lines[0] = "generic_list_page://";
		lines[1] = AppBase.getString("shop.selectTitle");
		for (int i = 0; i < servers.length; i++) {
			lines[2 * i + 2] = servers[i].name;
			lines[2 * i + 3] = servers[i].url;
		}
		return AbstractEntryList.create(lines);
	}

	// the navigator starts the state with halt() and ends it with execute()
	public final void halt() {
		startShop();
	}

	public final void execute() {
		stopLoading();
	}

	public abstract void startShop();

	public abstract void stopLoading();

	// what the pages and workers call on the shop (Callback): a command,
	// back, a link to open, whether there is a page to go back to
	public void accept(Object command) {
		onEvent(command);
	}

	public final void confirmCancel() {
		goBack();
	}

	public final void deliver(String url, String requiredSdState, String title) {
		onLinkClicked(url, requiredSdState, title);
	}

	public final boolean isActive() {
		return hasHistory();
	}

	public abstract void goBack();

	public abstract void onLinkClicked(String url, String requiredSdState, String title);

	public void onEvent(Object command) {
		Navigator.commandNotHandled(command);
	}

	public abstract boolean hasHistory();
}
