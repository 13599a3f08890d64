/*
 * Runs a full-screen music player canvas: load builds the background, title bar, track info and a
 * bottom bar of previous, play, pause and next sprites with a seek slider and time label, and
 * layoutControls places them. Key, pointer and soft-key input flows through handleKeyAction,
 * handleAction and accept, which either act here (seeking, toggling the artwork overlay, browsing
 * neighbouring playlist tracks) or forward the command to the callback listener given to load or
 * setTrack. startPrefetch hands this screen to a background EtClosure thread, and updateControls
 * refreshes button images, title text and progress from the MediaPlayback state. While playlist
 * browsing has set currentTrack, paint draws a separate playlist component set until
 * trackHoldUntil passes. A NowPlayingView or the PlatformBridge, when active, is updated alongside
 * the canvas widgets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

/**
 * Registers its own CommandDispatcher as command listener, so platform commands and soft-key bar
 * commands reach the same bound mode objects.
 */
public class PlayerScreen extends Canvas implements ResultHandler, Paintable {
    public ScrollingLabel titleBar;
    public TrackView trackInfo;
    /**
     * When true, paint draws the scaled track artwork between the title bar and the button bar in
     * place of the top components.
     */
    private boolean showSongList;
    /**
     * Cached scaled copy of the track artwork; it is recycled and nulled whenever it is dropped,
     * so the next paint rescales it to the current layout.
     */
    private Artwork overlay;
    private Image prevActiveIcon;
    private Image nextActiveIcon;
    /**
     * Options menu entries that turn the artwork overlay on or off; they are offered only when
     * artwork exists and scoCommandEnabled is set.
     */
    private static final Command2 scoOnCommand = new Command2("player.cmd.scoOn");
    private static final Command2 scoOffCommand = new Command2("player.cmd.scoOff");
    private ImageSprite previousButton;
    private ImageSprite nextButton;
    private ImageSprite playButton;
    private ImageSprite pauseButton;
    private ProgressBarItem seekSlider;
    public TextRowItem mediaTimeLabel;
    private ImageSprite2 buttonBackgroundBar;
    /**
     * Mode object bound to the single non-button command; setMode replaces this field and
     * currentCommand together.
     */
    private Object currentMode;
    private Command currentCommand;
    /**
     * Additional entries appended to the options menu; addExtraCommand keeps them free of
     * duplicates.
     */
    private final Vector extraCommands;
    public ImagePanel background;
    /**
     * Components painted above the background and hidden while the artwork overlay is shown.
     */
    private Vector topComponents;
    /**
     * Components painted right after the background on every normal paint; its ImageSprite entries
     * are the ones hit-tested by pointer and key handling.
     */
    private Vector bottomComponents;
    private ResultHandler callbackListener;
    private EtClosure prefetchTask;
    private ScrollingBanner prefetchAnimation;
    /**
     * Starts at 100 and becomes 250 once load runs; read from outside through getFastDelay.
     */
    private long fastDelay;
    /**
     * Deadline, not a timestamp: updateControls refreshes track info only after this time, then
     * moves it 500 ms ahead.
     */
    private long lastRefreshTime;
    /**
     * Deadline pushed repaintInterval (1000 ms) ahead after volume commands; read from outside
     * through getRepaintTime.
     */
    private long nextRepaintTime;
    private long repaintInterval;
    public TrackHeader pageContext;
    private CommandDispatcher commandHandler;
    /**
     * Priority handed to each non-button Command; incremented per command so each gets a distinct
     * priority.
     */
    private int nextCommandId;
    private Object extraOption;
    /**
     * Starts true; while set, accept and handleAction drop most commands and canPlay reports true.
     */
    private boolean prefetching;
    /**
     * Key code of the press in progress, cleared on release; the keyguard check compares against
     * this rather than the current event's code.
     */
    private int lastKeyCode;
    private long lastKeyTime;
    /**
     * Number of keyRepeated events since the last press; zero means a short tap.
     */
    private int repeatCount;
    /**
     * Sprite currently held down by a key; seekBy only seeks when this is the previous or next
     * button.
     */
    private ListItem activeControl;
    /**
     * Reference time for the next fast-seek step; set to the press time and moved to the time of
     * each seek.
     */
    private long seekStartTime;
    /**
     * Until this time updateControls leaves button images and title text alone, so a pressed look
     * survives 5000 ms after a key press or 500 ms after release.
     */
    private long seekEndTime;
    /**
     * Cleared once a held key has seeked, so releasing the key does not also run the button's
     * action.
     */
    private boolean playOnRelease;
    /**
     * Ensures the keyguard icon is applied only once per long press.
     */
    private boolean keyguardShown;
    private boolean playlistEnabled;
    /**
     * Set only on R2 firmware with a supported PlatformBridge; it also forces playlistEnabled off.
     */
    private boolean nativeMode;
    private NowPlayingView playlistView;
    private boolean usePlaylistSelect;
    /**
     * Playlist that browsing steps through; set by playNeighbor and required by updateStatus when
     * it formats the position text.
     */
    private Playlist playModeStore;
    /**
     * Track picked by playlist browsing; while non-null and trackHoldUntil has not passed, paint
     * shows the playlist view for it.
     */
    public Track currentTrack;
    /**
     * Time in milliseconds until which a browsed track stays shown; set 3000 ms ahead on each
     * browse step or press of the playlist play button.
     */
    private long trackHoldUntil;
    /**
     * Paint list for browse mode, built lazily by updateStatus and set to null on a size change so
     * it is rebuilt for the new layout.
     */
    private Vector playlistComponents;
    private ScrollingLabel playlistTitle;
    private TextLabel2 namePanel;
    private TrackView playlistInfo;
    private ImageSprite playlistPlayButton;
    private static final Command2 plNextCommand;
    private static final Command2 plPrevCommand;
    private static final Command2 plPlayCommand;
    private Image repeatIcon;
    private Image shuffleIcon;
    private Image playPauseIcon;
    /**
     * Playback flag maintained by resolveIcon and cleared by setTrack and hide.
     */
    public boolean playing;
    /**
     * Read once in the static initializer, so later config changes are not seen.
     */
    private static boolean centeredLayout;
    private boolean scoCommandEnabled;
    /**
     * When present, commands are drawn and hit-tested by this bar instead of the platform, and the
     * canvas runs in full-screen mode.
     */
    private SoftKeyBar softKeyMenu;

    public PlayerScreen(boolean playlistEnabled) {
        extraCommands = new Vector(0);
        topComponents = new Vector();
        bottomComponents = new Vector();
        fastDelay = 100;
        repaintInterval = 1000;
        nextCommandId = 1;
        prefetching = true;
        playOnRelease = true;
        trackHoldUntil = 0;
        scoCommandEnabled = true;
        this.playlistEnabled = playlistEnabled;
        // On R2 firmware with a supported bridge, the bridge takes over the now-playing display,
        // so the playlist view is disabled.
        if (PlatformFlags.isR2Firmware) {
            PlatformBridge bridge = PlatformBridge.getInstance();
            if (bridge != null && bridge.isSupported()) {
                this.playlistEnabled = false;
                nativeMode = true;
            }
        }
        commandHandler = new CommandDispatcher(this);
        setCommandListener(commandHandler);
        // With the centered layout on screens at least 240 pixels wide, the overlay toggle is
        // withheld from both the menu and the star key.
        if (centeredLayout && getWidth() >= 240) {
            scoCommandEnabled = false;
        }
    }

