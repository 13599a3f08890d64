import java.util.Vector;

public final class ShopController extends Placeholders implements Callback {

    // the currently open screen that displays the shop content
    private ItemScreen shopView = null;

    // stack of parsed shop pages, used by the back command
    private Vector pageStack = new Vector();

    // used to indicate whether "debug.logShopContent" in the
    // config file was already read; if this is the case we can
    // print out the shop content on subsequent loads without
    // having to read the same config key each and every time
    // a shop page is being shown
    private static Boolean debugLogging = null;

    public ShopController(TitledOption hints) {
        super(hints);

        if (Placeholders.downloadCommand == null) {
            Placeholders.downloadCommand = new TitledOption(
                    "shop.cmd.download", true, "dummy URL");
        }
    }

    /**
     * Handles links of the form "wapbrowser@URL" (or "sdcXHTMLbrowser@URL")
     * by opening the URL.
     * If <code>testOnly</code> is <code>true</code>, only checks the
     * link type.
     */
    private static boolean handleWapLink(String linkURL, boolean testOnly) {
        String type = linkURL.startsWith("sdcXHTMLbrowser@") ? "sdcXHTMLbrowser@"
                : "wapbrowser@";

        if (!linkURL.startsWith(type)) {
            return false;
        }
        if (testOnly) {
            return true;
        }
        String bookmarkUrl = linkURL.substring(type.length(), linkURL.length());
        String[] urls = { bookmarkUrl };

        Navigator.getInstance().openUrls(urls);

        return true;
    }

    public final void onLinkClicked(String url, String requiredSdState,
            String title) {
        if (handleWapLink(url, false)) {
            return;
        }

        // if not enough storage is available, this shows an error dialog
        // and returns false; we're leaving the page in the same state it was
        if (!checkMinFree(requiredSdState)) {
            return;
        }
        referrerUrl = title;

        startLoad(url);
    }

    /**
     * Start loading the shop page from the specified URL.
     */
    private void startLoad(String url) {
        // disable input and animate the current shop page
        if (shopView != null) {
            shopView.setAnimating(true);
            shopView.setInputEnabled(false);
        }

        if (loader != null) {
            loader.close();
            loader = null;
        }
        loader = new MediaLoader();
        loader.open(url, new ShopLoadListener(this, url), true,
                AppConfig.getConnectTimeoutMillis());
    }

    /**
     * Load a shop page described by a <code>Descriptor</code>
     * instead of just a URL.
     */
    private void startLoadFrom(Descriptor request) {
        // disable input and animate the current shop page
        if (shopView != null) {
            shopView.setAnimating(true);
            shopView.setInputEnabled(false);
        }

        if (loader != null) {
            loader.close();
            loader = null;
        }
        loader = new MediaLoader();
        loader.openDirect(request.label2, new ShopLoadListener(this,
                request.label2), AppConfig.getConnectTimeoutMillis(),
                request.url, request.headers);
    }

    /**
     * Returns a <code>String</code> array containing key and value of
     * each configured section, alternating.
     */
    private static String[] collectShopEntries() {
        ConfigSection[] entries = AppBase.getInstance().config.configSections;
        Vector shopEntries = new Vector();
        for (int i = 0; i < entries.length; i++) {
            String command = entries[i].name;
            String constraint = entries[i].url;

            shopEntries.addElement(command);
            shopEntries.addElement(constraint);
        }
        String[] cmds = new String[shopEntries.size()];
        shopEntries.copyInto(cmds);
        return cmds;
    }

    // title of the link that was clicked last; used as the page title if
    // the loaded page has none
    private String referrerUrl = null;

