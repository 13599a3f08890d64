/**
 * Holds a command's label as a translation key, an optional short-label key and an integer type,
 * and predefines shared public instances. Labels are translated through Application each time
 * getLabel or getShortLabel is called. The type defaults to 8 unless the (String, int) constructor
 * sets it.
 */
public class UiCommand {
    /**
     * Like every label here, "back" goes to Application.translate when getLabel is called.
     */
    public static final UiCommand cmdBack = new UiCommand("back");
    public static final UiCommand emptyCmdB = new UiCommand("");
    public static final UiCommand emptyCmdC = new UiCommand("");
    public static final UiCommand emptyCmdD = new UiCommand("");
    public static final UiCommand backToWheelPage = new UiCommand("cmd.backToWheelPage");
    /**
     * This is the only command that sets a short-label key, which getShortLabel uses when a
     * translation exists.
     */
    public static final UiCommand backToWheelHome = new UiCommand("cmd.backToWheelHome", "cmd.backToWheelHomeShort");
    public static final UiCommand playlistCmd = new UiCommand("player.cmd.playlist");
    public static final UiCommand nextSongCmd = new UiCommand("player.cmd.nextSong");
    public static final UiCommand previousSongCmd = new UiCommand("player.cmd.previousSong");
    public static final UiCommand playCmd = new UiCommand("player.cmd.play");
    public static final UiCommand pauseCmd = new UiCommand("player.cmd.pause");
    public static final UiCommand stopCmd = new UiCommand("player.cmd.stop");
    public static final UiCommand emptyCmdM = new UiCommand("");
    public static final UiCommand volumePlusCmd = new UiCommand("player.cmd.volumePlus");
    public static final UiCommand volumeMinusCmd = new UiCommand("player.cmd.volumeMinus");
    public static final UiCommand repeatOnCmd = new UiCommand("player.cmd.repeat.on");
    public static final UiCommand repeatOffCmd = new UiCommand("player.cmd.repeat.off");
    public static final UiCommand randomOnCmd = new UiCommand("player.cmd.random.on");
    public static final UiCommand randomOffCmd = new UiCommand("player.cmd.random.off");
    public static final UiCommand buyConfirmYes = new UiCommand("buyconfirm.cmd.yes");
    public static final UiCommand buyConfirmNo = new UiCommand("buyconfirm.cmd.no");
    public static final UiCommand buyCmd = new UiCommand("buy.btn.buy");
    public static final UiCommand buyPreviewCmd = new UiCommand("buy.btn.preview");

    static {
        new UiCommand("msg.cmd.yes");
        new UiCommand("msg.cmd.go");
        new UiCommand("msg.cmd.no");
    }

    public static final UiCommand cancelCmd = new UiCommand("msg.cmd.cancel");
    public static final UiCommand msgBackCmd = new UiCommand("msg.cmd.back");
    /**
     * Passes an explicit type instead of the default 8. The same type 4 recurs on okCmd,
     * optionsSelectCmd, versionOkCmd and errorOkCmd.
     */
    public static final UiCommand msgOkCmd = new UiCommand("msg.cmd.ok", 4);
    /**
     * Type 7 is shared with jukeboxExitCmd.
     */
    public static final UiCommand msgExitCmd = new UiCommand("msg.cmd.exit", 7);

    static {
        new UiCommand("cmd.retry");
        new UiCommand("cmd.exit", 7);
    }

    public static final UiCommand okCmd = new UiCommand("cmd.ok", 4);
    public static final UiCommand jukeboxOptionsCmd = new UiCommand("jukebox.cmd.options");

    static {
        new UiCommand("jukebox.cmd.back");
        new UiCommand("jukebox.options.play");
    }

    public static final UiCommand sortTitleCmd = new UiCommand("jukebox.options.sort.title");
    public static final UiCommand sortArtistCmd = new UiCommand("jukebox.options.sort.artist");
    public static final UiCommand randomCmd = new UiCommand("jukebox.options.random");
    public static final UiCommand randomOnOptionCmd = new UiCommand("jukebox.options.random.on");
    public static final UiCommand randomOffOptionCmd = new UiCommand("jukebox.options.random.off");
    public static final UiCommand deleteCmd = new UiCommand("jukebox.options.delete");
    public static final UiCommand versionCmd = new UiCommand("jukebox.options.version");
    public static final UiCommand jukeboxExitCmd = new UiCommand("jukebox.options.exit", 7);
    public static final UiCommand shopOptionsCmd = new UiCommand("shop.cmd.options");
    public static final UiCommand shopBackCmd = new UiCommand("shop.cmd.back");
    public static final UiCommand shopPlayerCmd = new UiCommand("shop.options.player");
    public static final UiCommand optionsBackCmd = new UiCommand("options.cmd.back");
    public static final UiCommand optionsSelectCmd = new UiCommand("options.cmd.select", 4);
    /**
     * streamingCancelA and streamingCancelB are separate instances with the same key and type, so
     * an identity comparison can tell them apart.
     */
    public static final UiCommand streamingCancelA = new UiCommand("streaming.button.cancel", 3);
    public static final UiCommand streamingCancelB = new UiCommand("streaming.button.cancel", 3);
    public static final UiCommand versionOkCmd = new UiCommand("version.cmd.ok", 4);
    public static final UiCommand downloadDonePlayerCmd = new UiCommand("download.done.cmd.player");
    public static final UiCommand downloadDoneShopCmd = new UiCommand("download.done.cmd.shop");
    public static final UiCommand errorOkCmd = new UiCommand("errorDlg.cmd.ok", 4);
    public static final UiCommand shazamCmd = new UiCommand("cmd.shazam");
    /**
     * A second instance reusing the options.cmd.back key of optionsBackCmd.
     */
    public static final UiCommand optionsBackCmd2 = new UiCommand("options.cmd.back");

    static {
        new UiCommand("msg.cmd.ok", 4);
        new UiCommand("shazam.cmd.play");
    }

    public static final UiCommand debugLoggingCmd = new UiCommand("debug.logging");
    public static final UiCommand debugLoggingClearCmd = new UiCommand("debug.logging.clear");
    public static final UiCommand downloadTracksCmd = new UiCommand("cmd.downloadTracks");
    /**
     * This is the only public instance with type 5.
     */
    public static final UiCommand pageHelpCmd = new UiCommand("pageHelp.cmd", 5);
    /**
     * Translation key for the full label, translated on every getLabel call.
     */
    public String label = null;
    /**
     * Stays null unless the two-string constructor sets it.
     */
    public String shortLabel = null;
    /**
     * Defaults to 8; only the (String, int) constructor changes it.
     */
    public int type = 8;

    public UiCommand(String labelKey) {
        this.label = labelKey;
    }

    public UiCommand(String labelKey, int type) {
        this.label = labelKey;
        this.type = type;
    }

    public String getLabel() {
        return Application.translate(this.label);
    }

    public String getShortLabel() {
        // Uses the short key only when one is set and Application.hasTranslation confirms it;
        // otherwise it falls back to the full translated label.
        return this.shortLabel == null || !Application.hasTranslation(this.shortLabel) ? getLabel() : Application.translate(this.shortLabel);
    }

    /**
     * Keeps the default type 8.
     */
    public UiCommand(String mainLabelKey, String shortLabelKey) {
        this.label = mainLabelKey;
        this.shortLabel = shortLabelKey;
    }
}
