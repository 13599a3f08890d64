import java.io.InputStream;

/**
 * Receives the result of loading a shop page for a
 * <code>ShopController</code>.
 */
public final class ShopLoadListener implements LoadListener {
    private final ShopController owner;

    private String url;

    public ShopLoadListener(ShopController owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    /**
     * Called when the load operation succeeded; the stream is read
     * and parsed as a shop page.
     */
    public final void onLoaded(InputStream stream, int length, String encoding) {
        MediaLoader requestingLoader;

        // no loader means the load was cancelled
        if ((requestingLoader = ShopController.getLoader(owner)) == null) {
            return;
        }
        
        try {
            String[] pageContent = StreamUtil.readLines(stream, length, encoding);

            // we are done with the loader
            requestingLoader.close();

            // make sure nothing changed, so that the
            // requestingLoader is still in scope
            if (requestingLoader != ShopController.getLoader(owner)) {
                return;
            }
            
            AbstractEntryList page = AbstractEntryList.create(
                    pageContent);
            ShopController.getPageStack(owner).addElement(page);

            if (ShopController.getDebugLogging() == null) {
                ShopController.setDebugLogging(new Boolean(
                        AppBase.getInstance().config.getBoolean(
                                "debug.logShopContent", false)));
            }

            if (ShopController.getDebugLogging().booleanValue()) {
                AppBase.logInfo("page type = " + page.getLabel());
                AppBase.logInfo("url = " + this.url);
                AppBase.logInfo("length = " + length);
                AppBase.logInfo("encoding = " + encoding);
                AppBase.logInfo("------------");
                for (int i = 0; i < pageContent.length; i++) {
                    AppBase.logInfo(pageContent[i]);
                }
                AppBase.logInfo("------------\n");
            }
            
            ShopController.showPageFor(owner,
                    page);

        } catch (Exception error) {
            if (requestingLoader == ShopController.getLoader(owner)) {
                AppBase.logError(6564, error);
                ShopController.showErrorFor(owner,
                        -2, StreamUtil.describeError(error, 6564));
            }
        }
        // re-check so that we do not close a loader that was not
        // the one that called us
        if (requestingLoader == ShopController.getLoader(owner)) {
            ShopController.getLoader(owner).close();
            ShopController.setLoader(owner, null);
        }
    }

    public final void onError(int resultCode, String additionalInfo) {
        MediaLoader requestingLoader;

        if ((requestingLoader = ShopController.getLoader(owner)) == null) {
            return;
        }
        ShopController.showErrorFor(owner, resultCode,
                additionalInfo);
    }
}
