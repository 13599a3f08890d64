/**
 * Validates a search term and submits the search request.
 */
public final class SearchListener extends BackgroundTask
		implements Handler {

	/** Handler that loads the search URL. */
	private TextInputHandler navigator = null;

	/** Main category for search. */
	private SearchPage searchParams = null;

	public final void execute() {
		// Do nothing.
	}

	/**
	 * Stores the execution state for later use.
	 * @param core handler that loads the search URL
	 * @param data search page
	 */
	public SearchListener(TextInputHandler core,
			SearchPage data) {
		navigator = core;
		searchParams = data;
	}

	/**
	 * Hands the search page back to the platform.
	 */
	public final void cancel() {
		Platform2.getInstance().handleEvent(this, searchParams);
	}

	/**
	 * Passes back navigation to the navigator.
	 */
	public final void goBack() {
		navigator.getLayout();
	}

	/**
	 * Configures data for launching Search Service.
	 * @param searchTerm from command handler
	 * @param artistCheck true for an artist search
	 * @param selectedMain search type
	 */
	public final void startSearch(String searchTerm, boolean artistCheck,
			int selectedMain) {
		// Count the non-space characters.
		final int MIN_LEN = searchParams.parsed ? searchParams.pageSize : 2;
		int counter = 0;
		char ch;
		for (int i = 0; i < searchTerm.length(); i++) {
			if ((ch = searchTerm.charAt(i)) != ' ') {
				counter++;
			}
		}
		if (counter < MIN_LEN) {
			String f2 = searchParams.parsed ? searchParams.category
					: Application.translate(artistCheck ? "search.error.text.artist"
							: "search.error.text.title");
			Platform2.getInstance().showPrompt(
					Application.translate("search.error.title"),
					f2,
					UiCommand.msgBackCmd, null, this, true);
			return;
		}
		// Show wait prompt.
		Platform2.getInstance().showPrompt(searchParams.title,
				new StringBuffer(Application.translate("search.wait"))
						.append(" ").append(searchTerm).toString(),
				UiCommand.cancelCmd, null, this, true);
		Platform2.setMuted(true);
		// Add search terms to next lookup.
		String query;
		StringBuffer url;
		if ((query = searchParams.items[0].limit).indexOf('?') == -1) {
			url = new StringBuffer(query).append('?');
		} else {
			url = new StringBuffer(query).append('&');
		}
		query = url.toString();
		StringBuffer sb = new StringBuffer(query).append("searchTerm=")
				.append(StreamUtil.urlEncode(searchTerm));
		query = sb.toString();
		if (searchParams.parsed) {
			if (searchParams.isReady()) {
				sb = new StringBuffer(query).append("&searchType=")
						.append(selectedMain);
				query = sb.toString();
			}
		} else {
			sb = new StringBuffer(query).append("&searchType=").append(
					artistCheck ? "0" : "1");
			query = sb.toString();
		}
		navigator.onSubmit(query, null, searchParams.title);
	}

	/**
	 * Handles dialog replies.
	 * @param searchNav UI command
	 */
	public final void handle(UiCommand searchNav) {
		if (searchNav != UiCommand.msgBackCmd) {
			Object before = Platform2.getInstance().getDisplay();
			navigator.getLayout();
			// Stop if the navigator switched to another display.
			if (before != Platform2.getInstance().getDisplay()) {
				return;
			}
		}
		cancel();
	}
}