    /**
     * Builds a Command labelled from the mode's short label, binds it to the mode in the
     * dispatcher and shows it on the soft-key bar or the platform; returns null and adds nothing
     * without a dispatcher or a mode.
     */
    private Command createCommand(Object mode, final boolean isButton) {
        final Command command;
        if (commandHandler != null && mode != null) {
            String shortLabelOf = Command2.shortLabelOf(mode);
            // A leading "<B>" marker (three characters) is stripped from the label before display.
            if (shortLabelOf.startsWith("<B>")) {
                shortLabelOf = shortLabelOf.substring(3, shortLabelOf.length());
            }
            if (isButton) {
                // Type 2 is Command.BACK with priority 0, used for the single button command from
                // load.
                command = new Command(shortLabelOf, 2, 0);
            }
            else {
                // Type 8 is Command.ITEM; each gets the next priority number, e.g. the first menu
                // command gets 1 and the next 2.
                command = new Command(shortLabelOf, 8, this.nextCommandId++);
            }
            // Binding lets the dispatcher turn the Command back into the mode object when it
            // fires.
            commandHandler.bind(command, mode);
            if (softKeyMenu != null) {
                softKeyMenu.addCommand(command);
                repaint();
            }
            else {
                // Goes to super because this class's own addCommand does nothing.
                super.addCommand(command);
            }
            return command;
        }
        return null;
    }
    
    private void setMode(final Object mode) {
        // Compared by identity, so passing the current mode again leaves the command in place.
        if (currentMode == mode) {
            return;
        }
        if (softKeyMenu != null) {
            softKeyMenu.removeCommand(currentCommand);
            repaint();
        }
        else {
            super.removeCommand(currentCommand);
        }
        currentCommand = createCommand(mode, false);
        currentMode = mode;
    }

    // Commands are registered only through createCommand.
    public void addCommand(final Command command) {
    }
    
    public final void setExtraOption(final Object extraOption) {
        this.extraOption = extraOption;
    }
    
    public static ScrollingLabel createTitleBar(final TrackHeader trackHeader) {
        return new ScrollingLabel(trackHeader);
    }
    
    /**
     * Order matters: pageContext and background must exist before addComponent and the layout
     * calls, and every sprite, the slider, the label, titleBar and trackInfo must exist before
     * layoutControls.
     */
    public final void load(final Object o, final ResultHandler listener) {
        final PageFactory instance = PageFactory.getInstance();
        pageContext = (TrackHeader)instance.getItem("page.player");
        if (softKeyMenu == null) {
            softKeyMenu = UiManager.getInstance().createSoftKeyBar();
        }
        if (softKeyMenu != null) {
            // Full-screen mode hands the bottom area to the soft-key bar, which layoutControls
            // reserves by its font height.
            setFullScreenMode(true);
        }
        callbackListener = listener;
        // The object passed in becomes the BACK-type button command; its return value is not kept.
        createCommand(o, true);
        // Set directly rather than through setMode, so no previous command is removed on the first
        // load.
        currentMode = Command2.JUKEBOX_OPTIONS;
        currentCommand = createCommand(currentMode, false);
        fastDelay = 250;
        background = new ImagePanel(((ImageSpec)instance.getItem("player.image.background")).path, pageContext.format, this.getScreenSize());
        final PairHeaderReader lwe = (PairHeaderReader)instance.getItem("player.image.buttonBackground");
        buttonBackgroundBar = new ImageSprite2(ImageCache.getImage(lwe.labelA));
        // The button bar is added first so the sprites paint over it.
        addComponent(buttonBackgroundBar, false);
        previousButton = new ImageSprite(instance.getItem("player.image.previous"), Command2.PREVIOUS_SONG, 2);
        nextButton = new ImageSprite(instance.getItem("player.image.next"), Command2.NEXT_SONG, 5);
        playButton = new ImageSprite(instance.getItem("player.image.Play"), Command2.PLAY, 8);
        pauseButton = new ImageSprite(instance.getItem("player.image.Pause"), Command2.PAUSE, 8);
        seekSlider = new ProgressBarItem(instance.getItem("player.slider"));
        mediaTimeLabel = new TextRowItem(instance.getItem("player.mediaTime"), 2, true);
        // Pause and play share one position; only the active one matches key and pointer hits, and
        // updateControls swaps which is active.
        addComponent(pauseButton, false);
        addComponent(playButton, false);
        addComponent(previousButton, false);
        addComponent(nextButton, false);
        addComponent(seekSlider, true);
        addComponent(mediaTimeLabel, true);
        pauseButton.setActive(false);
        pauseButton.expandable = false;
        final DataRecord lvv = (DataRecord)instance.getItem("SDAtitle");
        titleBar = createTitleBar(pageContext);
        titleBar.setText(AppBase.getString("player.title.stopped"));
        titleBar.setIcons(ImageCache.getImage(lvv.key), ImageCache.getImage(lvv.hint), lvv.offset, lvv.length);
        final AlignedField lva = (AlignedField)instance.getItem("player.artist");
        final AlignedField lva2 = (AlignedField)instance.getItem("player.title");
        final AlignedField lva3 = (AlignedField)instance.getItem("player.album");
        final AlignedField lva4 = (AlignedField)instance.getItem("player.license");
        trackInfo = new TrackView(pageContext, lva, lva2, lva3, lva4, isTitleFirst());
        showSongList = false;
        clearOverlay();
        addComponent(trackInfo, true);
        prevActiveIcon = ImageCache.getImage("/player_prev_doing.png");
        nextActiveIcon = ImageCache.getImage("/player_next_doing.png");
        layoutControls();
        if (playlistEnabled) {
            if (playlistView == null) {
                playlistView = new NowPlayingView(isTitleFirst());
            }
        }
        else if (PlatformFlags.isR2Firmware && nativeMode) {
            PlatformBridge.getInstance().setFullScreenMode(isTitleFirst());
        }
        // Defaults to true, making up/down keys browse the playlist instead of changing volume.
        usePlaylistSelect = AppBase.getInstance().config.getBoolean("player.usePLSongSel", true);
        currentTrack = null;
        // Clears playlist-view lyrics, since currentTrack was just set to null.
        clearLyricsIfIdle();
    }
    
    /**
     * Recycles the cached overlay so paint rebuilds it at the current size.
     */
    private void clearOverlay() {
        if (overlay != null) {
            overlay.recycle();
            overlay = null;
        }
    }
    
    /**
     * force requests the text update; b selects the target: false renders into the canvas playlist
     * components (building them first), true into the NowPlayingView (initializing it first).
     * Either first-time build forces the update.
     */
    private void updateStatus(boolean force, final boolean b) {
        if (!b) {
            if (playlistComponents == null) {
                buildPlaylistComponents();
                force = true;
            }
        }
        else if (playlistEnabled && playlistView != null && playlistView.initIfNeeded()) {
            force = true;
        }
        if (force) {
            // Text comes only from ValueItem playlists; other playlists contribute an empty
            // string.
            final String text = (playModeStore instanceof ValueItem) ? ((ValueItem)playModeStore).getText() : "";
            final int index;
            String s;
            if ((index = playModeStore.indexOf(currentTrack)) != -1) {
                // Example: browsed track at index 2 of a 10-track playlist titled Mix gives "3/10
                // Mix"; a track not found gives just the title.
                s = (index + 1) + "/" + playModeStore.size2() + " " + text;
            }
            else {
                s = text;
            }
            if (!b) {
                updatePlaylistTitle(s);
            }
            else if (playlistEnabled && playlistView != null) {
                playlistView.updateSong(s, currentTrack, centeredLayout, this.getScreenSize());
            }
        }
    }
    
