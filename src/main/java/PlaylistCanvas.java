/*
 * Shows a Playlist's tracks as a selectable list, with optional artwork rows above them and an
 * optional bar of player buttons drawn over the bottom margin. setup stores the controller, list
 * and commands, sets the theme and then calls onAttach, which rebuilds every row. Each row's icon
 * widget goes into subItems1 in row order, and offset counts the leading non-track entries, so a
 * track at index j has row id j + offset. When enableSelection has run before the rows are built,
 * the icons are CheckBoxes, and the selection methods read and write those boxes. Keys, soft keys
 * and pointer releases either go through handle or report the cursor track to the controller.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlaylistCanvas extends MenuCanvas
    implements Handler, PlayerListener2
{

    /**
     * aListInfo must be a Playlist, because onAttach and getTrackDisplayName cast it. The buttons
     * bar is created only when aShowButtons is true, and it is not cleared when a later call
     * passes false.
     */
    public void setup(String aTitle, PlaylistScreen aController, ListNode aListInfo, Track aTrack, UiCommand aDefaultAction, UiCommand aSecondaryAction, boolean aShowButtons) {
        secondaryAction = aSecondaryAction;
        controller = aController;
        listInfo = aListInfo;
        artworkItem = null;
        selectedTrack = aTrack;
        defaultAction = aDefaultAction;
        if(aShowButtons) {
            buttonsItem = new PlayerButtons(true);
            layoutPlayer();
        }
        // The theme has to be in place before onAttach runs, because each TrackListItem is built
        // with it.
        setTheme((ProductDescriptor)SkinRegistry.getInstance().getStyle("page.playlist"), this);
        setTitle(ListNode.formatTitle(aTitle));
        setListMode(true);
        wrapAround = false;
        // The right soft key falls back to jukeboxOptionsCmd, which handle turns into the options
        // menu.
        setSoftCommand(aDefaultAction, true);
        if(aSecondaryAction != null)
            setSoftCommand(aSecondaryAction, false);
        else
            setSoftCommand(UiCommand.jukeboxOptionsCmd, false);
        onAttach(aTrack);
        repaint();
    }

    public void keyPressed(int i) {
        Platform2.getInstance().onResume();
        super.keyPressed(i);
    }

    /**
     * Picks the row text from listInfo.index. A list with index 9 shows the numbered title, 4
     * shows the title, 3 and 10 show the artist, and any other index uses formatName, passing
     * whether the list level is 2.
     */
    private String getTrackDisplayName(int i) {
        Track track = ((Playlist)listInfo).tracks[i];
        switch(listInfo.index) {
        case 9: // '\t'
            int j = track.getTrackNumber();
            String s = track.title;
            if(j != -1) {
                int k;
                // Track 3 on disc 2 of a two-disc set gives "3,2. Title", and with one disc it
                // gives "3. Title". A track number of -1 leaves the bare title.
                if((k = track.getDiscTotal()) > 1)
                    s = new StringBuffer().append(j).append(",").append(track.getDiscNumber()).append(". ").append(s).toString();
                else
                    s = new StringBuffer().append(j).append(". ").append(s).toString();
            }
            return s;

        case 4: // '\004'
            return track.title;

        case 3: // '\003'
            return track.artist;

        case 10: // '\n'
            return track.artist;
        }
        return track.formatName(((ListNode)listInfo).level == 2);
    }

    /**
     * Commands are ignored until setup has supplied a controller. The options menu is built for
     * the cursor track with this canvas as its handler. Any other command goes to the controller,
     * which must be a PlaylistPlayer for the cast to succeed.
     */
    public void handle(UiCommand aCommand) {
        if(controller == null)
            return;
        if(aCommand == UiCommand.jukeboxOptionsCmd)
            Platform2.getInstance().showMenu(PlaylistScreen.getListKey(this), PlaylistScreen.buildCommands(this, listInfo, getCursorTrack()), this);
        else
        if(aCommand == UiCommand.optionsBackCmd) {
            Platform2.getInstance().setDisplay(this);
        } else {
            PlaylistPlayer palylist = (PlaylistPlayer)controller;
            palylist.handle(aCommand);
        }
    }

    /**
     * Clears and rebuilds all rows, then moves the cursor to the chosen track. A null aTrack keeps
     * the previously selected track. An exception is logged, and whatever rows were built before
     * it stay in place.
     */
    public void onAttach(Track aTrack) {
        reset();
        Vector vector = new Vector();
        int i = -1;
        if(aTrack != null) {
            // In selection mode, rows of listType 12 are disabled, so such a track is not kept as
            // the cursor target.
            if(selectionMode && aTrack.listType == 12)
                aTrack = null;
            selectedTrack = aTrack;
        }
        try {
            Track atrack[] = ((Playlist)listInfo).tracks;
            if(listInfo.index == 9) {
                CachedImage cachedimage = null;
                // Artwork that a previous build already loaded is reused. Otherwise the first
                // playable track whose createSource returns an image supplies it.
                if(artworkItem != null)
                    cachedimage = artworkItem.legend;
                if(cachedimage == null) {
                    for(int l = 0; l < atrack.length; l++) {
                        if(!atrack[l].isPlayable())
                            continue;
                        if((cachedimage = atrack[l].createSource()) != null)
                            break;
                    }

                }
                if(cachedimage != null) {
                    // The two placeholder icons stand for the artwork and FrameAdjust items, which
                    // makes offset 2 and keeps track rows aligned with their subItems1 slots.
                    vector.addElement(new IconWidget());
                    vector.addElement(new IconWidget());
                    artworkItem = new ImageElement(cachedimage);
                    artworkItem.scrollable = true;
                    artworkItem.fixed = true;
                    ((Widget)artworkItem).enabled = false;
                    addItem(artworkItem);
                    FrameAdjust frameadjust = new FrameAdjust(4);
                    ((Widget)frameadjust).enabled = false;
                    addItem(frameadjust);
                }
            }
            offset = vector.size();
            ProductDescriptor producdescriptor = theme;
            for(int j = 0; j < atrack.length; j++) {
                // The match is by identity, so only the same Track object puts the cursor here.
                if(atrack[j] == selectedTrack)
                    i = j + offset;
                vector.addElement(iconFor(atrack[j]));
                String s = getTrackDisplayName(j);
                TrackListItem titemgroup = new TrackListItem(producdescriptor, s, j + offset);
                Widget widget = titemgroup;
                titemgroup.alignment = 2;
                widget.enabled = true;
                if(selectionMode && atrack[j].listType == 12)
                    widget.enabled = false;
                widget.visible = true;
                addItem(widget);
            }

            // The array holds offset + tracks.length widgets. getSelection, setAllSelected and
            // selectOnly all depend on that length.
            subItems1 = new IconWidget[vector.size()];
            vector.copyInto(subItems1);
            setSubItems(subItems1);
        }
        catch(Exception exception) {
            Application.logError(690, exception);
        }
        // When no row matches, the cursor goes to whatever findNextId returns, and it is applied
        // only if that value is not negative.
        if(i == -1)
            i = findNextId(true);
        if(i >= 0)
            selectById(i, true);
    }

    /**
     * Unlike onAttach, this also lays out, scrolls to the current item and repaints, so the
     * rebuilt rows show at once.
     */
    public void onDetach(Track aTrack) {
        onAttach(aTrack);
        relayout();
        scrollToItem(getCurrentItem());
        repaint();
    }

    /**
     * Returns one flag per track, where flag j belongs to track j. The placeholder slots are
     * skipped, and the rows must have been built in selection mode for the CheckBox casts to work.
     */
    public boolean[] getSelection() {
        boolean aflag[] = new boolean[subItems1.length - offset];
        for(int i = offset; i < subItems1.length; i++)
            aflag[i - offset] = ((CheckBox)subItems1[i]).checked;

        return aflag;
    }

    public void setAllSelected(boolean aFlag) {
        for(int i = offset; i < subItems1.length; i++)
            ((CheckBox)subItems1[i]).checked = aFlag;

    }

    /**
     * Sets each track row's box to whether its track is aTrack, compared by identity, so a null
     * aTrack clears every box.
     */
    public void selectOnly(Track aTrack) {
        Track atrack[] = ((Playlist)listInfo).tracks;
        for(int i = offset; i < subItems1.length; i++) {
            CheckBox checkbox;
            boolean flag;
            // For a matching track of listType 12 in selection mode, the box at index offset, the
            // first track row, is checked instead of the matched row.
            if(selectionMode && atrack[i - offset].listType == 12 && atrack[i - offset] == aTrack) {
                checkbox = (CheckBox)subItems1[offset];
                flag = true;
            } else {
                checkbox = (CheckBox)subItems1[i];
                flag = atrack[i - offset] == aTrack;
            }
            checkbox.checked = flag;
        }

    }

    /**
     * This must run before the rows are built so that iconFor creates CheckBoxes. With
     * aToggleOnTap true, fire flips the cursor's box. With it false, each box follows the list
     * selection through setSubItemSelected.
     */
    public void enableSelection(boolean aToggleOnTap) {
        selectionMode = true;
        toggleOnTap = aToggleOnTap;
    }

    /**
     * Slots below offset are placeholders with no box, so only track rows mirror the selection.
     */
    public void setSubItemSelected(int index, boolean flag) {
        if(index >= offset && !toggleOnTap)
            ((CheckBox)subItems1[index]).checked = flag;
        super.setSubItemSelected(index, flag);
    }

    /**
     * Outside selection mode this reports the cursor track, which is null when the cursor is on an
     * artwork row.
     */
    public void onRightReleased() {
        if(selectionMode) {
            if(secondaryAction != null)
                handle(secondaryAction);
        } else {
            controller.onTrackSelected(this, getCursorTrack());
        }
    }

    public void onFireReleased() {
        if(selectionMode) {
            if(toggleOnTap) {
                CheckBox checkbox;
                // The cursor id indexes subItems1 directly, because track rows carry id j +
                // offset.
                if((checkbox = (CheckBox)subItems1[getCurrentId()]) != null) {
                    checkbox.checked = !checkbox.checked;
                    repaint();
                }
            } else
            if(secondaryAction != null)
                handle(secondaryAction);
        } else {
            controller.onTrackSelected(this, getCursorTrack());
        }
    }

    public void onLeftReleased() {
        handle(defaultAction);
    }

    // Number keys cycle through their letters and jump to the first entry starting with that letter.
    public void keyReleased(int aKey) {
        char c = '\0';
        switch(aKey) {
        // Pressing '2' repeatedly gives A, B, C and then A again. Any other digit starts at its
        // own first letter, because keyLetter then matches none of that key's letters.
        case 50: // '2'
            if(keyLetter == 'A')
                c = 'B';
            else
            if(keyLetter == 'B')
                c = 'C';
            else
                c = 'A';
            break;

        case 51: // '3'
            if(keyLetter == 'D')
                c = 'E';
            else
            if(keyLetter == 'E')
                c = 'F';
            else
                c = 'D';
            break;

        case 52: // '4'
            if(keyLetter == 'G')
                c = 'H';
            else
            if(keyLetter == 'H')
                c = 'I';
            else
                c = 'G';
            break;

        case 53: // '5'
            if(keyLetter == 'J')
                c = 'K';
            else
            if(keyLetter == 'K')
                c = 'L';
            else
                c = 'J';
            break;

        case 54: // '6'
            if(keyLetter == 'M')
                c = 'N';
            else
            if(keyLetter == 'N')
                c = 'O';
            else
                c = 'M';
            break;

        case 55: // '7'
            if(keyLetter == 'P')
                c = 'Q';
            else
            if(keyLetter == 'Q')
                c = 'R';
            else
            if(keyLetter == 'R')
                c = 'S';
            else
                c = 'P';
            break;

        case 56: // '8'
            if(keyLetter == 'T')
                c = 'U';
            else
            if(keyLetter == 'U')
                c = 'V';
            else
                c = 'T';
            break;

        case 57: // '9'
            if(keyLetter == 'W')
                c = 'X';
            else
            if(keyLetter == 'X')
                c = 'Y';
            else
            if(keyLetter == 'Y')
                c = 'Z';
            else
                c = 'W';
            break;

        default:
            int j;
            // These two game actions clear the remembered letter, so the next digit starts again
            // at its first letter.
            if((j = MenuCanvas.getSafeGameAction(this, aKey)) == 1 || j == 6) {
                keyLetter = '\0';
                if(titleBar.matchesKey(keyLetter))
                    setFilterText(titleBar.currentText());
                repaint();
            }
            // A key that maps to no game action and has a positive code is taken as a typed
            // character.
            if(j == 0 && aKey > 0)
                c = Character.toUpperCase((char)aKey);
            else
                super.keyReleased(aKey);
            break;
        }
        char c1;
        // c stays '\0' when no letter was chosen, which skips the search. Otherwise the first row
        // whose name starts with that letter, ignoring case, gets the cursor, with the track index
        // shifted by offset into a row id.
        if((c1 = Character.toLowerCase(c)) != 0) {
            keyLetter = Character.toUpperCase(c1);
            if(titleBar.matchesKey(c))
                setFilterText(titleBar.currentText());
            Track atrack[] = ((Playlist)listInfo).tracks;
            for(int i = 0; i < atrack.length; i++) {
                String s;
                if((s = getTrackDisplayName(i)).length() == 0)
                    continue;
                if(Character.toLowerCase(s.charAt(0)) == c1) {
                    selectById(i + offset, false);
                    break;
                }
            }

            repaint();
        }
    }

    /**
     * Dropping the image makes the next onAttach scan the tracks again for artwork.
     */
    public void onDone() {
        if(artworkItem != null && artworkItem.legend != null) {
            artworkItem.legend.releaseData();
            artworkItem.legend = null;
        }
    }

    /**
     * In selection mode every row gets an unlabeled CheckBox. Otherwise the icon depends on
     * listType, and for the remaining types the state flags are tested in order. For example, an
     * unparsed track that is also flagged gets the half icon, because parsed is checked first.
     */
    private IconWidget iconFor(Track aTrack) {
        if(selectionMode)
            return new CheckBox(null);
        SkinRegistry skinregistry = SkinRegistry.getInstance();
        switch(aTrack.listType) {
        case 1: // '\001'
            return new IconWidget("icon.list.mytracks", skinregistry);

        case 2: // '\002'
            return new IconWidget("icon.list.playlist", skinregistry);

        case 3: // '\003'
            return new IconWidget("icon.list.artist", skinregistry);

        case 8: // '\b'
            return new IconWidget("icon.list.album", skinregistry);

        case 10: // '\n'
            return new IconWidget("icon.list.genre", skinregistry);

        case 6: // '\006'
            return new IconWidget("icon.list.newtracks", skinregistry);

        case 7: // '\007'
            return new IconWidget("icon.list.pending", skinregistry);

        case 12: // '\f'
            return new IconWidget("icon.list.mypaidtracks", skinregistry);

        case 4: // '\004'
        case 5: // '\005'
        case 9: // '\t'
        case 11: // '\013'
        default:
            if(!aTrack.parsed)
                return new IconWidget("icon.playlist.half", skinregistry);
            if(aTrack.flagged)
                return new IconWidget("icon.playlist.play", skinregistry);
            if(aTrack.released)
                return new IconWidget("icon.playlist.nplay", skinregistry);
            if(aTrack.nativeParseEnabled)
                if(aTrack.streaming)
                    return new IconWidget("icon.playlist.drmSubscr", skinregistry);
                else
                    return new IconWidget("icon.playlist.drmTrack", skinregistry);
            break;
        }
        return new IconWidget("icon.playlist.default", skinregistry);
    }

    /**
     * toggleOnTap starts out true, and the list, controller and commands stay null until setup.
     */
    public PlaylistCanvas(String aTitle) {
        artworkItem = null;
        controller = null;
        selectedTrack = null;
        listInfo = null;
        subItems1 = null;
        defaultAction = null;
        selectionMode = false;
        toggleOnTap = true;
        secondaryAction = null;
        keyLetter = 0;
        label = aTitle;
    }

    /**
     * Returns null when the cursor is on an artwork row or past the tracks. For example, with
     * offset 2, id 5 gives track 3.
     */
    public Track getCursorTrack() {
        int i;
        if((i = getCurrentId()) < offset || i - offset >= ((Playlist)listInfo).tracks.length)
            return null;
        else
            return ((Playlist)listInfo).tracks[i - offset];
    }

    /**
     * Artwork is only ever shrunk, to at most half the visible height and the viewport width. A
     * 200x200 image with a visible height of 300 in a 240-wide viewport exceeds the height limit
     * of 150, so resize(240, 150) is called.
     */
    public void relayout() {
        if(artworkItem != null) {
            int i = getVisibleHeight() / 2;
            int j = viewport.getSize().width;
            CachedImage cachedImage;
            if((cachedImage = artworkItem.legend) != null && (cachedImage.getHeight2() > i || cachedImage.getWidth2() > j))
                artworkItem.legend = cachedImage.resize(j, i);
        }
        super.relayout();
        layoutPlayer();
    }

    private void layoutPlayer() {
        if(buttonsItem != null) {
            // The buttons bar is placed at the viewport's x position, clamped at 0.
            int i = Math.max(0, viewport.getPosition().x);
            buttonsItem.layout(getScreenSize(), i, 0);
        }
    }

    public void paint(Graphics graphics) {
        if(Platform2.isSuspended())
            return;
        // The buttons are painted after the list so that they sit on top of it.
        super.paint(graphics);
        if(buttonsItem != null)
            buttonsItem.paint(graphics);
    }

    public int getBottomMargin() {
        // Reserving the bar's height keeps list rows from scrolling underneath the buttons.
        int i = super.getBottomMargin();
        if(buttonsItem != null)
            i += buttonsItem.getHeight();
        return i;
    }

    public void pointerPressed(int x, int y) {
        if(!inputEnabled)
            return;
        // A press inside the buttons bar goes only to the bar and never reaches the list.
        if(buttonsItem != null && buttonsItem.contains(x, y)) {
            buttonsItem.press(x, y);
            repaint();
            return;
        }
        super.pointerPressed(x, y);
    }

    public void pointerReleased(int x, int y) {
        if(!inputEnabled)
            return;
        if(buttonsItem != null && buttonsItem.contains(x, y)) {
            // A release that the bar handles acts like the fire key. Releases inside the bar that
            // it does not handle are swallowed.
            if(buttonsItem.handleRelease(x, y) || buttonsItem.handleTap(x, y)) {
                repaint();
                onFireReleased();
            }
        } else {
            super.pointerReleased(x, y);
        }
    }

    /**
     * Number of leading non-track entries in subItems1, which is 0 or 2.
     */
    private int offset;
    private PlayerButtons buttonsItem;
    private ImageElement artworkItem;
    private PlaylistScreen controller;
    private Track selectedTrack;
    public ListNode listInfo;
    /**
     * Row icons in row order: the placeholders first, then one per track.
     */
    private IconWidget subItems1[];
    private UiCommand defaultAction;
    public boolean selectionMode;
    private boolean toggleOnTap;
    private UiCommand secondaryAction;
    /**
     * Last letter chosen by a digit key, or '\0' when there is none.
     */
    private char keyLetter;
}
