/*
 * Lays out and paints the player screen. It has two sets of widgets: a playback set (progress
 * slider, time row, track info panel) that initViews always builds, and a song-preview set (name
 * label, artist panel) that initIfNeeded builds on first use. setSong marks the layout dirty,
 * layoutPanels then places the playback set, and paint draws the playback set, or the preview set
 * when it is given a song. initIfNeeded must run before updateSong, or before paint with a
 * non-null song, because both use the controls vector.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NowPlayingView {
    /**
     * Passed to both track panels when they are created.
     */
    private boolean compact;
    public boolean painted = false;
    private Image background;
    private boolean hasColor = true;
    /**
     * Playback widgets in paint order; paint draws only those whose expandable flag is set.
     */
    private Vector items = new Vector();
    private TrackHeader page;
    private ScrollState bounds;
    /**
     * Set by setSong and cleared by layoutPanels, so the full relayout and cover scaling run only
     * once per song.
     */
    private boolean layoutDirty = true;
    /**
     * Read from config inside layoutPanels; in this mode the cover sits at the left and the slider
     * moves right of it.
     */
    private boolean thinOuter;
    private Artwork outerCover;
    private TrackView infoPanel;
    private TextRowItem timeBar;
    private ProgressBarItem slider;
    private Vector controls;
    private TextLabel2 nameField;
    private TrackView artistPanel;
    private Artwork songArt;

    public NowPlayingView(boolean compactMode) {
        this.compact = compactMode;
        this.initViews();
    }

    private void initViews() {
        PageFactory factory = PageFactory.getInstance();
        this.background = ImageCache.getImage(((ImageSpec)factory.getItem("od.player.image.background")).path);
        this.page = (TrackHeader)PageFactory.getInstance().getItem("page.od.player");
        this.slider = new ProgressBarItem(factory.getItem("od.player.slider"));
        this.timeBar = new TextRowItem(factory.getItem("od.player.mediaTime"), 2, false);
        AlignedField artist = (AlignedField)PageFactory.getInstance().getItem("od.player.artist");
        AlignedField title = (AlignedField)PageFactory.getInstance().getItem("od.player.title");
        AlignedField album = (AlignedField)PageFactory.getInstance().getItem("od.player.album");
        this.infoPanel = new TrackView(this.page, artist, title, album, null, this.compact);
        this.items.addElement(this.slider);
        this.items.addElement(this.timeBar);
        this.items.addElement(this.infoPanel);
    }

    private void addControl(ListItem item) {
        this.controls.addElement(item);
    }

    /**
     * Returns true only on the first call, when it creates the preview controls, so the caller
     * knows they are new.
     */
    public final boolean initIfNeeded() {
        if (this.controls == null) {
            this.buildControls();
            return true;
        }
        return false;
    }

    private void buildControls() {
        this.controls = new Vector();
        PageFactory factory = PageFactory.getInstance();
        AlignedField namePos = (AlignedField)factory.getItem("od.pl.player.namepos");
        this.nameField = new TextLabel2(this.page, namePos, "name");
        AlignedField artist = (AlignedField)factory.getItem("od.pl.player.artist");
        AlignedField title = (AlignedField)factory.getItem("od.pl.player.title");
        AlignedField album = (AlignedField)factory.getItem("od.pl.player.album");
        this.artistPanel = new TrackView(this.page, artist, title, album, null, this.compact);
        this.addControl(this.nameField);
        this.addControl(this.artistPanel);
    }

    /**
     * Narrows the screen by the page's two side offsets and starts at the left one. For example,
     * width 240 with offsets 5 and 5 gives x 5 and width 230, with the full height.
     */
    private ScrollState computeBounds(Size size) {
        int marginW = this.page.offsetBase;
        int screenW = size.width - (this.page.offsetBase + this.page.offsetLimit);
        int mainH = size.height;
        return new ScrollState(marginW, 0, screenW, mainH, new Size(screenW, mainH), new Point(marginW, 0), size, 0);
    }

    public final void updateSong(String label, Track trackInfo, boolean isCurrent, Size size) {
        this.nameField.setText(label);
        this.artistPanel.setTrack(trackInfo, null, null, isCurrent);
        // The song art is scaled to the whole screen area, or dropped when the track has none.
        Artwork art = trackInfo.createTrack();
        if (art != null) {
            this.songArt = art.scale(size.width, size.height, 127, true, true);
        } else {
            this.songArt = null;
        }
        ScrollState bounds = this.computeBounds(size);
        // The name label lays out first, so the artist panel gets the height left below it
        // (size.height minus the advanced scrollY).
        this.nameField.handleEvent(bounds);
        this.artistPanel.layoutWithHeight(bounds, size.height - bounds.scrollY, true);
    }

    public final void layoutPanels(TrackView panel, Size size) {
        // Bounds are rebuilt on first use, or when thin mode and a pending relayout coincide.
        // thinOuter here still holds the value read during the previous relayout.
        if (this.bounds == null || this.thinOuter && this.layoutDirty) {
            this.bounds = this.computeBounds(size);
            this.timeBar.handleEvent(this.bounds);
            this.slider.handleEvent(this.bounds);
        }
        if (this.layoutDirty) {
            this.layoutDirty = false;
            int colors = Display.getDisplay(UiManager.getInstance().midlet).numColors();
            // Two colours or fewer means a monochrome display: no background and no outer cover.
            this.hasColor = colors > 2;
            AppConfig cfg = AppBase.getInstance().config;
            this.thinOuter = cfg.getBoolean("thinOuterDisplay", false);
            Artwork cover = panel.image;
            if (cover != null && colors > 2 && AppBase.getInstance().config.getBoolean("outerCoverAllowed", true)) {
                // In thin mode the cover keeps its own proportions (the fourth argument is false),
                // and its width then sets the horizontal shift.
                this.outerCover = cover.scale(this.bounds.viewWidth, this.bounds.viewHeight, 127, !this.thinOuter, true);
            } else {
                this.outerCover = null;
            }
            int offsetX = 0;
            if (this.thinOuter) {
                if (this.outerCover != null) {
                    // The content moves right by the cover width plus a 2-pixel gap, and the
                    // slider is re-laid out in the shifted bounds.
                    offsetX = this.outerCover.getWidth() + 2;
                    this.bounds.slideBy(offsetX);
                }
                this.slider.handleEvent(this.bounds);
                this.slider.setPosition(offsetX, 0);
            }
            boolean autoLayout = !this.thinOuter;
            Bounds timeBounds = this.timeBar.bounds;
            // In thin mode the time row gets no height and is hidden below.
            int timeRowH = autoLayout ? this.timeBar.getPreferredHeight() : 0;
            Bounds sliderBounds = this.slider.bounds;
            // Space reserved under the info panel: the time row, the slider, and gaps of 2 and 4
            // pixels.
            int infoY = timeRowH + sliderBounds.height + 2 + 4;
            this.bounds.scrollY = 0;
            int infoH = this.bounds.remainingHeight - infoY;
            this.infoPanel.layoutWithHeight(this.bounds, infoH, true);
            // remainingHeight is read again after the info panel has laid itself out, so the time
            // row and slider are stacked from that point downward.
            infoY = this.bounds.remainingHeight - infoY;
            if (autoLayout) {
                timeBounds.width = size.width - sliderBounds.x * 2;
                timeBounds.y = infoY;
                // Example: with a 12-pixel time row and the time row placed at y 176, the slider
                // goes at 176 + 12 + 2 = 190.
                infoY += timeRowH + 2;
                this.timeBar.bounds = timeBounds;
                ((ListItem)this.timeBar).expandable = true;
            } else {
                infoY += 2;
                ((ListItem)this.timeBar).expandable = false;
            }
            // The slider spans the screen minus its left margin on both sides, widened by any
            // cover shift.
            sliderBounds.width = size.width + offsetX - sliderBounds.x * 2;
            sliderBounds.y = infoY;
            this.slider.bounds = sliderBounds;
        }
    }

    public final void resetPainted() {
        this.painted = false;
    }

    public final void paint(Graphics g, Size size, Track songInfo) {
        // Set even when nothing can be drawn, so callers see that a paint pass happened.
        this.painted = true;
        if (g == null || this.background == null) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, size.width, size.height);
        if (this.hasColor) {
            // Anchor 3 centres the image horizontally and vertically on the screen centre.
            g.drawImage(this.background, size.width / 2, size.height / 2, 3);
        }
        // A given song means the preview screen: song art and preview controls replace the
        // playback widgets, and the method returns early.
        if (songInfo != null) {
            if (this.songArt != null) {
                g.drawImage(this.songArt.getImage(), size.width / 2, size.height / 2, 3);
            }
            for (int i2 = 0; i2 < this.controls.size(); ++i2) {
                ListItem item = (ListItem)this.controls.elementAt(i2);
                item.paint(g);
            }
            return;
        }
        if (this.outerCover != null) {
            int cx = this.thinOuter ? 0 : size.width / 2;
            int cy = size.height / 2;
            // The image is always centred vertically; it is left-aligned at x 0 in thin mode and
            // centred horizontally otherwise.
            int flags = 2 | (this.thinOuter ? 4 : 1);
            g.drawImage(this.outerCover.getImage(), cx, cy, flags);
        }
        for (int i3 = 0; i3 < this.items.size(); ++i3) {
            ListItem item = (ListItem)this.items.elementAt(i3);
            if (!item.expandable) continue;
            item.paint(g);
        }
    }

    public final void setSong(Track song, boolean shuffled, Image coverImage) {
        // The old cover is dropped until layoutPanels scales the new one, which setting
        // layoutDirty below makes happen.
        this.outerCover = null;
        this.infoPanel.setTrack(song, null, null, shuffled);
        this.slider.bufferProgress = 0;
        this.timeBar.setIcon(coverImage, 1);
        if (this.thinOuter) {
            // In thin mode the slide offset depends on the new cover, so the bounds must be
            // rebuilt from scratch.
            this.bounds = null;
        }
        this.layoutDirty = true;
    }

    public final void setTitle(String title) {
        if (this.timeBar != null) {
            this.timeBar.setSuffix(title, false);
        }
    }

    public final void setImage(Image image, int timeSec) {
        if (this.timeBar != null) {
            this.timeBar.setIcon(image, timeSec);
        }
    }

    /**
     * Teardown: computeBounds reads page, which this sets to null, so the view is not laid out
     * again after this call.
     */
    public final void clear() {
        if (this.items != null) {
            this.items.removeAllElements();
        }
        this.background = null;
        this.page = null;
        this.bounds = null;
    }

    public final void resetProgress() {
        if (this.timeBar != null) {
            this.timeBar.setCountText(0, 0);
            this.timeBar.setIcon(null, 1);
            this.slider.setProgress(0, 1);
        }
    }

    public final void setPosition(int scrollPx) {
        if (this.slider != null) {
            this.slider.bufferProgress = scrollPx;
        }
    }

    public final void setProgress(int duration, int position) {
        if (this.timeBar != null) {
            this.timeBar.setCountText(duration, position);
            this.slider.setProgress(duration, position);
        }
    }

    public final boolean updateCover(Image coverImage) {
        // Returns true only when the icon actually changed, so the caller can skip a repaint.
        if (this.timeBar != null && this.timeBar.getIcon(1) != coverImage) {
            this.timeBar.setIcon(coverImage, 1);
            return true;
        }
        return false;
    }

    public final void clearLyrics() {
        this.songArt = null;
    }

    public final void refreshInfo(Track songInfo) {
        if (this.infoPanel != null) {
            this.infoPanel.onFocus();
        }
        // The artist panel is refreshed only when a song is given, because it belongs to the
        // preview screen.
        if (songInfo != null && this.artistPanel != null) {
            this.artistPanel.onFocus();
        }
    }
}