    /**
     * Builds the browse-mode paint list in paint order; needs background, buttonBackgroundBar and
     * playButton from load, and takes its layout items from PageFactory.
     */
    private void buildPlaylistComponents() {
        playlistComponents = new Vector();
        final PageFactory instance;
        final AlignedField namePos = (AlignedField)(instance = PageFactory.getInstance()).getItem("pl.player.namepos");
        namePanel = new TextLabel2(pageContext, namePos, "name");
        final AlignedField lva = (AlignedField)instance.getItem("pl.player.artist");
        final AlignedField lva2 = (AlignedField)instance.getItem("pl.player.title");
        final AlignedField lva3 = (AlignedField)instance.getItem("pl.player.album");
        playlistInfo = new TrackView(pageContext, lva, lva2, lva3, null, isTitleFirst());
        final DataRecord lvv = (DataRecord)instance.getItem("SDAtitle");
        // Negative image offsets are clamped to 0 so the title never starts left of the screen.
        final Point lf = background.getImageOffset();
        final int max = Math.max(0, lf.posX);
        // The playlist title is not in playlistComponents; paint draws it separately after them.
        playlistTitle = new ScrollingLabel(pageContext);
        playlistTitle.setText(AppBase.getString("player.title.playlist"));
        playlistTitle.setIcons(ImageCache.getImage(lvv.key), ImageCache.getImage(lvv.hint), lvv.offset, lvv.length);
        playlistTitle.setBounds(max, lf.posY, background.getPreferredSize().width);
        addPlaylistComponent(background);
        addPlaylistComponent(buttonBackgroundBar);
        playlistPlayButton = new ImageSprite(instance.getItem("player.image.Play"), plPlayCommand, 8);
        final Bounds bounds = playButton.bounds;
        // Placed exactly where the normal play button sits, so the same key and touch spot plays
        // the browsed track.
        playlistPlayButton.setPosition(bounds.x, bounds.y);
        addPlaylistComponent(playlistPlayButton);
        addPlaylistComponent(namePanel);
        addPlaylistComponent(playlistInfo);
    }
    
    /**
     * Sets the browse text and track details, then lays out the name panel and track info within
     * the background area minus pageContext margins and the soft-key height.
     */
    private void updatePlaylistTitle(final String text) {
        namePanel.setText(text);
        // Fresh empty Artwork so the previous track's image is not shown for the browsed track.
        playlistInfo.setImage(new Artwork());
        playlistInfo.setTrack(currentTrack, null, currentTrack.createTrack(), centeredLayout);
        final Size size = background.size;
        final Point imageOffset = background.getImageOffset();
        final Size preferredSize = background.getPreferredSize();
        final int n = (softKeyMenu != null) ? softKeyMenu.getFontHeight() : 0;
        final int n2 = imageOffset.posX + pageContext.offsetBase;
        final int n3 = imageOffset.posY + pageContext.chunkCount;
        final int n4 = preferredSize.width - (pageContext.offsetBase + pageContext.offsetLimit);
        // Height excludes the top margin plus 2 pixels and the soft-key bar's font height.
        final int n5 = preferredSize.height - (pageContext.chunkCount + 2) - n;
        final ScrollState lal = new ScrollState(n2, n3, n4, n5, background.getPreferredSize(), imageOffset, size, n);
        final int max;
        playlistTitle.setBounds(max = Math.max(0, imageOffset.posX), 0, background.getPreferredSize().width);
        namePanel.handleEvent(lal);
        // scrollY is read after the name panel has handled the scroll state, so the info view
        // fills what remains down to the time label.
        final int n6 = mediaTimeLabel.bounds.y - lal.scrollY;
        playlistInfo.layoutWithHeight(lal, n6, true);
    }
    
    /**
     * Stacks the bottom area upward: soft-key bar at the bottom, button bar above it, slider 4
     * pixels above the bar, time label 2 pixels above the slider; then lays out the info area.
     */
    public final void layoutControls() {
        final Size size = background.size;
        final Point imageOffset = background.getImageOffset();
        final int max = Math.max(0, imageOffset.posX);
        final int max2 = 0;
        titleBar.setBounds(max, max2, background.getPreferredSize().width);
        final int n = (softKeyMenu != null) ? softKeyMenu.getFontHeight() : 0;
        // Button bar sits directly above the soft-key bar, or at the very bottom without one.
        final int n2 = size.height - buttonBackgroundBar.getHeight() - n;
        buttonBackgroundBar.setPosition(max, n2);
        final int n3 = n2;
        // Centers buttons vertically in the bar, e.g. a 50-pixel bar and a 40-pixel button give an
        // offset of 5.
        final int n4 = n2 + (buttonBackgroundBar.getHeight() - playButton.bounds.height) / 2;
        final int n5 = size.width - playButton.bounds.width;
        // Example: width 240 with a 40-pixel play button centers it at x 100; next then goes to
        // 100 + 40 + 10 = 150 and previous to 100 - its width - 10.
        final int n6 = n5 / 2;
        playButton.setPosition(n6, n4);
        pauseButton.setPosition(n6, n4);
        final int n7 = n6 - previousButton.bounds.width - 10;
        previousButton.setPosition(n7, n4);
        final int n8 = n6 + playButton.bounds.width + 10;
        nextButton.setPosition(n8, n4);
        final PageFactory instance;
        final CachedMetadata lmx = (CachedMetadata)(instance = PageFactory.getInstance()).getItem("player.slider");
        final Bounds bounds = seekSlider.bounds;
        bounds.x = max + lmx.width;
        bounds.y = n3 - 4 - bounds.height;
        // Slider width is the screen minus the image offset and the configured inset on both
        // sides.
        bounds.width = size.width - 2 * max - 2 * lmx.width;
        seekSlider.bounds = bounds;
        final StreamRecord lrd = (StreamRecord)instance.getItem("player.mediaTime");
        final Bounds bounds2 = mediaTimeLabel.bounds;
        bounds2.x = max + lrd.major;
        bounds2.y = bounds.y - 2 - mediaTimeLabel.getPreferredHeight();
        bounds2.width = size.width - 2 * max - 2 * lrd.major;
        mediaTimeLabel.bounds = bounds2;
        if (softKeyMenu != null) {
            softKeyMenu.setBounds(max, size.height - n, size.width - 2 * max, n);
        }
        layoutInfo();
    }
    
    /**
     * Fits trackInfo between 2 pixels below the title bar and the top of the time label, inside
     * the horizontal pageContext margins.
     */
    public void layoutInfo() {
        final Size size = background.size;
        final Point imageOffset = background.getImageOffset();
        final Size preferredSize = background.getPreferredSize();
        final Bounds bounds = titleBar.bounds;
        final int n = (softKeyMenu != null) ? softKeyMenu.getFontHeight() : 0;
        final int n2 = bounds.y + bounds.height + 2;
        final int n3 = imageOffset.posX + pageContext.offsetBase;
        final int n4 = imageOffset.posY + n2;
        final int n5 = preferredSize.width - (pageContext.offsetBase + pageContext.offsetLimit);
        final int n6 = preferredSize.height - (n2 + 2) - n;
        final int n7 = mediaTimeLabel.bounds.y - n4;
        final ScrollState lal = new ScrollState(n3, n4, n5, n6, background.getPreferredSize(), imageOffset, size, n);
        trackInfo.layoutWithHeight(lal, n7, true);
    }
    
    /**
     * true puts the item in topComponents (hidden under the overlay), false in bottomComponents
     * (always painted and hit-tested).
     */
    private void addComponent(final ListItem listItem, final boolean b) {
        background.getImageOffset();
        if (b) {
            topComponents.addElement(listItem);
        }
        else {
            bottomComponents.addElement(listItem);
        }
    }
    
