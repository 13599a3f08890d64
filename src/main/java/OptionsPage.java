/*
 * Shows the settings screen and turns the user's choices into stored preferences. buildItems adds
 * only the sections that the configuration and the device allow, but it always creates the artist,
 * new-track and random-play options so the handlers can read them. Fire and pointer releases
 * toggle options in place. A font size, bold or language change instead rebuilds the whole item
 * list through rebuildPage, which carries the current selections over, keeps the highlight and
 * notifies the controller with the language command. Font size and bold style live in static
 * UiManager fields and change at once, while save writes the other choices into
 * AppConfig.userProperties and persists them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class OptionsPage extends ItemScreen {

   /**
    * Receives the left command on release and PlaylistController.langCmd after every rebuild.
    */
   private ResultHandler controller;

   private MarqueeTextItem showArtistsOption = null;

   private MarqueeTextItem newTracksOption = null;

   /**
    * Parallel to languages, so option i stands for languages[i]; stays null when fewer than two
    * languages are offered.
    */
   private MarqueeTextItem[] languageOptions = null;

   private MarqueeTextItem playRandomOption = null;
   
   private String[] languages = null;

   private boolean showPlayerSelection = false;

   private MarqueeTextItem smallFontOption = null;

   private MarqueeTextItem mediumFontOption = null;

   private MarqueeTextItem largeFontOption = null;

   private MarqueeTextItem boldFontOption = null;

   /**
    * Command shown as the left label and handed to the controller by onLeftReleased.
    */
   private Object selectedItem = null;

   /**
    * Second label command, attached only while hasFontOverride returns true for it.
    */
   private Object fallbackItem = null;

   /**
    * Language given to the latest buildItems call, reused when a font change rebuilds the page.
    */
   private String selectedLanguage = null;

   /**
    * Font settings in force when the page was created; isFontChanged compares against them because
    * font choices are written to UiManager immediately.
    */
   private int savedFontSize = UiManager.fontSize;

   private boolean savedBoldFont = UiManager.boldFont;

   /**
    * Set once the three size options have been added; while it is false, hasFontOverride may
    * switch the title to its ".noFont" variant.
    */
   private boolean fontSelectionShown = false;

   private MarqueeTextItem animationOption = null;


   public final boolean isShowArtists() {
      return showArtistsOption.isSelected ();
   }

   public final boolean isNewTracksShown() {
      return newTracksOption.isSelected ();
   }

   public final boolean isPlayRandom() {
      return playRandomOption.isSelected();
   }

   /**
    * Compares against the snapshot only, so changing the size and then choosing the original size
    * again reports no change.
    */
   public final boolean isFontChanged () {
      if ((savedFontSize == UiManager.fontSize) && (savedBoldFont == UiManager.boldFont)) {
         return false;
      }
      return true;
   }

   public OptionsPage(ResultHandler controller, boolean showArtists, boolean showNewTracks, boolean playRandom
         , Object selectedItem, Object fallbackItem
         , String languages[], String selectedLanguage
         , boolean showPlayerSelection, String bannerTitle) {
      // super.title is set to bannerTitle before hasFontOverride reads it further down.
      super.initialize((TrackHeader) PageFactory.getInstance().getItem("page.options"),controller);
      super.focusNavigation = false;
      showBanner(AppBase.getString("set.title"));
      super.title = bannerTitle;
      this.controller = controller;
      this.languages = languages;
      this.showPlayerSelection = showPlayerSelection;
      this.selectedItem = selectedItem;
      this.fallbackItem = fallbackItem;
      buildItems(showArtists, showNewTracks, selectedLanguage, playRandom);
      // Highlights the item found by findIndexForward(true) before the label commands are
      // attached.
      selectItem(findIndexForward(true),false);
      addLabelCommand(selectedItem,true);
      if (hasFontOverride (fallbackItem)) {
         addLabelCommand(fallbackItem,false);
      }
   }

   /**
    * Switches the title to its ".noFont" variant if the dictionary has one.
    * @param command the supposed fallback command
    * @return false if the variant is "null" and the command is the fallback command
    */
   private boolean hasFontOverride(Object command) {
      // Example: with title "pageHelp.optionsPage" and a dictionary entry
      // "pageHelp.optionsPage.noFont", a value other than "null" makes that key the new title,
      // while the value "null" returns false for PAGE_HELP so the help label is left out; nothing
      // changes once size options are shown.
      boolean hasOverride = true; // default 
      // is font overwritten?
      final String overrideName = super.title + ".noFont";
      if (! fontSelectionShown) {
         if (AppBase.hasString(overrideName)) {
            if (AppBase.getString(overrideName).trim().equals("null")) {
               if (command == Command2.PAGE_HELP) {
                  hasOverride = false;
               }
            } else {
               super.title = overrideName;
            }
         } 
      }
      return hasOverride;
   }
   
   /**
    * Opens the settings page with the settings in force; its commands go to the controller.
    * @param controller receives the back and help commands and the language change
    * @return the page shown
    */
   public static OptionsPage open(ResultHandler controller) {
      // Languages come from language.1, language.2 and so on, stopping at the first missing
      // number: with language.1 and language.2 set and language.3 absent, two codes are offered
      // even if language.4 exists.
      AppConfig config = AppBase.getInstance().config;
      // the languages offered are language.1, language.2, ... of the configuration
      Vector codes = new Vector();
      for (int i = 1; config.getString("language." + i) != null; i++) {
         codes.addElement(config.getString("language." + i));
      }
      String[] languages = new String[codes.size()];
      codes.copyInto(languages);
      // Back-to-wheel becomes the left command and page help the fallback command; the current
      // list flags and random mode seed the options.
      OptionsPage page = new OptionsPage(controller,
            PlaylistController.loadedList.showArtists, PlaylistController.loadedList.showNewTracks,
            Playlist.isRandom(), Command2.BACK_TO_WHEEL_PAGE, Command2.PAGE_HELP,
            languages, AppBase.getInstance().getLanguage(), true, "pageHelp.optionsPage");
      UiManager.getInstance().drawBackground(page, null);
      UiManager.getInstance().setCurrent2(page);
      return page;
   }

   /**
    * Stores the choices of this page in the user settings file, where the next start reads them.
    */
   public final void save() {
      // Applied to the playlist before the try, so random play takes effect even when storing
      // fails.
      Playlist.setPlayRandom(isPlayRandom());
      AppConfig config = AppBase.getInstance().config;
      try {
         // These puts only fill the in-memory table; the closing setUserBoolean call saves the
         // whole table, so an exception before it leaves nothing written and is only logged.
         config.userProperties.put("showArtistList", isShowArtists() ? "1" : "0");
         config.userProperties.put("showNewTracksList", isNewTracksShown() ? "1" : "0");
         // getSelectedLanguage gives null only when no languages are offered, and then the stored
         // language stays as it was.
         String language = getSelectedLanguage();
         if (language != null) {
            config.userProperties.put("language", language);
         }
         config.userProperties.put("fontSize", "" + UiManager.fontSize);
         config.setUserBoolean("boldFont", UiManager.boldFont);
      } catch (Exception e) {
         AppBase.logError(7545, e);
      }
   }

   /**
    * Passes the left command to the controller regardless of which option is highlighted.
    */
   public final void onLeftReleased() {
      controller.accept(selectedItem);
   }

   private void buildItems(boolean showArtists, boolean showNewTracks, String selectedLanguage, boolean playRandom) {
      this.selectedLanguage = selectedLanguage;

      TrackHeader marquee = (TrackHeader) PageFactory.getInstance().getItem("page.playlist");
      int indexCounter = 0;

      // Created even when its section stays hidden, because the fire and pointer handlers and
      // rebuildPage read these three options unconditionally; a hidden option keeps the state
      // passed in.
      playRandomOption = new MarqueeTextItem(marquee,
                                             AppBase.getString("set.playRandom"),
                                             playRandom,
                                             indexCounter++, false, null);
      // indexCounter hands each created option the next number whether or not the option is added
      // to the page.
      if (showPlayerSelection) {
         addHeader(AppBase.getString("set.player"));
         addItem(playRandomOption);
         addHeader("");
      }

      showArtistsOption = new MarqueeTextItem(marquee,
                                              AppBase.getString("set.showArtists"),
                                              showArtists,
                                              indexCounter++, false, null);

      newTracksOption = new MarqueeTextItem(marquee, AppBase.getString("set.showNewTracks"),
                                            showNewTracks,
                                            indexCounter++, false, null);

      if (AppBase.getInstance().config.getBoolean("showArtistAndNewTracksSelection", false)) {
         addHeader(AppBase.getString("set.list"));
         addItem(showArtistsOption);
         addItem(newTracksOption);
         addHeader("");
      }

      // A language section appears only with two or more languages; if the given language matches
      // none of them, the first is marked.
      if (languages != null && languages.length > 1) {
         addHeader(AppBase.getString("set.language"));
         languageOptions = new MarqueeTextItem[languages.length];
         boolean selectionFound = false;
         for (int i = 0; i < languages.length; i++) {
            languageOptions[i] = new MarqueeTextItem(marquee, AppBase.getString("set.language." + languages[i]),
                                                     false,
                                                     indexCounter++, true, null);
            if (selectedLanguage != null && selectedLanguage.equals(languages[i])) {
               languageOptions[i].setSelected(true);
               selectionFound = true;
            }
            addItem(languageOptions[i]);
         }

         if (!selectionFound) {
            languageOptions[0].setSelected(true);
         }
         addHeader("");
      }

      // animation
      if (AppBase.getInstance().config.getString("panelAnimTable") != null &&
            AppBase.hasString("set.animEnabled.title")) {
         addHeader(AppBase.getString("set.animEnabled.title"));
         // The built-in default is read first and the user's stored choice then overrides it.
         boolean animationEnabled = AppBase.getInstance().config.getBoolean("animationEnabled",true);
         animationEnabled = AppBase.getInstance().config.getUserBoolean("animationEnabled",animationEnabled);
         animationOption = new MarqueeTextItem(marquee,AppBase.getString("set.AnimEnabled")
                                               ,animationEnabled,indexCounter++,false,null);
         addItem(animationOption);
         addHeader("");
      }

      // Display Font
      if (AppBase.getInstance().config.getBoolean("showFontSelection", false)) {
         // Size options need distinct font heights, while the bold option may appear alone;
         // headerAdded keeps the section title and trailing spacer to one each.
         boolean headerAdded = false;
         if (getContentX()) {
            addHeader(AppBase.getString("set.font.title"));
            headerAdded = true;

            smallFontOption = new MarqueeTextItem(marquee, AppBase.getString("set.font.small"),
                                                  UiManager.fontSize == Font.SIZE_SMALL,
                                                  indexCounter++, true, null);
            mediumFontOption = new MarqueeTextItem(marquee, AppBase.getString("set.font.medium"),
                                                   UiManager.fontSize == Font.SIZE_MEDIUM,
                                                   indexCounter++, true, null);
            largeFontOption = new MarqueeTextItem(marquee, AppBase.getString("set.font.large"),
                                                  UiManager.fontSize == Font.SIZE_LARGE,
                                                  indexCounter++, true, null);

            // render item font
            int fontStyle = Font.STYLE_PLAIN;
            if (UiManager.boldFont) {
               fontStyle = Font.STYLE_BOLD;
            }
            int fontFace = Font.FACE_PROPORTIONAL;
            smallFontOption.setFont(Font.getFont(fontFace, fontStyle, Font.SIZE_SMALL));
            mediumFontOption.setFont(Font.getFont(fontFace, fontStyle, Font.SIZE_MEDIUM));
            largeFontOption.setFont(Font.getFont(fontFace, fontStyle, Font.SIZE_LARGE));

            addItem(smallFontOption);
            addItem(mediumFontOption);
            addItem(largeFontOption);
            this.fontSelectionShown = true;
         }

         if (AppBase.getInstance().config.getBoolean("showBoldFontSelection", true)) {
            if (!headerAdded) {
               addHeader(AppBase.getString("set.font.title"));
               headerAdded = true;
            }
            boldFontOption = new MarqueeTextItem(marquee, AppBase.getString("set.font.bold"),
                                                 UiManager.boldFont,
                                                 indexCounter, false, null);
            // render item font
            boldFontOption.setFont(UiManager.getFont("mediumPlainFont"));
            addItem(boldFontOption);
         }
         if (headerAdded) {
            addHeader("");
         }
      }
      
      // license information.
      if (LicenseClock.getProperties() != null && LicenseClock.isInitialized()) {
         long[] times = LicenseClock.getTimestamps();
         StringBuffer sb = new StringBuffer();
         sb.append(AppBase.getString("srl.set.title")).append(' ');
         // A nonzero times[0], or a dictionary entry for "srl.0", is shown as the text of "srl."
         // plus that number, or as the bare number when no such entry exists; otherwise start and
         // end dates are listed.
         if (times[0] != 0 || AppBase.hasString("srl.0")) {
            String msg = "srl." + times[0];
            if (AppBase.hasString(msg)) {
               sb.append (AppBase.getString(msg));
            } else {
               sb.append (times[0]);
            }
         } else {
            sb.append('\n');
            sb.append(AppBase.getString("srl.set.start") + ' ' + StreamUtil.formatDate(times[1], null, true, true) + "\n");
            sb.append(AppBase.getString("srl.set.end") + ' ' + StreamUtil.formatDate(times[2], null, true, true) + "\n");
            if (AppBase.isVerbose()) {
               sb.append(AppBase.getString("srl.set.grace") + ' ');
               // times[3] is read as milliseconds: 5400000 gives 90 minutes, which exceeds 60 and
               // is shown as 90/60 = 1 hour.
               long minutes = times[3] / 60000;
               if (minutes <= 60) {
                  sb.append(minutes).append(' ').append(AppBase.getString("srl.set.min"));
               } else {
                  sb.append(minutes/60).append(' ').append(AppBase.getString("srl.set.hour"));
               }
            }
         }
         if (AppBase.isLogging()) {
            if (times[4] != 0) {
               // The high part is times[4] / 256 and the low part times[4] % 256, padded to two
               // digits: 773 shows as "3.05".
               sb.append("\nVM code version: " + (times[4] / 256));
               if (times[4] % 256 < 10) {
                  sb.append (".0").append(times[4] % 256);
               } else {
                  sb.append (".").append(times[4] % 256);
               }
            }
         }
         addInfoText(sb.toString());
         addHeader("");
      }
      addInfoText("<S>" + AppBase.getString("version.title") + " " + Version.getVersionString());
      if (AppBase.isLogging()) {
         try {
            // Collection runs before the memory figures are read; any Throwable from it is
            // ignored.
            for(int i = 0; i < 3; i++) {
               System.gc();
            }
         } catch (Throwable e) {/* ignored */ }
         addInfoText(" \n<B>Debug Info\nThreads: " + Thread.activeCount() + "\n" +
         "Memory free: " + StreamUtil.formatSize(Runtime.getRuntime().freeMemory(),false) + "\n" +
         "Memory total: " + StreamUtil.formatSize(Runtime.getRuntime().totalMemory(),false));
      }
   }

   /**
    * Marked not selectable, so it is shown as text rather than as an option.
    */
   private void addInfoText (String text) {
      TextLabel2 label = new TextLabel2(super.theme,text);
      label.selectable = false;
      addItem(label);
   }

   /**
    * Headers use the medium bold font; an empty header serves as the spacer after each section.
    */
   private void addHeader (String text) {
      TextLabel label = new TextLabel(super.theme,text);
      label.loadFont("mediumBoldFont");
      addItem(label);
   }

   /**
    * Rebuilds only when the size really changes; selectionIndex puts the highlight back on the
    * chosen size option.
    */
   private void applyFontSize (int fontSize,int selectionIndex) {
      if (UiManager.fontSize != fontSize) {
         UiManager.fontSize = fontSize;
         rebuildPage(selectedLanguage,selectionIndex);
      }
   }

   public final void keyPressed(int aKeyCode) {
      // Every key press counts as activity before the screen handles it.
      UiManager.getInstance().resetIdleTimer();
      super.keyPressed(aKeyCode);
   }

   /**
    * The first highlighted option in this order wins; font choices rebuild the page, while list
    * and random options only toggle and wait for save.
    */
   public final void onFirePressed() {
      if (smallFontOption != null && this.smallFontOption.highlighted) {
         applyFontSize (Font.SIZE_SMALL,smallFontOption.type);
      } else if (mediumFontOption != null && this.mediumFontOption.highlighted) {
         applyFontSize (Font.SIZE_MEDIUM,mediumFontOption.type);
      } else if (largeFontOption != null && this.largeFontOption.highlighted) {
         applyFontSize (Font.SIZE_LARGE,largeFontOption.type);
      } else if (boldFontOption != null && this.boldFontOption.highlighted) {
         UiManager.boldFont = ! UiManager.boldFont;
         rebuildPage (selectedLanguage,boldFontOption.type);
      } else if (this.showArtistsOption.highlighted) {
         showArtistsOption.toggleSelected();
      } else if (this.newTracksOption.highlighted) {
         newTracksOption.toggleSelected();
      } else if (this.playRandomOption.highlighted) {
         playRandomOption.toggleSelected();
      } else if (animationOption != null && this.animationOption.highlighted) {
         // Unlike the other toggles, the animation choice is stored at once; a storage failure is
         // ignored and the toggle stays visible.
         animationOption.toggleSelected();
         try {
            AppBase.getInstance().config.setUserBoolean ("animationEnabled",animationOption.isSelected());
         } catch (Exception e) { /* not to be stored this time */ }
      } else if (languageOptions != null) {
         MarqueeTextItem option = null;
         for (int i = 0; i < languageOptions.length; i++) {
            if (this.languageOptions[i].highlighted) {
               option = languageOptions[i];
               break;
            }
         }
         this.selectLanguage (option);
      }
      repaint();
   }

   public final void pointerReleased(int x, int y) {
      if (PlatformFlags.isAlwaysTrue) {
         if (!inputEnabled) {
            return;
         }

         // Only a release over an item that is already highlighted acts on it.
         ListItem li = getItemAt(x, y);
         if (li != null) {
            // Font branches do not return: the rebuild replaced the option fields, so the identity
            // checks below no longer match li.
            if (smallFontOption == li && smallFontOption.highlighted) {
               applyFontSize (Font.SIZE_SMALL,smallFontOption.type);
            } else if (mediumFontOption == li && mediumFontOption.highlighted) {
               applyFontSize (Font.SIZE_MEDIUM,mediumFontOption.type);
            } else if (largeFontOption == li && largeFontOption.highlighted) {
               applyFontSize (Font.SIZE_LARGE,largeFontOption.type);
            } else if (boldFontOption == li && boldFontOption.highlighted) {
               UiManager.boldFont = ! UiManager.boldFont;
               rebuildPage (selectedLanguage,boldFontOption.type);
            }

            if (showArtistsOption == li && showArtistsOption.highlighted) {
               showArtistsOption.toggleSelected();
               repaint();
               return;
            }

            if (newTracksOption == li && newTracksOption.highlighted) {
               newTracksOption.toggleSelected();
               repaint();
               return;
            }

            if (playRandomOption == li && playRandomOption.highlighted) {
               playRandomOption.toggleSelected();
               repaint();
               return;
            }

            if (animationOption == li && animationOption.highlighted) {
               animationOption.toggleSelected();
               try {
                  AppBase.getInstance().config.setUserBoolean ("animationEnabled",animationOption.isSelected());
               } catch (Exception e) { /* not to be stored this time */ }
               repaint();
               return;
            }

            // Returns whether or not a language option matched li.
            if (languageOptions != null) {
               MarqueeTextItem option = null;
               for (int i = 0; i < languageOptions.length; i++) {
                  if (languageOptions[i] == li && languageOptions[i].highlighted) {
                     option = languageOptions[i];
                     break;
                  }
               }
               selectLanguage(option);
               return;
            }
         }
      }
   }

   private void selectLanguage (MarqueeTextItem option) {
      if (option == null) {
         return;
      }
      // Records the previously selected index before the loop below clears every other option,
      // giving radio-button behaviour.
      int selected = -1;
      for (int i = 0; i < languageOptions.length; i++) {
         if (languageOptions[i].isSelected ()) {
            selected = i;
            break;
         }
      }
      int choice = -1;
      for (int i = 0; i < languageOptions.length; i++) {
         boolean isSelected = languageOptions[i] == option;
         languageOptions[i].setSelected(isSelected);
         if (isSelected) {
            choice = i;
         }
      }
      // Example: with languages en and de and en selected, choosing de gives selected 0 and choice
      // 1, so the dictionary is reloaded and the page rebuilt; choosing en again changes nothing.
      if (selected != choice) {
         if (choice != -1) {
            String lang = languages[choice];

            // Reloads the dictionary before the rebuild so every label is read in the new
            // language.
            AppBase.getInstance().config.setLanguage(lang);

            rebuildPage(lang, languageOptions[choice].type);
         }
      }
   }

   private void rebuildPage (String language, int selectionIndex) {
      showBanner(AppBase.getString("set.title"));
      banner.setMarker('\0');
      // The selection arguments below are read from the old option objects before buildItems
      // replaces the fields with new ones.
      reset();
      buildItems(showArtistsOption.isSelected(), newTracksOption.isSelected(),
                 language, playRandomOption.isSelected());
      relayout();
      selectItem(selectionIndex,false);
      // Commands are cleared and re-added so the label commands follow the rebuilt page and any
      // title change.
      resetCommands();
      addLabelCommand(selectedItem,true);
      if (hasFontOverride (fallbackItem)) {
         addLabelCommand(fallbackItem,false);
      }
      // Sent for language and font rebuilds alike.
      controller.accept(PlaylistController.langCmd);
      repaint();
   }

   /**
    * Returns the language of the first selected option; with a single language, languageOptions is
    * null and languages[0] is returned; null only when no languages exist.
    */
   public final String getSelectedLanguage() {
      String selectedLanguage = null;
      int count = 0;
      if (languageOptions != null) {
         count = languageOptions.length;
         for (int i = 0; i < count; i++) {
            MarqueeTextItem so = languageOptions[i];
            if (so.isSelected()) {
               selectedLanguage = languages[i];
               break;
            }
         }
      }
      if ((selectedLanguage == null) && (languages != null)) {
         count = languages.length;
         if (count > 0) {
            selectedLanguage = languages[0];
         }
      }
      return selectedLanguage;
   }

   /**
    * Checks whether different fonts have different height,
    * i.e. whether  font size can be changed.
    * @return  different font heights allow changing font size.
    */
   private static boolean getContentX () {
      // Example: if small, medium and large all measure 16 pixels, the method returns false and
      // the size options are not offered.
      final int fontFace = Font.FACE_PROPORTIONAL;
      final int fontStyle = Font.STYLE_PLAIN;
      int height = Font.getFont(fontFace, fontStyle, Font.SIZE_SMALL).getHeight();
      int height2 = Font.getFont(fontFace, fontStyle, Font.SIZE_MEDIUM).getHeight();
      int height3 = Font.getFont(fontFace, fontStyle, Font.SIZE_LARGE).getHeight();
      return (height != height2 || height != height3);
   }
}
