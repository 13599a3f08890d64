/*
 * Builds and runs a settings page of toggle options for the player and the list, a radio-style
 * language choice and an optional version line, on top of MenuCanvas. Each ScrollingLabel option
 * keeps its on/off value in its focused flag, while its selected flag marks the cursor, and the
 * public getters read the focused flags. Fire and pointer release both toggle the option under the
 * cursor. Choosing a different language stores it in the config, rebuilds every item through
 * buildItems with the current values, restores the cursor and commands, and notifies the handler.
 */
import javax.microedition.lcdui.Canvas;

public final class OptionsPage2 extends MenuCanvas{
	private Handler listener;
	
	private ScrollingLabel showArtistsOption=null;
	private ScrollingLabel showNewTracksOption=null;
	private ScrollingLabel[] languageOptions=null;
	private ScrollingLabel shuffleOption=null;
	
	private String[] languages=null;
	
	private boolean showPlayer=false;
	private boolean showVersion=false;
	
	private UiCommand leftCommand=null;
	private UiCommand rightCommand=null;
	
	/**
	 * Returns the on/off value of the show-artists option, which is held in the label's focused
	 * flag rather than in a separate field.
	 */
	public final boolean syncSubItems(){
		return showArtistsOption.isFocused();
	}
	
	public final boolean isShowNewTracks(){
		return showNewTracksOption.isFocused();
	}
	
	public final boolean isPlayRandom(){
		return shuffleOption.isFocused();
	}
	
	/**
	  Create options page.
	*/
	public OptionsPage2(Handler l, boolean showArtists,	boolean showNewTracks,
					boolean playRandomly, UiCommand c1, UiCommand c2,
					String[] langs, String selected, boolean showPlayer,
					boolean versionInfo, String labelText){
		ProductDescriptor options=(ProductDescriptor)
						SkinRegistry.getInstance().getResource("page.options");
		super.initialize(options, l);
		super.cursorMode=false;
		super.setTitle(Application.translate("set.title"));
		super.label=labelText;
		listener=l;
		
		languages=langs;
		this.showPlayer=showPlayer;
		showVersion=versionInfo;
		leftCommand=c1;
		rightCommand=c2;

		// Main layout.
		buildItems(showArtists, showNewTracks, selected, playRandomly);
		super.selectById(super.findNextId(true), false); 

		super.addMenuCommand(c1, true);
		super.addMenuCommand(c2, false);
	}
	
	public final void onLeftReleased(){
		listener.handle(leftCommand);
	}
	
	/**
	 * Appends all page items in display order and replaces the option fields with new labels. Ids
	 * are handed out in creation order: shuffle 0, show artists 1, show new tracks 2, then one per
	 * language, so with languages {"en","fi"} the language items get ids 3 and 4. The shuffle
	 * label is always created, even when showPlayer is false and it is not added to the page.
	 */
	private void buildItems(boolean showArtists, boolean showNewTracks,
							String languageCode, boolean playRandom){
		ProductDescriptor playlistDesc=(ProductDescriptor)
						SkinRegistry.getInstance().getResource("page.playlist");
		
		// Option ids
		int id=0;
		
		/** Play random.*/
		String random=Application.translate("set.playRandom");
		shuffleOption=new ScrollingLabel(playlistDesc, random, 
								playRandom, id++, false, null);

		// Player options
		TextItem2 titleItem=null;
		if(showPlayer){
			titleItem=new TextItem2(super.theme, Application.translate(
												"set.player"));
			titleItem.loadFont("mediumBoldFont");
			super.addItem(titleItem);
			super.addItem(shuffleOption);
			
			super.addItem(new TextItem2(super.theme, ""));
		}
		
		/** List options.*/
		titleItem=new TextItem2(super.theme, Application.translate("set.list"));
		titleItem.loadFont("mediumBoldFont");
		super.addItem(titleItem);
		
		String showArtistsText=Application.translate("set.showArtists");

		showArtistsOption=new ScrollingLabel(playlistDesc, showArtistsText, 
										showArtists, id++, false, null);
		super.addItem(showArtistsOption);
		
		String showNewText=Application.translate("set.showNewTracks");
		showNewTracksOption=new ScrollingLabel(playlistDesc, showNewText, 
									showNewTracks, id++, false, null);
		super.addItem(showNewTracksOption);
		
		// A language section appears only for two or more languages; with one or none,
		// languageOptions stays null and getSelectedLanguage falls back to languages[0] or null.
		if(languages!=null && languages.length>1){
			super.addItem(new TextItem2(super.theme, ""));
			titleItem=new TextItem2(super.theme,
									Application.translate("set.language"));
			titleItem.loadFont("mediumBoldFont");
			super.addItem(titleItem);

			languageOptions=new ScrollingLabel[languages.length];
			
			boolean selectedFound=false;
			for(int i=0;i<languages.length;i++){
				// translate language title
				String itemText=Application.translate("set.language."+
													languages[i]);
				languageOptions[i]=new ScrollingLabel(playlistDesc, itemText,
											false, id++, true, null);
				if(languageCode!=null){
					if(languageCode.equals(languages[i])){
						languageOptions[i].setFocused2(true);
						selectedFound=true;
					}
				}
				super.addItem(languageOptions[i]);
			}
			// When languageCode is null or matches no entry, the first language is marked so that
			// some language is on.
			if(!selectedFound){
				languageOptions[0].setFocused2(true);
			}
		}
		
		if(showVersion){
			super.addItem(new TextItem2(super.theme, ""));
			String vText=Application.translate("version.title")+" "+
								VersionInfo.getVersionName();
			titleItem=new TextItem2(super.theme, vText);
			titleItem.loadFont("smallPlainFont");
			super.addItem(titleItem);
		}
	}
	