    private void addPlaylistComponent(final ListItem listItem) {
        background.getImageOffset();
        playlistComponents.addElement(listItem);
    }
    
    private static boolean isTitleFirst() {
        return AppBase.getInstance().config.getBoolean("showTitleFirst", false);
    }
    
    public final Size getScreenSize() {
        return new Size(this.getWidth(), this.getHeight());
    }
    
    public final boolean canPlay() {
        // Reports true while prefetching even if the player is not in state 2, so play/pause shows
        // the pause button during buffering.
        return MediaPlayback.getInstance().getState() == 2 || prefetching;
    }
    
    public final void paintBackground(final Graphics graphics) {
        background.paint(graphics);
    }
    
    /**
     * Paint order on the normal screen: background, bottom components, overlay or top components,
     * prefetch banner, title bar, soft keys.
     */
    public void paint(final Graphics graphics) {
        // A running screen transition does the painting for this frame instead.
        if (UiManager.getInstance().paintTransition(this, graphics)) {
            return;
        }
        if (playlistView != null) {
            playlistView.resetPainted();
        }
        if (graphics == null || background == null) {
            return;
        }
        if (currentTrack != null) {
            // The browse hold expires here, returning the screen to the normal player.
            if (System.currentTimeMillis() > trackHoldUntil) {
                currentTrack = null;
                clearLyricsIfIdle();
            }
            if (currentTrack != null) {
                // Builds the playlist components if a size change dropped them, before they are
                // drawn.
                updateStatus(false, false);
                for (int i = 0; i < playlistComponents.size(); ++i) {
                    ((ListItem)playlistComponents.elementAt(i)).paint(graphics);
                }
                playlistTitle.paint(graphics);
                if (softKeyMenu != null) {
                    softKeyMenu.paint(graphics);
                }
                return;
            }
        }
        paintBackground(graphics);
        final Point imageOffset = background.getImageOffset();
        for (int i = 0; i < bottomComponents.size(); ++i) {
            ((ListItem)bottomComponents.elementAt(i)).paint(graphics);
        }
        // Overlay area spans from the title bar's bottom to the button bar's top, inside the
        // pageContext margins.
        if (showSongList) {
            final Point imageOffset2 = background.getImageOffset();
            final Size preferredSize = background.getPreferredSize();
            final Bounds bounds = titleBar.bounds;
            final Bounds bounds2 = buttonBackgroundBar.bounds;
            final int n = bounds.y + bounds.height;
            final int n2 = imageOffset2.posX + pageContext.offsetBase;
            final int n3 = imageOffset2.posY + n;
            final int n4 = preferredSize.width - (pageContext.offsetBase + pageContext.offsetLimit);
            final int n5 = bounds2.y - n3;
            if (overlay == null) {
                // Scaled once and cached; clearOverlay forces a rescale.
                overlay = trackInfo.image.scale(n4, n5);
            }
            if (overlay != null) {
                // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, centering the image in the
                // overlay area.
                graphics.drawImage(overlay.getImage(), n2 + n4 / 2, n3 + n5 / 2, 3);
            }
            else {
                // If scaling gave no image, the overlay switches off so the top components paint
                // instead.
                showSongList = false;
            }
        }
        if (!showSongList) {
            for (int i = 0; i < topComponents.size(); ++i) {
                ((ListItem)topComponents.elementAt(i)).paint(graphics);
            }
        }
        if (prefetchAnimation != null) {
            paintPrefetch(graphics, imageOffset);
        }
        titleBar.paint(graphics);
        if (softKeyMenu != null) {
            softKeyMenu.paint(graphics);
        }
    }
    
    private void paintPrefetch(final Graphics graphics, final Point point) {
        final int n = (softKeyMenu != null) ? softKeyMenu.getFontHeight() : 0;
        // Pins the banner to the left edge just above the soft-key bar.
        prefetchAnimation.setPosition(Math.max(0, background.getImageOffset().posX), this.getScreenSize().height - n);
        prefetchAnimation.paint(graphics);
    }
    
    /**
     * Paints the NowPlayingView at screen size, showing the browsed track while its hold lasts;
     * does nothing without a view.
     */
    public final void paintNowPlaying(final Graphics graphics) {
        if (playlistView == null) {
            return;
        }
        final Size screenSize = this.getScreenSize();
        playlistView.layoutPanels(trackInfo, screenSize);
        if (currentTrack != null) {
            if (System.currentTimeMillis() > trackHoldUntil) {
                currentTrack = null;
            }
            if (currentTrack != null) {
                updateStatus(false, true);
            }
        }
        playlistView.paint(graphics, screenSize, currentTrack);
    }
    
    /**
     * Shows a new track: picks the menu mode, resets overlay and progress, pushes the track to the
     * playlist view or bridge, repaints and makes sure the prefetch thread runs.
     */
    public void setTrack(final Track track, final String s, final Artwork artwork, final ResultHandler callbackListener, final boolean b) {
        this.callbackListener = callbackListener;
        // b selects the extra option as the menu command when one is set; otherwise the standard
        // options mode is used.
        if (b && extraOption != null) {
            setMode(extraOption);
        }
        else {
            setMode(Command2.JUKEBOX_OPTIONS);
        }
        trackInfo.setTrack(track, s, artwork, centeredLayout);
        showSongList = false;
        clearOverlay();
        layoutInfo();
        seekSlider.bufferProgress = 0;
        // Slot 1 of the time label shows the repeat or shuffle icon for the current playlist mode.
        mediaTimeLabel.setIcon(resolveIcon(0, false, false), 1);
        if (playlistView != null) {
            playing = false;
            playlistView.setSong(track, centeredLayout, resolveIcon(0, false, true));
        }
        else if (PlatformFlags.isR2Firmware && nativeMode) {
            PlatformBridge.getInstance().drawItem(track, artwork, centeredLayout, resolveIcon(0, false, true));
        }
        this.updateProgress();
        refresh(true);
        // the refresh thread moves the time and shows the volume until hide()
        startPrefetch();
    }

    /**
     * The flag is ignored; each call requests a full repaint.
     */
    public void refresh(final boolean b) {
        repaint();
    }
    
    /**
     * Central command handler: builds the options menu, toggles the overlay, or forwards
     * everything else to the callback listener.
     */
    public void accept(final Object o) {
        if (o == Command2.BACK) {
            return;
        }
        // While prefetching, every command including the options menu is dropped.
        if (prefetching) {
            return;
        }
        // Choosing a TitledOption stops playback first when playback is running or prefetching.
        if (this.canPlay() && o instanceof TitledOption) {
            MediaPlayback.getInstance().stop();
        }
        if (o == Command2.JUKEBOX_OPTIONS) {
            final boolean repeat = Playlist.isRepeat();
            final boolean random = Playlist.isRandom();
            final Vector<Object> vector = new Vector<Object>();
            addCommands(vector);
            // Repeat and random are offered as toggles; with repeat on, the random toggle is left
            // out. Example: repeat off, random on gives REPEAT_ON then RANDOM_OFF.
            vector.addElement(repeat ? Command2.REPEAT_OFF : Command2.REPEAT_ON);
            if (!repeat) {
                vector.addElement(random ? Command2.RANDOM_OFF : Command2.RANDOM_ON);
            }
            if (trackInfo.image != null && scoCommandEnabled) {
                vector.addElement(showSongList ? scoOffCommand : scoOnCommand);
            }
            vector.addElement(PlaylistController.trackInfoCmd);
            if (extraOption != null) {
                vector.addElement(extraOption);
            }
            for (int i = 0; i < extraCommands.size(); ++i) {
                vector.addElement(extraCommands.elementAt(i));
            }
            vector.addElement(Command2.MY_TRACKS);
            vector.addElement(PlaylistController.homeCmd);
            vector.addElement(PlaylistController.shopCmd);
            vector.addElement(Command2.EXIT);
            final Object[] array = new Object[vector.size()];
            vector.copyInto(array);
            UiManager.getInstance().showMenu(AppBase.getString("jukebox.options.title"), array, this);
        }
        else if (o == scoOffCommand || o == scoOnCommand) {
            // Returns the display to this screen after the menu before changing the overlay.
            UiManager.getInstance().setCurrent2(this);
            if (o == scoOffCommand) {
                showSongList = false;
                clearOverlay();
            }
            else {
                showSongList = true;
            }
            refresh(true);
        }
        else if (callbackListener != null) {
            callbackListener.accept(o);
        }
        else {
            AppBase.logError(848);
        }
        // Runs after forwarding too, pushing the repaint deadline ahead for volume commands.
        if (o == Command2.VOLUME_UP || o == Command2.VOLUME_DOWN) {
            nextRepaintTime = System.currentTimeMillis() + repaintInterval;
        }
    }

