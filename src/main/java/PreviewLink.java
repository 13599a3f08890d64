public final class PreviewLink extends AbstractEntryList {

	public static boolean canHandle(final String[] args) {

		return args.length >= 2
				&& args[0].length() == 0 && args[1].startsWith("preview://");
	}

	public final String
		getLabel() {

		return "PreviewDocument";
	}

	public PreviewLink(final String[] args) {
		super(1);
		String url = stripPrefix(args[1]).trim();
		String mimeType = getPrefix(args[1]);
		// The URL runs from the first "http" up to the next space, or to the end of the text.
		int beginning = url.indexOf("http");
		int end = url.indexOf(' ', beginning);
		if (end < 0) {
			end = url.length();
		}
		this.url = url.substring(beginning, end);

		setEntry(0,
				"preview ...",
				this.url,
				mimeType);
	}

	public String url = null;

}