	/**
	 * Toggles whichever option has the cursor; language items are checked last and go through
	 * selectLanguage, which returns at once for a null label when no language has the cursor.
	 */
	public final void onFire(){
		if(showArtistsOption.selected){
			showArtistsOption.toggleFocused();
		}else if(showNewTracksOption.selected){
			showNewTracksOption.toggleFocused();
		}else if(shuffleOption.selected){
			shuffleOption.toggleFocused();
		}else if(languageOptions!=null){
			ScrollingLabel selectedLang=null;
			for(int i=0;i<languageOptions.length;i++){
				if(languageOptions[i].selected){
					selectedLang=languageOptions[i];
					break;
				}
			}
			selectLanguage(selectedLang);
		}
		
		super.repaint();
	}
	
	public final void pointerReleased(int x, int y){
		Widget item=super.getItemAt(x, y);
		
		if(item==null){
			return;
		}
		
		// A tap toggles an option only when the tapped item is already the selected one; a tap on
		// any other item changes nothing here.
		if(showArtistsOption==item && showArtistsOption.selected){
			showArtistsOption.toggleFocused();
			super.repaint();
			return;
		}
		
		if(showNewTracksOption==item && showNewTracksOption.selected){
			showNewTracksOption.toggleFocused();
			super.repaint();
			return;
		}
		
		if(shuffleOption==item && shuffleOption.selected){
			shuffleOption.toggleFocused();
			super.repaint();
			return;
		}
		
		if(languageOptions!=null){
			ScrollingLabel selectedLang=null;
			for(int i=0;i<languageOptions.length;i++){
				if(languageOptions[i]==item && languageOptions[i].selected){
					selectedLang=languageOptions[i];
					break;
				}
			}
			selectLanguage(selectedLang);
		}
	}
	
	/**
	 * Marks newLabel as the only focused language and applies the new language only when this
	 * changes the marked index. Example: with "en" marked at index 0 and "fi" picked at index 1,
	 * prevSelectionID is 0 and selectionIndex is 1, so the UI is rebuilt in the new language;
	 * picking "en" again sets the same focus and returns early.
	 */
	private void selectLanguage(ScrollingLabel newLabel){
		if(newLabel==null){
			return;
		}
		
		/** Determine previous focus index*/
		int prevSelectionID=-1;
		for(int i=0;i<languageOptions.length;i++){
			if(languageOptions[i].isFocused()){
				prevSelectionID=i;
				break;
			}
		}
		
		// Only update when different
		int selectionIndex=-1;
		for(int i=0;i<languageOptions.length;i++){
			boolean focus=languageOptions[i]==newLabel;
			languageOptions[i].setFocused2(focus);
			if(focus){
				selectionIndex=i;
			}
		}
		
		if(prevSelectionID==selectionIndex || selectionIndex==-1){
			return;
		}
		
		// Change UI language.
		String newLang=languages[selectionIndex];
		// The language is stored before retitling and rebuilding so that Application.translate
		// returns text in the new language.
		Application.getInstance().config.setLanguage(newLang);
		super.setTitle(Application.translate("set.title"));

		/** Update layout.*/
		super.reset();
		// The arguments are read from the old labels before buildItems replaces the fields, which
		// carries the current toggle values into the new items.
		buildItems(showArtistsOption.isFocused(),showNewTracksOption.isFocused(),
								languages[selectionIndex], shuffleOption.isFocused());
		super.relayout();
		// The cursor returns to the chosen language item; its id is the same as before because
		// buildItems assigns ids in the same order.
		super.selectById(languageOptions[selectionIndex].itemId, false);
		
		// Recreate all footer menu commands.
		super.attachCommands();
		super.addMenuCommand(leftCommand, true);
		super.addMenuCommand(rightCommand, false);
		
		// Notify listener of the language change.
		listener.handle(PlaylistScreen.cmdLang);
		
		super.repaint();
	}
	
	/**
	 * Returns the code of the marked language item, else languages[0], else null when no languages
	 * were given.
	 */
	public final String getSelectedLanguage(){
		if(languageOptions!=null){
			// Return language code of selected item.
			for(int i=0;i<languageOptions.length;i++){
				if(languageOptions[i].isFocused()){
					return languages[i];
				}
			}
		}
		
		if(languages!=null && languages.length>0){
			// Default to the first language.
			return languages[0];
		}
		
		return null;
	}

}