    // Hook for subclasses to add entries to the options menu.
    public void addCommands(final Vector vector) {
    }
    
    /**
     * Translates button and playlist commands: previous and next light their buttons then pass to
     * accept, while the three playlist commands act here without the prefetching check.
     */
    private void handleAction(final Object o) {
        Object command = o;
        if (o == Command2.PREVIOUS_SONG) {
            // The active icon stays until updateControls sees state 2 and clears overrideImage.
            previousButton.overrideImage = prevActiveIcon;
            // When getPosition reports more than 2, BLANK is sent in place of PREVIOUS_SONG.
            if (MediaPlayback.getInstance().getPosition() > 2) {
                command = Command2.BLANK;
            }
            refresh(false);
        }
        else if (o == Command2.NEXT_SONG) {
            nextButton.overrideImage = nextActiveIcon;
            refresh(false);
        }
        else if (o == plNextCommand) {
            playNeighbor(true);
            return;
        }
        else if (o == plPrevCommand) {
            playNeighbor(false);
            return;
        }
        else if (o == plPlayCommand) {
            if (currentTrack != null) {
                // Releases the current player before asking the navigator's current screen, which
                // must be a PlaylistController, to play the browsed track.
                MediaPlayback.getInstance().release();
                ((PlaylistController)Navigator.getInstance().current).play(currentTrack);
                currentTrack = null;
                trackHoldUntil = 0;
                clearLyricsIfIdle();
                refresh(true);
            }
            return;
        }
        if (prefetching) {
            return;
        }
        accept(command);
    }
    
    /**
     * Steps the browse cursor to the next (b true) or previous track, starting from the playing
     * track when not browsing yet.
     */
    private void playNeighbor(final boolean b) {
        final Track currentTrack = PlaylistController.getCurrentTrack();
        playModeStore = PlaylistController.getCurrentList();
        if (this.currentTrack == null) {
            this.currentTrack = currentTrack;
        }
        this.currentTrack = (b ? playModeStore.next(this.currentTrack) : playModeStore.previous(this.currentTrack));
        // Arriving back at the playing track ends browse mode instead of showing it.
        if (this.currentTrack == currentTrack) {
            this.currentTrack = null;
            clearLyricsIfIdle();
            refresh(true);
            return;
        }
        trackHoldUntil = System.currentTimeMillis() + 3000L;
        // Redraws into the NowPlayingView while the UI is animating, otherwise into the canvas
        // playlist components.
        updateStatus(true, UiManager.getInstance().isAnimating());
        clearLyricsIfIdle();
        refresh(true);
    }
    
    public final void startPrefetch() {
        // One thread per task; hide and resetViews clear the task so a later call starts a new
        // thread.
        if (prefetchTask == null) {
            prefetchTask = new EtClosure(this);
            new Thread(prefetchTask).start();
        }
    }
    
    public final void setStatusText(final String suffix) {
        mediaTimeLabel.setSuffix(suffix, false);
        if (playlistView != null) {
            playlistView.setTitle(suffix);
        }
        else if (PlatformFlags.isR2Firmware && nativeMode) {
            PlatformBridge.getInstance().showMessage(suffix);
        }
    }
    
    /**
     * Soft keys take the press first; after that a press either arms the playlist play button in
     * browse mode or shows the pressed image of an active bottom sprite under the pointer.
     */
    public void pointerPressed(final int index, final int n) {
        if (!PlatformFlags.isAlwaysTrue) {
            return;
        }
        if (softKeyMenu != null && handleSoftKeyPointer(index, n, true)) {
            return;
        }
        playOnRelease = true;
        if (ProgressBarItem.isFocusable()) {
            return;
        }
        // Sprites are laid out in background coordinates, so y is shifted by the image offset.
        final int n2 = n - background.getImageOffset().posY;
        if (this.currentTrack != null) {
            if (playlistPlayButton.contains(index, n2)) {
                playlistPlayButton.useAltImage = true;
                // Touching the playlist play button also extends the browse hold by 3000 ms.
                trackHoldUntil = System.currentTimeMillis() + 3000L;
                refresh(false);
            }
            return;
        }
        for (int i = 0; i < bottomComponents.size(); ++i) {
            final Object elementAt;
            if (!((elementAt = bottomComponents.elementAt(i)) instanceof ImageSprite)) {
                continue;
            }
            final ImageSprite les;
            if ((les = (ImageSprite)elementAt).active && les.contains(index, n2)) {
                pressSprite(les);
            }
        }
    }
    
    private void pressSprite(final ImageSprite imageSprite) {
        // Clears other pressed images first so at most one sprite looks pressed.
        if (imageSprite.active) {
            clearSpritePressed();
            imageSprite.useAltImage = true;
            refresh(false);
        }
    }
    
    /**
     * Mirrors pointerPressed; the action fires on release over the sprite unless a seek cleared
     * playOnRelease.
     */
    public void pointerReleased(final int index, final int n) {
        if (!PlatformFlags.isAlwaysTrue) {
            return;
        }
        if (softKeyMenu != null && handleSoftKeyPointer(index, n, false)) {
            return;
        }
        final int n2 = n - background.getImageOffset().posY;
        if (this.currentTrack != null) {
            if (playlistPlayButton.contains(index, n2)) {
                playlistPlayButton.useAltImage = false;
                refresh(false);
                if (playOnRelease) {
                    handleAction(playlistPlayButton.tag);
                }
            }
            return;
        }
        for (int i = 0; i < bottomComponents.size(); ++i) {
            final Object elementAt;
            if (!((elementAt = bottomComponents.elementAt(i)) instanceof ImageSprite)) {
                continue;
            }
            final ImageSprite les;
            if ((les = (ImageSprite)elementAt).active && les.contains(index, n2)) {
                releaseSprite(les);
            }
        }
    }
    
    private void releaseSprite(final ImageSprite imageSprite) {
        if (imageSprite.active) {
            clearSpritePressed();
            refresh(false);
            if (playOnRelease) {
                handleAction(imageSprite.tag);
            }
        }
    }
    
    private void clearSpritePressed() {
        for (int n = 0; n < bottomComponents.size(); ++n) {
            if (bottomComponents.elementAt(n) instanceof ImageSprite) {
                ((ImageSprite)bottomComponents.elementAt(n)).useAltImage = false;
            }
        }
    }
    