    /**
     * Shows the specified parsed shop page, or opens the download it
     * describes.
     * 
     * @param pageLoadResult
     *            the parsed shop page
     */
    private void showPage(AbstractEntryList pageLoadResult) {
        // stop animating the previous shop page
        if (shopView != null) {
            shopView.setAnimating(false);
            shopView = null;
        }
        String pageTitle;
        if ((pageTitle = pageLoadResult.label) == null) {
            if (referrerUrl == null) {
                pageTitle = AppBase.getString("shop.defaultTitle");
            } else {
                pageTitle = capitalizeWords(referrerUrl);
            }
            pageLoadResult.label = pageTitle;
        }
        if (!(pageLoadResult instanceof GenericListDocument)
                && (pageLoadResult instanceof GenericLinkDocument)) {
            GenericLinkDocument download = (GenericLinkDocument) pageLoadResult;
            String url = download.title;

            if (download.isPreview()) {
                Navigator.getInstance().openPage(this, url, download.description,
                download.domain, null, -1, -1);
            } else if (download.isSubscriptionMetaLicense()) {
                LicenseDownloader licenseDownloader = new LicenseDownloader(
                        this, download.title, null, null);
                Navigator.getInstance().openDownloader(licenseDownloader);
            } else if (checkStorage(-1, false)) {
                if (url.endsWith(".sdc")) {
                    Navigator.getInstance().openPageWithCache(this, url,
                    download.description, download.domain, download.url,
                    null, -1, -1, null);
                } else {
                    // replace the four-character extension by ".sdc"
                    String smdUrl = url
                            .substring(0, url.length() - 4)
                    + ".sdc";
                    Navigator.getInstance().openDownload(this, smdUrl, null,
                    download.description, download.domain);
                }
            }
        } else {
            UiManager.getInstance().showDialog(pageLoadResult, pageTitle, this);
        }
        if (UiManager.getInstance().currentScreen instanceof ItemScreen) {
            shopView = (ItemScreen) UiManager.getInstance().currentScreen;
        } else {
            shopView = null;
        }
    }

    private void showConnectError(int vendor, String cause) {
        if (loader != null) {
            loader.close();
            loader = null;
        }

        Object pageToRestore = null;
        String errorText = null;

        if (vendor == -1) {
            errorText = AppBase.getString("err.shop.connect.timeout");
        } else if (vendor == -2 || vendor == -3) {
            errorText = AppBase.getString("err.shop.connect.ioError") + cause;
        } else if (vendor > 0) {
            // HTTP error code
            errorText = AppBase.getString("err.shop.connect.httpError") + cause
            + " (" + vendor + ")";
        } else {
            errorText = AppBase.getString("err.shop.connect.ioError") + cause
            + " (" + vendor + ")";
        }

        // duplicate the top page so that going back after the error
        // shows it again
        if (pageStack.size() > 0) {
            pageToRestore = pageStack.elementAt(pageStack.size() - 1);
            pageStack.addElement(pageToRestore);
        }

        // display an error dialog
        UiManager.getInstance().showDialog(
                AppBase.getString("err.shop.connect.title"), errorText, null,
                Command2.ERROR_DIALOG_OK, this);
        // log the error
        AppBase.logError(8491, "" + vendor + " " + cause);
    }

    public final void onEvent(Object command) {
        if (command instanceof TitledOption) {
            if (((TitledOption) command).label2
                    .equals(Placeholders.downloadCommand.label2)) {
                showCategoryPage();
                return;
            }
            onLinkClicked(((TitledOption) command).label2, null, Command2
                    .labelOf(command));
        } else if (command == Command2.LW_MENU_SHOP) {
            // the main page for the shop
            AbstractEntryList mainPage = Placeholders.getHomeEntry();
            showPage(mainPage);
        } else if (command == Command2.DOWNLOAD_DONE_SHOP
                || command == Command2.STREAMING_CANCEL) {
            goBack();
        } else if (command == Command2.ERROR_DIALOG_OK) {
            // restore previous page after showing the error
            goBack();
        } else if (command == Command2.SHOP_BACK) {
            if (loader == null) {
                goBack();
            } else {
                loader.close();
                loader = null;
                if (shopView != null) {
                    shopView.setAnimating(false);
                    shopView.setInputEnabled(true);
                }
            }
        } else if (command == Command2.DOWNLOAD_DONE_PLAYER) {
            Navigator.getInstance().close();
        } else if (command == Command2.BACK_TO_WHEEL_HOME) {
            Navigator.getInstance().close();
        } else {
            super.onEvent(command);
        }
    }

