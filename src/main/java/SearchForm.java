/*
 * Shows a search form with a search-type choice and a keyword field, filled from a SearchPage
 * definition or from the last search. Its two commands are passed, with this form as the Handler,
 * to an AsyncRunner. handle either goes back or stores the chosen type and keyword in the static
 * fields and the SearchPage, then starts the search through the listener. The static keyword and
 * byArtist carry the last entry over to later forms.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends Form implements CommandListener, Handler{
	private static String keyword="";
	private static boolean byArtist=true;

	private TextField keywordField=null;
	private ChoiceGroup searchTypeGroup=null;
	private SearchListener listener=null;
	private SearchPage searchQuery=null;
	private AsyncRunner navigator=new AsyncRunner();

	private Command backCommand=null;
	private Command searchCommand=null;

	/** Create new search page. @param l Search result handler @param a Search definition */
	public SearchForm(SearchListener l, SearchPage a){
		super(a.title);
		listener=l;
		searchQuery=a;
		// A parsed definition supplies header text, custom choices and the field label; otherwise
		// a fixed artist/title choice is built, defaulting to the last byArtist unless the
		// definition is configured.
		if(a.parsed){
			/** Show search file header*/
			if(a.items[0].value.length()>0){
				Platform2.appendWrappedText(this, a.items[0].value);
			}
			if(a.extraParams!=null){
				searchTypeGroup=new ChoiceGroup(a.sortKey,
						ChoiceGroup.EXCLUSIVE, a.extraParams, null);
				super.append(searchTypeGroup);
				// Select previous choice.
				searchTypeGroup.setSelectedIndex(a.configured?a.maxResults:a.sortOrder, true);
			}
		}else{
			/** Create artist/title choicegroup */
			String artistText=Application.translate("search.checkbox.artist");
			String titleText=Application.translate("search.checkbox.title");
			String[] fields={ artistText, titleText };
			searchTypeGroup=new ChoiceGroup(Application.translate("search.checkbox.header"),
						ChoiceGroup.EXCLUSIVE, fields, null);
			super.append(searchTypeGroup);

			// Select previous choice.
			boolean selection=byArtist;

			if(a.configured){
				selection=a.enabled2;
			}

			searchTypeGroup.setSelectedIndex(selection?0:1, true);
		}
		String l1=a.parsed?a.prefix:Application.translate("search.keyword");
		// The field holds a.offset characters when that is positive, otherwise 50.
		int maxSize=(a.offset>0)?a.offset:50;
		int constraints=TextField.NON_PREDICTIVE;
		String str=keyword;

		// Initial text comes from a configured definition's searchTerm, then from a non-empty
		// suffix of a parsed one, otherwise from the keyword of the last search.
		if(a.configured){
			// Initialize with details from search document.
			str=a.searchTerm;
		}else if(a.parsed){
			String suffix=a.suffix;
			if(suffix!=null && suffix.length()>0){
				str=suffix;
			}
		}

		keywordField=new TextField(l1, str, maxSize, constraints);
		super.append(keywordField);

		backCommand = new Command(Application.translate("search.cmd.back"),
								Command.BACK, 1);
		searchCommand = new Command(Application.translate("search.cmd.search"),
								Command.OK, 1);
		super.addCommand(backCommand);
		super.addCommand(searchCommand);
		super.setCommandListener(this);
	}

	/** Handle button. */
	public final void commandAction(Command c, Displayable d){
		if(c==backCommand){
			navigator.start(this, UiCommand.cmdBack);
		}else{
			navigator.start(this, UiCommand.okCmd);
		}
	}

	public final void handle(UiCommand cmd){
		if(cmd==UiCommand.cmdBack){
			listener.goBack();
		}else{
			// Search.
			int sortOrder=0;
			if(searchTypeGroup!=null){
				sortOrder=searchTypeGroup.getSelectedIndex();
			}
			// Index 0 counts as by-artist, also for custom choices from a parsed definition, and
			// without a choice group the sort order is 0. The keyword is saved as typed while the
			// listener gets it lower-cased, so "Abba" is stored and "abba" is searched.
			byArtist=sortOrder==0;
			keyword=keywordField.getString();
			searchQuery.configure(keyword, byArtist, sortOrder);
			listener.startSearch(keywordField.getString().toLowerCase(), byArtist, sortOrder);
		}
	}
}