    /**
     * Looks up the soft-key command for a key code; b true means press, false release.
     */
    private boolean handleSoftKeyPress(final int n, final boolean b) {
        return this.dispatchSoftKey(softKeyMenu.commandForKey(n, b), b);
    }
    
    private boolean handleSoftKeyPointer(final int n, final int n2, final boolean b) {
        return this.dispatchSoftKey(softKeyMenu.commandAtPoint(n, n2, b), b);
    }
    
    /**
     * A press only repaints the highlight; the command runs through the dispatcher on release.
     * Returns true when a soft key consumed the event so callers stop there.
     */
    private boolean dispatchSoftKey(final Command command, final boolean b) {
        if (command != null) {
            if (!b) {
                commandHandler.commandAction(command, this);
            }
            this.repaint();
            return true;
        }
        if (!b) {
            // Release outside any soft key clears a press highlight left from the press.
            softKeyMenu.clearPressed();
            this.repaint();
        }
        return false;
    }
    
    /**
     * Records the key and press time used by the keyguard check and fast seeking, and resets the
     * repeat count.
     */
    public void keyPressed(final int lastKeyCode) {
        if (softKeyMenu != null && this.handleSoftKeyPress(lastKeyCode, true)) {
            return;
        }
        UiManager.getInstance().resetIdleTimer();
        this.lastKeyCode = lastKeyCode;
        lastKeyTime = System.currentTimeMillis();
        repeatCount = 0;
        keyguardShown = false;
        this.handleKeyAction(lastKeyCode, true);
    }
    
    /**
     * Soft keys are not checked here; repeats go straight to the key handler with b true.
     */
    public void keyRepeated(final int n) {
        ++repeatCount;
        this.handleKeyAction(n, true);
    }
    
    public void keyReleased(final int n) {
        if (softKeyMenu != null && this.handleSoftKeyPress(n, false)) {
            return;
        }
        // Fields are cleared only after handling, so the release still sees the press time and
        // repeat count.
        this.handleKeyAction(n, false);
        lastKeyCode = 0;
        lastKeyTime = 0;
        repeatCount = 0;
    }
    
    private static boolean isFastForwardEnabled() {
        return AppBase.getInstance().config.getBoolean("useFastFwd", false);
    }
    
    private static boolean isFastRewindEnabled() {
        return AppBase.getInstance().config.getBoolean("useFastRwd", false);
    }
    
    /**
     * Makes the sprite the active control and shows it pressed on key down (b true), or clears it
     * and runs its action on key up.
     */
    private void setSeekControl(final ImageSprite imageSprite, final boolean b) {
        ImageSprite activeControl = imageSprite;
        if (b) {
            // While repeats come in on a fast-seek-enabled button, the press is not re-applied,
            // leaving seekBy to move through the track.
            if (repeatCount > 0 && ((isFastRewindEnabled() && activeControl == previousButton) || (isFastForwardEnabled() && activeControl == nextButton))) {
                return;
            }
            this.activeControl = activeControl;
            seekStartTime = lastKeyTime;
            playOnRelease = true;
            // Keeps the pressed look for 5000 ms after the press unless a release shortens it to
            // 500 ms.
            seekEndTime = lastKeyTime + 5000;
        }
        else {
            this.activeControl = null;
            seekEndTime = System.currentTimeMillis() + 500;
        }
        // Play and pause share one key; the visible one is chosen from canPlay, e.g. pause when
        // playing or prefetching.
        if (activeControl == playButton || activeControl == pauseButton) {
            if (this.canPlay()) {
                activeControl = pauseButton;
            }
            else {
                activeControl = playButton;
            }
        }
        if (b) {
            pressSprite(activeControl);
        }
        else {
            releaseSprite(activeControl);
        }
        if (activeControl == playButton || activeControl == pauseButton || (playlistPlayButton != null && activeControl == playlistPlayButton)) {
            activeControl.setHighlighted(true);
        }
    }
    
    /**
     * Routes a key event (b true on press and repeat, false on release) to keyguard display,
     * playlist browsing, volume, overlay toggle or bottom-bar sprites.
     */
    private void handleKeyAction(final int lastKeyCode, final boolean b) {
        final AppConfig config;
        final int guardKey;
        // Keyguard: with keyguard.key set, holding key code 35 (Canvas.KEY_POUND) or the
        // configured key for keyguard.time ms (default 3000) shows the keyguard state once; e.g.
        // pressed at 10000 ms, a repeat at 13000 ms qualifies.
        if ((guardKey = (config = AppBase.getInstance().config).getInt("keyguard.key", 0)) != 0 && (this.lastKeyCode == 35 || this.lastKeyCode == guardKey) && System.currentTimeMillis() >= this.lastKeyTime + config.getInt("keyguard.time", 3000)) {
            if (keyguardShown) {
                return;
            }
            keyguardShown = true;
            // The keyguard icon is set while the display is off and cleared (null) while it is on.
            final boolean b2 = !UiManager.isDisplayOn();
            Image image = null;
            if (b2) {
                image = ImageCache.getImage("/play_keyguard.png");
            }
            mediaTimeLabel.setIcon(image, 0);
            if (playlistView != null) {
                playlistView.setImage(image, 0);
            }
            else if (PlatformFlags.isR2Firmware && nativeMode) {
                PlatformBridge.getInstance().drawImage(image, 0);
            }
            refresh(false);
            return;
        }
        // Keys are ignored during an animation while the display is on.
        if (UiManager.getInstance().isAnimating() && UiManager.isDisplayOn()) {
            return;
        }
        final boolean repeating = repeatCount > 0;
        ImageSprite les = null;
        final Object mapKey;
        if ((mapKey = UiManager.getKeyCommand(lastKeyCode)) == null) {
            if (usePlaylistSelect) {
                if (lastKeyCode == config.getInt("hardkey.plNext", 0)) {
                    // Fires on the release of a short tap and on every repeat plus the final
                    // release of a held key, never on the first press.
                    if ((!b && repeatCount == 0) || repeatCount > 0) {
                        handleAction(PlayerScreen.plNextCommand);
                    }
                    return;
                }
                if (lastKeyCode == config.getInt("hardkey.plPrev", 0)) {
                    if ((!b && repeatCount == 0) || repeatCount > 0) {
                        handleAction(PlayerScreen.plPrevCommand);
                    }
                    return;
                }
            }
            // Game action codes: 1 is Canvas.UP, 6 is Canvas.DOWN and 8 is Canvas.FIRE.
            final int safeGameAction = ItemScreen.safeGameAction(this, lastKeyCode);
            if (usePlaylistSelect) {
                if (safeGameAction == 1) {
                    if ((!b && repeatCount == 0) || repeatCount > 0) {
                        handleAction(PlayerScreen.plNextCommand);
                    }
                    return;
                }
                if (safeGameAction == 6) {
                    if ((!b && repeatCount == 0) || repeatCount > 0) {
                        handleAction(PlayerScreen.plPrevCommand);
                    }
                    return;
                }
                // Fire plays the browsed track on release, only while a track is being browsed.
                if (safeGameAction == 8 && currentTrack != null) {
                    if (!b) {
                        handleAction(PlayerScreen.plPlayCommand);
                    }
                    return;
                }
            }
            else {
                if (safeGameAction == 1) {
                    if ((!b && repeatCount == 0) || repeatCount > 0) {
                        handleAction(Command2.VOLUME_UP);
                    }
                    return;
                }
                if (safeGameAction == 6) {
                    if ((!b && repeatCount == 0) || repeatCount > 0) {
                        handleAction(Command2.VOLUME_DOWN);
                    }
                    return;
                }
            }
            // Key code 42 is Canvas.KEY_STAR; it toggles the overlay on the first press only,
            // unless isHandled claims it.
            if (safeGameAction == 42 || lastKeyCode == 42) {
                if (b && repeatCount == 0 && scoCommandEnabled) {
                    if (this.isHandled()) {
                        return;
                    }
                    if (showSongList) {
                        showSongList = false;
                        clearOverlay();
                        refresh(true);
                        return;
                    }
                    if (trackInfo.image != null) {
                        showSongList = true;
                        refresh(true);
                    }
                }
                return;
            }
            for (int i = 0; i < bottomComponents.size(); ++i) {
                final ImageSprite sprite;
                // Matches the sprite whose index equals the game action; load gives previous 2,
                // next 5 and play and pause 8, and only the active one of play and pause can
                // match.
                if (bottomComponents.elementAt(i) instanceof ImageSprite && (sprite = (ImageSprite)bottomComponents.elementAt(i)).index == safeGameAction && sprite.active) {
                    les = sprite;
                    break;
                }
            }
        }
        else if (mapKey == Command2.PREVIOUS_SONG) {
            les = previousButton;
        }
        else if (mapKey == Command2.NEXT_SONG) {
            les = nextButton;
        }
        else if (mapKey == Command2.PLAY) {
            // PLAY on release while browsing plays the browsed track instead of the player's
            // current one.
            if (!b && mapKey == Command2.PLAY && currentTrack != null) {
                handleAction(PlayerScreen.plPlayCommand);
                return;
            }
            les = playButton;
        }
        else if (mapKey == Command2.STOP) {
            if (!b) {
                handleAction(mapKey);
            }
            return;
        }
        else if (mapKey == Command2.VOLUME_UP || mapKey == Command2.VOLUME_DOWN) {
            // Like the arrows above: skips only the first press and fires on repeats and release.
            if ((!b && !repeating) || repeating) {
                handleAction(mapKey);
            }
            return;
        }
        if (les != null) {
            setSeekControl(les, b);
            final boolean fastForwardEnabled = isFastForwardEnabled();
            final boolean fastRewindEnabled = isFastRewindEnabled();
            // Fast seeking runs on every handled event, including release, where activeControl is
            // already null and seekBy returns at once.
            if (fastForwardEnabled || fastRewindEnabled) {
                seekBy(fastForwardEnabled, fastRewindEnabled);
            }
        }
    }
    