    /**
     * Go back in the navigation stack; cancels a running load first if
     * there is one, and closes the shop if there is no previous page.
     */
    public final void goBack() {
        if (loader != null) {
            loader.close();
            loader = null;

            if (shopView != null) {
                shopView.setAnimating(false);
                shopView.setInputEnabled(true);
            }
        } else if (pageStack.size() == 0) {
            // nothing to go back to - just bail out
            Navigator.getInstance().close();
        } else {
            Navigator.getInstance().attach(this);

            if (pageStack.size() == 1) {
                // no more back pages on the stack, so we exit
                Navigator.getInstance().close();
            } else {
                // there are still further pages on the stack, so we
                // eliminate top page
                AbstractEntryList topPage = (AbstractEntryList) pageStack
                .elementAt(pageStack.size() - 1);
                pageStack.removeElement(topPage);
                topPage = null;

                // and then show the now topmost page
                showPage((AbstractEntryList) pageStack.elementAt(pageStack
                        .size() - 1));
            }
        }
    }

    /**
     * Returns <code>true</code> or <code>false</code> depending
     * on whether this shop has a navigation history that we can go
     * back in.
     */
    public final boolean hasHistory() {
        if (pageStack.size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Opens the shop. The first shop page visited will be the one
     * indicated by the current menu item unless that is <code>null</code>,
     * in which case the list of configured shop sections is shown.
     */
    public final void startShop() {
        if (current == null) {
            // no menu item: show the list of configured shop sections
            String[] params = collectShopEntries();
            AbstractEntryList shopMenu = AbstractEntryList.create(params);
            pageStack.addElement(shopMenu);
            showPage(shopMenu);
            return;
        } else if (handleWapLink(current.label2, true)) {
            // "wapbrowser@" links are opened directly
            Navigator.getInstance().close();
            handleWapLink(current.label2, false);
            return;
        } else if (!(UiManager.getInstance().currentScreen instanceof ItemScreen)) {
            // we're *not* coming from the shop page -> show a dialog
            // while connecting
            String text;
            text = current.getLabel();
            if (AppBase.hasString("shop.connectingTo")) {
                text = AppBase.getString("shop.connectingTo");
            }
            UiManager.getInstance().showDialog(text, "", null, null, null);
        }

        UiManager.setBusy(true);
        UiManager.setInteractive(false);
        if (current.label2.equals(Placeholders.downloadCommand.label2)) {
            showCategoryPage();
        } else {
            if (current instanceof Descriptor) {
                startLoadFrom((Descriptor) current);
            } else {
                startLoad(current.label2);
            }
        }
    }

    private void showCategoryPage() {
        ConfigSection[] entries = AppBase.getInstance().config.configSections;
        String[] params = new String[entries.length * 2 + 2];
        params[0] = "generic_list_page://";
        params[1] = AppBase.getString("shop.selectTitle");
        for (int i = 0; i < entries.length; i++) {
            ConfigSection entry = entries[i];
            params[2 * i + 2] = entry.name;
            params[2 * i + 3] = entry.url;
        }
        AbstractEntryList categoryMenu = new GenericListDocument(params);
        pageStack.addElement(categoryMenu);
        showPage(categoryMenu);
    }

    public final void stopLoading() {
        if (loader != null) {
            loader.close();
            loader = null;
        }
    }

    /**
     * Clears the shop history.
     */
    public final void clearHistory() {
        pageStack.removeAllElements();
    }

    /**
     * Checks if a minimum amount of storage is available, if a minimum
     * is specified. (If null, no check is made.) <code>true</code> is
     * returned if enough storage is available, and <code>false</code> if it
     * isn't, plus a suitable error is shown to the user.
     * 
     * @param minFree
     *            <code>String</code> of the form
     *            &quot;MINFREE:nnn&quot; if a minimum amount of storage
     *            is required, or <code>null</code> if no minimum amount
     *            of storage is required.
     * @return <code>true</code> if a minimum of
     *         storage is available, <code>false</code> otherwise.
     */
    private boolean checkMinFree(String minFree) {
        if (minFree == null) {
            return true;
        }

        // accept anything beginning with "MINFREE:"
        if (minFree.startsWith("MINFREE:")) {
            long minFreeAmount = -1;
            int end = minFree.length();
            int i = 8;

            while (i < end && minFree.charAt(i) >= '0'
                    && minFree.charAt(i) <= '9') {
                i++;
            }

            if (i > 8) {
                try {
                    minFreeAmount = Long.parseLong(minFree.substring(8, i));
                } catch (Exception amountParseError) {
                    AppBase.logError(466256435, amountParseError);
                }
            }
            return checkStorage(minFreeAmount, true);
        }
        return true;
    }

    /**
     * Returns <code>true</code> if storage is available for a download of
     * the specified size, <code>false</code> otherwise, in which case an
     * error dialog is shown. If the <code>pushTopPage</code> parameter is
     * <code>true</code>, the top page is duplicated on the stack before
     * the dialog is shown.
     */
    private boolean checkStorage(long requestedFree, boolean pushTopPage) {
        try {

            long minStorage = AppConfig.getMinStorageFree();
            if (requestedFree < minStorage) {
                requestedFree = minStorage;
            }

            String url;
            Storage device = AppBase.getInstance().getDevice();
            url = device.findMusicDirectory(requestedFree);

            if (url != null)
                return true;
            if (pushTopPage && pageStack.size() > 0) {
                // duplicate the top page so that going back after the
                // error shows it again
                AbstractEntryList topPage = (AbstractEntryList) pageStack
                        .elementAt(pageStack.size() - 1);
                pageStack.addElement(topPage);
            }
            Command2 errorOKCommand = Command2.ERROR_DIALOG_OK;
            UiManager.getInstance().showDialog(
                    AppBase.getString("err.notEnoughStorage.title"),
                    AppBase.getString("err.notEnoughStorage.text"), null,
                    errorOKCommand, this);
        } catch (Exception error) {
            UiManager.getInstance().showDialog(
                    AppBase.getString("err.title.download"), error.toString(),
                    null, Command2.ERROR_DIALOG_OK, this);
        }

        return false;
    }

    /**
     * Uppercases all characters directly following a space character.
     * <code>s==null</code> is valid.
     */
    private static String capitalizeWords(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        boolean nextCharToUpper = false;
        for (int i = 0; i < chars.length; i++) {
            if (nextCharToUpper) {
                chars[i] = Character.toUpperCase(chars[i]);
                nextCharToUpper = false;
            } else if (chars[i] == ' ') {
                nextCharToUpper = true;
            }
        }
        return new String(chars);
    }

    private MediaLoader loader = null;

    public static MediaLoader getLoader(ShopController instance) {
        return instance.loader;
    }

    public static Vector getPageStack(ShopController instance) {
        return instance.pageStack;
    }

    public static Boolean getDebugLogging() {
        return ShopController.debugLogging;
    }

    public static Boolean setDebugLogging(Boolean debugLogging) {
        return ShopController.debugLogging = debugLogging;
    }

    public static void showPageFor(ShopController instance,
            AbstractEntryList shopPage2) {
        instance.showPage(shopPage2);
    }

    public static void showErrorFor(ShopController instance, int resultCode,
            String url) {
        instance.showConnectError(resultCode, url);
    }

    public static MediaLoader setLoader(ShopController instance, MediaLoader l) {
        return instance.loader = l;
    }
}