    /**
     * Hook for subclasses to take over the star key; returning true stops the overlay toggle.
     */
    public boolean isHandled() {
        return false;
    }
    
    /**
     * Moves playback while previous (b2, rewind enabled) or next (b, forward enabled) is held,
     * only in states 2 and 3 and when media time is known.
     */
    private void seekBy(final boolean b, final boolean b2) {
        int n;
        if (activeControl == previousButton) {
            if (!b2) {
                return;
            }
            n = -1;
        }
        else {
            if (activeControl != nextButton) {
                return;
            }
            if (!b) {
                return;
            }
            n = 1;
        }
        final MediaPlayback lls;
        if ((lls = MediaPlayback.getInstance()) == null) {
            return;
        }
        final int state;
        if ((state = lls.getState()) != 2 && state != 3) {
            return;
        }
        final long mediaTimeMicros;
        if ((mediaTimeMicros = lls.getMediaTimeMicros()) == -1L) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        final long elapsed = currentTimeMillis - (seekStartTime != 0L ? seekStartTime : lastKeyTime);
        // Needs at least 500 ms since the last step; e.g. 400 ms elapsed seeks nothing.
        if ((int)elapsed / 500 <= 0) {
            return;
        }
        // Seek at ten times playback speed, in microseconds.
        long n4;
        // Example: 30,000,000 µs with 600 ms forward gives 30,000,000 + 6,000,000, i.e. 36 s;
        // negative targets clamp to 0.
        if ((n4 = mediaTimeMicros + n * elapsed * 10L * 1000L) < 0L) {
            n4 = 0L;
        }
        this.seekTo(n4);
        // Next step measures elapsed time from this seek.
        seekStartTime = currentTimeMillis;
        playOnRelease = false;
        // In state 3 progress is redrawn here, since updateControls updates progress only in state
        // 2.
        if (state == 3) {
            this.updateProgress();
        }
    }
    
    /**
     * MediaException from the player is logged, not rethrown.
     */
    public void seekTo(final long mediaTime) {
        try {
            final MediaPlayback lls;
            if ((lls = MediaPlayback.getInstance()) != null) {
                lls.setMediaTime(mediaTime);
            }
        }
        catch (MediaException ex) {
            AppBase.logError(849, ex);
        }
    }
    
    /**
     * Drops the layout and background, so paint and sizeChanged do nothing until load runs again.
     */
    public void resetViews() {
        bottomComponents = new Vector();
        topComponents = new Vector();
        background = null;
        callbackListener = null;
        prefetchTask = null;
        if (playlistView != null) {
            playlistView.clear();
            playlistView = null;
        }
        else if (PlatformFlags.isR2Firmware && nativeMode) {
            PlatformBridge.getInstance().refresh();
        }
    }
    
    /**
     * Cancels the prefetch task, frees the overlay and track artwork and zeroes progress; with the
     * listener gone, later forwarded commands only log an error.
     */
    public final void hide() {
        playing = false;
        callbackListener = null;
        if (prefetchTask != null) {
            prefetchTask.cancel();
            prefetchTask = null;
        }
        showSongList = false;
        if (overlay != null) {
            overlay.recycle();
            overlay = null;
        }
        if (trackInfo != null && trackInfo.image != null) {
            trackInfo.image.recycle();
            trackInfo.setImage((Artwork)null);
        }
        resetProgressViews();
    }
    
    private void resetProgressViews() {
        mediaTimeLabel.setCountText(0, 0);
        mediaTimeLabel.setIcon(null, 1);
        seekSlider.setProgress(0, 1);
        if (playlistView != null) {
            playlistView.resetProgress();
        }
        else if (PlatformFlags.isR2Firmware && nativeMode) {
            PlatformBridge.getInstance().flush();
        }
    }
    
    /**
     * The flag is always stored; the label text and GPRS banner show only when showPrefetchMsg is
     * enabled.
     */
    public final void setPrefetching(final boolean prefetching) {
        this.prefetching = prefetching;
        if (AppBase.getInstance().config.getBoolean("showPrefetchMsg", false) && mediaTimeLabel != null) {
            if (this.prefetching) {
                mediaTimeLabel.overrideText = AppBase.getString("player.prefetching");
                (prefetchAnimation = ScrollingBanner.create((AnimationSpec)PageFactory.getInstance().getItem("animation.gprs"), Math.max(0, background.getImageOffset().posX), this.getScreenSize().height)).setActive(true);
                // No new thread starts if a prefetch task already exists.
                this.startPrefetch();
            }
            else {
                mediaTimeLabel.overrideText = null;
                prefetchAnimation = null;
            }
            refresh(true);
        }
    }
    
    /**
     * Stores buffer progress on the slider and mirrors it to the playlist view or bridge.
     */
    public final void setProgress(final int bufferProgress) {
        seekSlider.bufferProgress = bufferProgress;
        if (playlistView != null) {
            playlistView.setPosition(bufferProgress);
            return;
        }
        if (PlatformFlags.isR2Firmware && nativeMode) {
            PlatformBridge.getInstance().setColor(bufferProgress);
        }
    }
    
    /**
     * Same size only reflows the info area; a new size resizes the background, drops playlist
     * components and overlay, and relays everything. Skipped during an animation or before load.
     */
    public void sizeChanged(final int n, final int n2) {
        if (!UiManager.getInstance().isAnimating() && background != null) {
            final Size size;
            if ((size = background.size).width == n && size.height == n2) {
                layoutInfo();
            }
            else {
                background.setSize(new Size(n, n2));
                playlistComponents = null;
                clearOverlay();
                layoutControls();
            }
        }
        super.sizeChanged(n, n2);
    }
    
    /**
     * Catches size changes that happened while the screen was hidden.
     */
    public void showNotify() {
        super.showNotify();
        final Size size;
        if (background != null && ((size = background.size).width != this.getWidth() || size.height != this.getHeight())) {
            sizeChanged(this.getWidth(), this.getHeight());
            refresh(true);
        }
    }
    
    /**
     * Swaps active play and pause, refreshes track info at most every 500 ms, updates progress in
     * state 2, and after seekEndTime sets button images and the title from the player state.
     */
    public final void updateControls() {
        final boolean canPlay = this.canPlay();
        pauseButton.expandable = canPlay;
        pauseButton.setActive(canPlay);
        playButton.expandable = !canPlay;
        playButton.setActive(!canPlay);
        boolean b = false;
        // Example: called at 1000 ms with lastRefreshTime 900 refreshes and sets the next allowed
        // time to 1500; a call at 1200 skips.
        if (lastRefreshTime == 0L || System.currentTimeMillis() > lastRefreshTime) {
            b = true;
            lastRefreshTime = System.currentTimeMillis() + 500;
        }
        if (b) {
            if (playlistView != null && playlistView.painted) {
                playlistView.refreshInfo(currentTrack);
            }
            else if (PlatformFlags.isR2Firmware && nativeMode) {
                final PlatformBridge instance2;
                if ((instance2 = PlatformBridge.getInstance()).isActive()) {
                    instance2.repaint();
                }
                else {
                    refreshTrackInfo();
                }
            }
            else {
                refreshTrackInfo();
            }
        }
        try {
            if (MediaPlayback.getInstance().getState() == 2) {
                updateProgress();
            }
        }
        catch (Exception ex) {
            AppBase.logError(4330321, ex);
        }
        // Waits for seekEndTime so a key's pressed look is not overwritten.
        if (System.currentTimeMillis() > seekEndTime) {
            final int state;
            if ((state = MediaPlayback.getInstance().getState()) == 2) {
                playButton.useAltImage = true;
                pauseButton.useAltImage = false;
            }
            else if (state == 3) {
                playButton.useAltImage = false;
                pauseButton.useAltImage = true;
            }
            else {
                playButton.useAltImage = false;
                pauseButton.useAltImage = false;
            }
            if (state == 2) {
                // Entering state 2 removes the previous/next active icons set by handleAction.
                previousButton.overrideImage = null;
                nextButton.overrideImage = null;
                titleBar.setText(AppBase.getString("player.title.playing"));
            }
            else if (state == 3) {
                titleBar.setText(AppBase.getString("player.title.paused"));
            }
            else {
                titleBar.setText(AppBase.getString("player.title.stopped"));
            }
        }
        if (canPlay) {
            // Resets the power timer whenever playback is running or prefetching.
            StreamUtil.resetPowerTimer();
        }
        if (prefetchAnimation != null) {
            prefetchAnimation.advance();
        }
    }
    
    private void refreshTrackInfo() {
        if (trackInfo != null) {
            trackInfo.onFocus();
        }
        if (currentTrack != null && playlistInfo != null) {
            playlistInfo.onFocus();
        }
    }
    
    /**
     * Pushes player duration and position to the time label, slider, and the playlist view or
     * bridge.
     */
    private void updateProgress() {
        final MediaPlayback instance;
        final int duration = (instance = MediaPlayback.getInstance()).getDuration();
        final int position = instance.getPosition();
        mediaTimeLabel.setCountText(duration, position);
        seekSlider.setProgress(duration, position);
        if (playlistView != null) {
            playlistView.setProgress(duration, position);
        }
        else if (PlatformFlags.isR2Firmware && nativeMode) {
            PlatformBridge.getInstance().setCursor(duration, position);
        }
    }
    
    private Image getPlayPauseIcon() {
        if (playPauseIcon == null) {
            playPauseIcon = ImageCache.getImage("/play_pause.png");
        }
        return playPauseIcon;
    }
    
    /**
     * n is a mode code: 4 clears the playing flag, 1 sets it from the argument. With newInstance
     * true a playing state returns the play/pause icon; otherwise repeat beats shuffle, and null
     * means neither.
     */
    private Image resolveIcon(final int n, final boolean playing, final boolean newInstance) {
        if (n == 4) {
            this.playing = false;
        }
        if (n == 1) {
            this.playing = playing;
            if (this.playing && newInstance) {
                return this.getPlayPauseIcon();
            }
        }
        final int state = MediaPlayback.getInstance().getState();
        // State 3 also counts as playing and sets the flag.
        if (this.playing || state == 3) {
            this.playing = true;
            if (newInstance) {
                return this.getPlayPauseIcon();
            }
        }
        if (Playlist.isRepeat()) {
            if (repeatIcon == null) {
                repeatIcon = ImageCache.getImage("/play_repeat.png");
            }
            return repeatIcon;
        }
        if (Playlist.isRandom()) {
            if (shuffleIcon == null) {
                shuffleIcon = ImageCache.getImage("/play_shuffle.png");
            }
            return shuffleIcon;
        }
        return null;
    }
    
    /**
     * Mode 4 also zeroes progress; a repaint is requested only when the time label, playlist view
     * or bridge actually changed its icon.
     */
    public void onModeChanged(final int n, final boolean b) {
        if (n == 4) {
            this.resetProgressViews();
        }
        boolean updateCover = false;
        final Image icon = this.resolveIcon(n, b, false);
        if (mediaTimeLabel.getIcon(1) != icon) {
            updateCover = true;
            mediaTimeLabel.setIcon(icon, 1);
        }
        if (playlistView != null) {
            if (playlistView.updateCover(icon)) {
                updateCover = true;
            }
        }
        else if (PlatformFlags.isR2Firmware && nativeMode && PlatformBridge.getInstance().hasImage(icon)) {
            updateCover = true;
        }
        if (updateCover) {
            refresh(false);
        }
    }
    
    public final void extendRepaintDeadline() {
        nextRepaintTime = System.currentTimeMillis() + repaintInterval;
    }

    public void clearLyricsIfIdle() {
        if (currentTrack == null && playlistView != null) {
            playlistView.clearLyrics();
        }
    }
    
    /**
     * Paintable entry point; draws the same frame as paint.
     */
    public final void paint2(final Graphics graphics) {
        this.paint(graphics);
    }
    
    public final boolean isActive() {
        return false;
    }
    
    public final void addExtraCommand(final Object o) {
        // Null and already-present objects are ignored, so the menu lists each extra command once.
        if (o != null && !extraCommands.contains(o)) {
            extraCommands.addElement(o);
        }
    }
    
    public final void removeExtraCommand(final Object o) {
        extraCommands.removeElement(o);
    }
    
    public static long getRepaintTime(final PlayerScreen playerScreen) {
        return playerScreen.nextRepaintTime;
    }
    
    public static long getFastDelay(final PlayerScreen playerScreen) {
        return playerScreen.fastDelay;
    }
    
    static {
        plNextCommand = new Command2("player.pl.next");
        plPrevCommand = new Command2("player.pl.prev");
        plPlayCommand = new Command2("player.pl.play");
        // Requires the AppBase instance and its config to exist when the class initializes.
        centeredLayout = AppBase.getInstance().config.getBoolean("playerLayoutCentered", false);
    }
}
