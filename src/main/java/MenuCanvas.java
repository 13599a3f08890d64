/*
 * Draws a scrollable menu screen on a MIDP Canvas and moves focus through it with keys and the
 * pointer. Each row is a widget in items, and a row can have a matching sub item (an icon) in
 * subItems. relayout places the rows one below another with a shared TextPosition cursor and sets
 * the scroll bar's range. paint shifts the content by the scroll position and draws only the rows
 * that overlap the view. Focus is the focused flag on each widget: findNextId and findPreviousId
 * pick a target zOrder, and move chooses between changing focus, scrolling 20 px or wrapping
 * around. Two threads run beside the UI: AnimationTask plays the busy animation, and RepaintTask
 * scrolls the title and pulses the highlighted item.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends Canvas {
    /**
     * Rows in display order; each row's zOrder is the id that selection methods search for. reset
     * leaves an empty array, not null, so addItem keeps working.
     */
    public  Widget[]     items      = new Widget[0];
    /**
     * Decorations for rows: relayout pairs them with non-separator rows in array order, while
     * syncSubItems indexes them by each row's zOrder.
     */
    public  Widget[]     subItems   = null;
    /**
     * Width of the column reserved for sub items: the widest sub item's hitArea.width plus 4.
     * relayout shrinks the layout's left side by it and moves each sub item left by the same
     * amount.
     */
    private int          contentHeight = 0;
    private Dimensions   screenSize = null;
    /**
     * Cached layout cursor, built lazily by getLayout; setting it to null forces a rebuild from
     * the current backdrop and theme.
     */
    private TextPosition layout     = null;
    /**
     * Pixels kept free at the bottom of the backdrop; subtracted from both the layout height and
     * getVisibleHeight.
     */
    private int          footerHeight     = 2;
    /**
     * Busy animation, set by AnimationTask.start and cleared by its stop. Read from the paint
     * thread and from the animation thread.
     */
    private Animation    transition = null;
    private AnimationTask scrollTask = null;
    public  ImageBackground backdrop   = null;
    private CommandDispatcher  commandHandler    = null;
    /**
     * Priority for the next non-back command; starts at 1 and rises with each one added. Back
     * commands always get 0.
     */
    private int          nextCommandId= 1;
    /**
     * When false, pointer handlers and focus movement do nothing. setEnabled also copies the flag
     * to every widget's visibility.
     */
    public  boolean  enabled = true;
    private ScrollBar    scrollBar  = new ScrollBar();
    /**
     * Height of a trailing ButtonPanel, set by relayout. Subtracted from the visible height so the
     * last rows are not hidden behind the panel.
     */
    private int          trailingInset = 0;
    public  ProductDescriptor theme  = null;
    public  ScrollingText titleBar= null;
    private RepaintTask  repaintTask;
    public  String   label = null;
    /**
     * True: UP/DOWN move focus on press, and a tap fires onFire. False: focus moves on key
     * release, and a tap fires onFireReleased only on the row that is already focused.
     */
    public boolean  cursorMode = true;
    private boolean      repeatEnabled = true;
    /**
     * Set by keyRepeated and cleared on press and release. releaseNext and releasePrevious check
     * it so a key that already auto-repeated does not move one step more on release.
     */
    public boolean  keyHeld = false;
    public boolean  transitionVisible = true;


    /**
     * Clears all rows and sub items and scrolls back to the top. Nulling layout makes the next
     * getLayout build a fresh one.
     */
    public final void reset (){
        this.items      = new Widget[ 0 ];
        this.subItems   = null;
        this.scrollBar.setPosition( 0 );
        this.contentHeight = 0;
        this.layout = null;
    }
    
    /**
     * Copies the rows into an array one longer, so each add costs the current length. The new item
     * becomes the last row in layout and paint order.
     */
    public final void addItem (Widget item){
        if ( this.items == null ) return;
        int i;
        Widget[] newItems;
        newItems = new Widget[ this.items.length +1 ];
        for ( i = 0 ; i < this.items.length ; i++ ) newItems[ i ] = this.items[ i ];
        newItems[ i ] = item;
        this.items = newItems;
    }

    
    /**
     * Returns -3 when nothing is focused. -3 is the same "no target" value that move and the find
     * methods use.
     */
    public final int getCurrentId (){
        Widget item;
        return ( item = this.getCurrentItem() ) == null ? -3 : item.zOrder;
    }

    
    /**
     * Returns the first focused row in array order, or null if none is focused.
     */
    public final Widget getCurrentItem(){
        int i;
        if ( this.items == null ) return null;
        for ( i = 0 ; i < this.items.length ; i++ ) if ( this.items[ i ].focused ) return this.items[ i ];
        return null;
    }

    
    /**
     * Items and sub items take the new flag as their visible state; the repaint shows the change.
     */
    public void setEnabled ( final boolean enabled ){
        this.enabled = enabled;
        if ( this.items == null ) return;
        for ( int i = 0 ; i < this.items.length ; this.items[ i++ ].visible = enabled );
        if ( this.subItems != null ) for ( int i = 0, icount = this.subItems.length ; i < icount ; this.subItems[ i++ ].visible = enabled );
        this.repaint();
        return;
    }

    
    /**
     * Walks backwards from the focused row and takes the nearest enabled row before it. With no
     * focus, it picks the last enabled row. Example: zOrders 0,1,2, row 1 disabled, focus on 2
     * gives 0. If no earlier enabled row exists, it returns -3 while the view is scrolled, so the
     * caller can scroll up first. At the top with an inactive scroll bar and returnSel set, it
     * wraps to the last enabled row.
     */
    private int findPreviousId ( final boolean returnSel ){
        if ( this.items == null ) return -1;
        Widget current;
        int currentId, fallbackId, found = 0;
        if ( ( current = this.getCurrentItem() ) == null ){
            for ( int i = this.items.length - 1 ; i >= 0 ; i-- )
                if ( this.items[ i ].enabled ) return this.items[ i ].zOrder;
            return -3;
        }
        fallbackId = currentId = current.zOrder;
        for ( int i = this.items.length - 1 ; i >= 0 ; i-- ){
            if ( this.items[ i ] == current ) found = 1;
            else if ( found != 0 && this.items[ i ].enabled ){
                fallbackId = this.items[ i ].zOrder;
                break;
            }
        }
        if ( currentId == fallbackId ){
            if ( this.scrollBar.position != 0 ) return -3;
            if ( ! ((Widget)this.scrollBar).active && returnSel ){
                for ( int i = this.items.length - 1 ; i >= 0 ; i-- ) if ( this.items[ i ].enabled ) return this.items[ i ].zOrder;
                return fallbackId;
            }
            return -3;
        }
        return fallbackId;
    }

    
    /**
     * Mirror of findPreviousId going forward; with no focus, it picks the first enabled row. When
     * no later enabled row exists, it returns -3 while a trailing disabled TextItem or TextItem2
     * still reaches below the view, so move scrolls to reveal it. Otherwise it wraps to the first
     * enabled row only when returnSel is set and the scroll bar is inactive.
     */
    public final int findNextId ( final boolean returnSel ){
        if ( this.items == null ) return -1;
        Widget current;
        int currentId, fallbackId, found = 0;
        if ( ( current = this.getCurrentItem() ) == null ){
            for ( int i = 0 ; i < this.items.length ; i++ ) if ( this.items[ i ].enabled ) return this.items[ i ].zOrder;
            return -3;
        }
        fallbackId = currentId = current.zOrder;
        for ( int i = 0 ; i < this.items.length ; i++ ){
            if ( this.items[ i ] == current ) found = 1;
            else if ( found != 0 && this.items[ i ].enabled ){
                fallbackId = this.items[ i ].zOrder;
                break;
            }
        }
        if ( currentId == fallbackId ){
            // Stay put while a text item after the last selectable one is still cut off.
            for ( int i = this.items.length - 1 ; i >= 0 && ! this.items[ i ].enabled ; i-- )
                if ( ( ( this.items[ i ] instanceof TextItem2 ) || ( this.items[ i ] instanceof TextItem ) )
                        && this.isBeyondView( this.items[ i ] ) ) return -3;
            if ( ! ((Widget)this.scrollBar).active && returnSel ){
                for ( int i = 0 ; i < this.items.length ; i++ ) if ( this.items[ i ].enabled ) return this.items[ i ].zOrder;
                return fallbackId;
            }
            return -3;
        }
        return fallbackId;
    }

    
    public final Dimensions getScreenSize  (){
        // Created lazily from the canvas size on first use; sizeChanged replaces it.
        if ( this.screenSize == null ) this.screenSize = new Dimensions( this.getWidth(), this.getHeight() );
        return this.screenSize;
    }
    
    
    /**
     * The new size is stored first because both backdrop.setSize and relayout read getScreenSize.
     */
    public void sizeChanged ( final int width, final int height ){
        this.screenSize = new Dimensions( width, height );
        if ( this.backdrop != null ) this.backdrop.setSize( this.getScreenSize() );
        this.relayout();
        super.sizeChanged( width, height );
    }
    
    
    /**
     * Busy state follows whether the title needs scrolling, so RepaintTask starts or stops
     * scrolling it.
     */
    public final void setTitleText ( final String title ){
        if ( this.titleBar == null ) this.titleBar = new ScrollingText( this.theme );
        this.titleBar.setText( title );
        this.setBusy( this.titleBar.isScrollNeeded() );
    }
    
    public final void setTitleImages ( final Image imgLeft, final Image imgRight, final int spacing, final int iconPosition ){
        if ( this.titleBar != null ) this.titleBar.setImages( imgLeft, imgRight, spacing, iconPosition );
    }
    
    public final String getTitleText (){
        return this.titleBar.text;
    }
    
    public final void selectById ( final int id, final boolean transition ){
        this.selectItem( id, transition, true );
    }
    
    
    /**
     * Does nothing if the focused row already has this id. Otherwise it focuses every enabled row
     * with that id and unfocuses all others, so an unknown or disabled id leaves nothing focused
     * and the highlight cleared. The scroll flag is false when move has already set the scroll
     * position itself.
     */
    private void selectItem ( final int id, final boolean transition, final boolean scroll ){
        if ( this.items == null ) return;
        Widget current;
        if ( ( current = this.getCurrentItem() ) != null && current.zOrder == id ) return;
        current = null;
        for ( int i = 0 ; i < this.items.length ; i++ ){
            if ( this.items[ i ].zOrder == id && this.items[ i ].enabled ){
                ( this.items[ i ] ).setFocused( true );
                current = this.items[ i ];
            } else ( this.items[ i ] ).setFocused( false );
        }
        this.syncSubItems();
        this.setHighlightItem ( current );
        if ( current != null ){
            if ( scroll ) this.scrollToItem( current );
            if ( transition ) this.repaint();
        }
    }
    
    
    /**
     * i is an index into subItems, not a row id.
     */
    public void setSubItemSelected ( final int i, final boolean focused ){
        this.subItems[ i ].setFocused( focused );
    }
    
    
    /**
     * The sub item at index zOrder copies the focus of the row with that zOrder. Rows whose zOrder
     * is negative or past the end are skipped. Any exception quietly ends the sync.
     */
    private void syncSubItems (){
        if ( this.subItems == null || this.items.length <= 0 ) return;
        try {
            for ( int i = 0, id ; i < this.items.length ; i++ )
                if ( ( id = this.items[ i ].zOrder ) >= 0 && id < this.subItems.length ) this.setSubItemSelected ( id, this.items[ i ].focused );
        } catch ( Exception error ){ return; }
    }
    
    
    /**
     * true starts one AnimationTask if none is running. false stops it, and the repaint erases the
     * last animation frame.
     */
    public final void onStateChange ( final boolean state ){
        if ( state ){
            if ( this.scrollTask == null ){
                this.scrollTask = new AnimationTask();
                this.scrollTask.start();
            }
        } else if ( this.scrollTask != null ){
            this.scrollTask.stop();
            this.scrollTask = null;
            this.repaint();
        }
    }
    
    /**
     * Listeners set from outside are only logged, not installed. Commands go through the
     * CommandDispatcher that initialize installs with super.setCommandListener.
     */
    public final void setCommandListener ( final CommandListener commandListener ){
        Application.logError( 45000 );
    }

    
    /**
     * commandHandler exists only after initialize, so this must not be called before it.
     */
    public void setHandler ( final Handler listener ){
        this.commandHandler.listener = listener;
    }

    
    /**
     * Lays out each non-null sub item at the top of the layout only to measure it; relayout
     * positions them for real. An empty array sets the column width to 0 but keeps the previous
     * subItems.
     */
    public final void setSubItems ( final Widget[] items ){
        if ( items.length == 0 ){
            this.contentHeight = 0;
            return;
        }
        int maxHeight = 0;
        this.subItems = items;
        TextPosition layout = this.getLayout();
        for ( int i = 0 ; i < this.subItems.length ; i++ ){
            if ( this.subItems[ i ] != null ){
                ( this.subItems[ i ] ).onEvent( layout );
                maxHeight = Math.max( maxHeight, this.subItems[ i ].hitArea.width );
            }
        }
        this.contentHeight = maxHeight + 4;
    }
    
    public final void drawBackdrop ( final Graphics canvas ){
        this.backdrop.paint( canvas );
    }
    
    
    /**
     * Drawing order: backdrop, then a non-running animation frame, then the title. Next the rows
     * and sub items, clipped to the area below the title and shifted by the scroll position. Then
     * the scroll bar and a running animation frame, and the ButtonPanel last so it sits above
     * everything.
     */
    public void paint ( final Graphics canvas ){
        int viewTop, viewHeight, scrollY;
        Dimensions canvasSize;
        Point backdropLeftTop;
        Rect itemRect;
        Widget item;
        ButtonPanel buttons = null;
        if ( this.items == null || canvas == null || this.theme == null ) return;
        if ( Platform2.isDebugBuild() ) return;
        // The animation thread may clear transition while painting, so it is read once.
        final Animation transition = this.transition;
        // Moves the backdrop widget to the backdrop's current offset before drawing it, so a
        // changed offset shows on the next paint.
        backdropLeftTop = this.backdrop.getOffset();
        ((Widget)this.backdrop).location = backdropLeftTop;
        this.drawBackdrop( canvas );

        if ( transition != null && ! transition.isRunning() && this.transitionVisible ){
            ((Widget)transition).location = backdropLeftTop;
            transition.setBounds( this.backdropX(), this.bodyHeight() );
            transition.paint( canvas );
        }
        canvasSize = this.getScreenSize();
        
        if ( this.titleBar != null ) this.titleBar.paint( canvas );
        // The view starts theme.x pixels below the backdrop top. Example: theme.x 30, backdrop y
        // 0, height 320 gives a clip from 30 with height 290.
        canvas.setClip( 0, viewTop = this.theme.x + backdropLeftTop.y, canvasSize.width,
                        viewHeight = canvasSize.height - viewTop );
        canvas.translate( 0, -(scrollY = this.scrollBar.position) );
        // Converts the view top to content coordinates for the overlap test. With scroll 50, rows
        // are tested against 80 to 370.
        viewTop += scrollY;

        // A NullPointerException ends drawing of the remaining rows, but sub items, the scroll bar
        // and the panel are still drawn.
        try {
            for ( int i = 0 ; i < this.items.length ; i++ ){
                if ( ( item = this.items[ i ] ) == null || ( ( itemRect = item.hitArea ) != null && ! itemRect.overlapsY( viewTop, viewHeight ) ) ) continue;
                // A ButtonPanel is held back and drawn after the scroll offset is undone, so it
                // stays fixed on screen.
                if ( item instanceof ButtonPanel ) buttons = (ButtonPanel)item;
                else                               item.paint( canvas );
            }
        } catch ( final NullPointerException error ){
        }

        if ( this.subItems != null ){
            for ( int i = 0 ; i < this.subItems.length ; i++ ){
                if ( ( item = this.subItems[ i ] ) == null || ( ( itemRect = item.hitArea ) != null && ! itemRect.overlapsY( viewTop, viewHeight ) ) ) continue;
                item.paint( canvas );
            }
        }
        canvas.translate( 0, scrollY );
        // Draw scrollbar indicator
        this.scrollBar.paint( canvas );
        if ( transition != null && transition.isRunning() && this.transitionVisible ){
            ((Widget)transition).location = backdropLeftTop;
            transition.setBounds( this.backdropX(), this.bodyHeight() );
            transition.paint( canvas );
        }
        // Paint menu button panel last
        if ( buttons != null ) buttons.paint( canvas );
    }


    
    /**
     * Backdrop, dispatcher and title bar are created only on the first call; later calls replace
     * only the theme. A later handler must be passed through setHandler.
     */
    public final void initialize (final ProductDescriptor theme, final Handler handler){
        if ( this.backdrop == null ) this.backdrop = new ImageBackground( theme.url, theme.kind, this.getScreenSize() );
        this.theme = theme;
        if ( this.commandHandler == null ){
            this.commandHandler = new CommandDispatcher( handler );
            super.setCommandListener( this.commandHandler );
        }
        if ( this.titleBar == null ) this.titleBar = new ScrollingText( theme );
    }


    
    /**
     * If the row's top is above the view top (theme.x plus backdrop y), scrolls so the top lines
     * up with it, never below 0. Example: top 120, header 30, position 100 gives 20 < 30, so the
     * new position is 90. If instead the bottom passes getVisibleHeight, the bottom lines up with
     * the view's end.
     */
    public final void scrollToItem ( final Widget item ){
        if ( item == null ) return;
        Rect itemRect;
        if ( ( itemRect = item.hitArea ) == null ) return;
        int viewHeight, topY = itemRect.top, bottomY = topY + itemRect.height;
        if ( topY - this.scrollBar.position < this.theme.x + this.backdrop.getOffset().y )
            this.scrollBar.setPosition ( Math.max( 0, -( this.theme.x + this.backdrop.getOffset().y - topY  ) ) );
        else if ( bottomY - this.scrollBar.position > ( viewHeight = this.getVisibleHeight() ) )
            this.scrollBar.setPosition ( bottomY - viewHeight );
    }
    
    /**
     * Commands passed here are dropped; addMenuCommand is the path that registers them.
     */
    public final void addCommand ( final Command command ){
    }
    
    /**
     * A leading "<B>" is stripped from the label. Back commands become Command.BACK with priority
     * 0; others keep their type and take the next id. The dispatcher mapping is recorded before
     * the command is shown.
     */
    public void addMenuCommand ( final UiCommand command, final boolean back ){
        Command addCommand;
        Object objPointer = null;
        final String cmdLabel = command.getShortLabel();
        addCommand = new Command( cmdLabel.startsWith( "<B>" ) ? cmdLabel.substring( 3, cmdLabel.length() ) : cmdLabel,
                                  back ? Command.BACK      : command.type,
                                  back ? 0                 : this.nextCommandId++ );
        this.commandHandler.registerCommand( addCommand, command );
        super.addCommand( addCommand );
    }
    
    
    public final void attachCommands (){
        // Delegates to the dispatcher with this canvas; nothing happens before initialize.
        if ( this.commandHandler != null ) this.commandHandler.removeCommands( this );
    }
    
    
    /**
     * Built once from the backdrop offset and size and the theme margins. The cursor is reset to
     * the top on every call, so each caller lays out from the top.
     */
    private TextPosition getLayout (){
        if ( this.layout == null ){
            Point backdropLeftTop = this.backdrop.getOffset();
            Dimensions contentSize = this.backdrop.getSize();
            this.layout = new TextPosition ( 
                backdropLeftTop.x + this.theme.priceCode, 
                backdropLeftTop.y + this.theme.x, 
                contentSize.width - ( this.theme.priceCode + this.theme.priceCount ),
                contentSize.height - ( this.theme.x + this.footerHeight ) - this.getTopInset(),
                contentSize, backdropLeftTop,
                this.getScreenSize(), this.getTopInset()
            );
        }
        this.layout.cursorY = this.layout.y;
        return this.layout;
    }

    
    public void refresh (){
        // serviceRepaints blocks until the queued paint is done, which keeps the animation and
        // repaint threads in step with the screen.
        this.repaint();
        this.serviceRepaints();
    }

    
    /**
     * Moves the scroll position by 20 px. Returns true only if the position actually changed;
     * always false while the scroll bar is inactive.
     */
    private boolean nudgeScroll ( final boolean up ){
        if ( ! ((Widget)this.scrollBar).active ) return false;
        final int oldPosition = this.scrollBar.position;
        this.scrollBar.setPosition( up ? this.scrollBar.position - 20 
                                       : this.scrollBar.position + 20 );
        return this.scrollBar.position != oldPosition;
    }
    
    /**
     * Recomputes every position from scratch: the title bounds, the sub item column, each row and
     * its sub item, and finally the scroll range. It is skipped while the screen width is 0.
     */
    public void relayout (){
        if ( this.items == null || this.getScreenSize().width == 0 ) return;
        Point backdropLeftTop;
        int backdropWidth, itemStartY, iconStartY, itemHeight, rowHeight;
        Widget item, iconItem;
        Rect boundingRect, itemRect;
        TextPosition layout;
        Font menuFont;
        
        this.layout = null;
        layout = this.getLayout();
        backdropLeftTop = this.backdrop.getOffset();
        backdropWidth = this.backdrop.getSize().width;

        this.titleBar.setBounds( backdropLeftTop.x, backdropLeftTop.y, backdropWidth );
        this.setBusy( this.titleBar.isScrollNeeded() );
        // Reserves the sub item column on the left before any row is laid out.
        if ( this.contentHeight != 0 && this.subItems != null ) layout.shrinkLeft( this.contentHeight );
        this.scrollBar.onEvent( layout );
        int lastSubItemId = 0;
        menuFont = (Font)Platform2.getInstance().getResource( "mediumPlainFont" );
        // Each row is laid out at the cursor, then its sub item right after it. The sub item is
        // then pulled back beside the row, and the cursor is set past the taller of the two.
        for ( int i = 0 ; i < this.items.length ; i++ ){
            itemStartY = layout.cursorY;
            ( item = this.items[ i ] ).onEvent( layout );
            if ( this.items[ i ] instanceof TextItem ) ( (TextItem)this.items[ i ] ).setHorizontalBounds ( backdropLeftTop.x, backdropWidth );
            // Sub items are consumed in array order, one per non-separator item, regardless of
            // zOrder. A null entry leaves its item without a sub item; items past the end get none.
            if ( this.subItems != null && ( ! ( this.items[ i ] instanceof SeparatorLine ) ) && lastSubItemId < this.subItems.length && this.subItems[ lastSubItemId++ ] != null ) {
                iconItem = this.subItems[ lastSubItemId - 1 ];
                iconStartY = layout.cursorY;
                iconItem.onEvent( layout );
                itemHeight = iconStartY - itemStartY;
                rowHeight = layout.cursorY - iconStartY;
                ( boundingRect = iconItem.hitArea ).left = boundingRect.left - this.contentHeight;
                if ( iconItem instanceof IconWidget ){
                    final int iconHeight = ((IconWidget)iconItem).getHeight();
                    // Centres the icon on one menu-font line. Example: font 16, icon 28 gives
                    // (16-28)/2+1 = -5, so the icon starts 5 px above the row. A 28 px row against
                    // a 20 px item moves the item down 4.
                    boundingRect.top = item.hitArea.top + ( menuFont.getHeight() - iconHeight ) / 2 + 1;
                    if ( iconHeight > rowHeight ) rowHeight = iconHeight;
                    // Center the item vertically against a taller icon.
                    if ( rowHeight > itemHeight ){
                        itemRect = item.hitArea;
                        itemRect.top += ( rowHeight - itemHeight ) / 2;
                        this.items[ i ].hitArea = itemRect;
                    }
                } else boundingRect.top = this.items[ i ].hitArea.top;
                // Keeps the next row below both the item and its sub item, even when the icon is
                // shorter than the item.
                layout.cursorY = Math.max( iconStartY, itemStartY + rowHeight );
                iconItem.hitArea = boundingRect;
            }
        }
        // When the content fits in the visible height, the scroll bar is turned off with range 0.
        // Example: last row ends at 400 with 278 visible gives an active range (400, 278).
        if ( this.items.length > 0 ){
            item = this.items[ this.items.length - 1 ];
            // A trailing ButtonPanel sets trailingInset, and the range is measured to the row
            // before it. A lone panel is measured itself.
            if ( item != null && item instanceof ButtonPanel ){
                this.trailingInset = ((Widget)item).hitArea.height;
                if ( this.items.length > 1 ) item = this.items[ this.items.length - 2 ];
            }
            int listEnd = item.hitArea.top + item.hitArea.height;
            int visibleHeight = this.getVisibleHeight();
            int rangeEnd, rangeView;
            if ( listEnd <= visibleHeight ){
                ((Widget)this.scrollBar).active = false;
                rangeEnd = 0;
                rangeView = 0;
            } else {
                ((Widget)this.scrollBar).active = true;
                rangeEnd = listEnd;
                rangeView = visibleHeight;
            }
            this.scrollBar.setRange( rangeEnd, rangeView );
        }
        // Hands the focused row to RepaintTask again, since the layout may have moved it.
        this.setHighlightItem( this.getCurrentItem() );
    }
    
    
    /**
     * Scrolls the focused row into view, except a ButtonPanel, and lays out again if the canvas
     * size changed while hidden. hideNotify cleared repaintTask, so setBusy and setHighlightItem
     * start a fresh thread here.
     */
    public void showNotify (){
        super.showNotify();
        Widget curItem;
        if ( ( curItem = this.getCurrentItem() ) != null && ! ( curItem instanceof ButtonPanel ) ) this.scrollToItem( curItem );
        Dimensions bounds;
        if ( this.backdrop != null && ( ( bounds = this.backdrop.size ).width != this.getWidth() || bounds.height != this.getHeight() ) )
            this.sizeChanged( this.getWidth(), this.getHeight() );
        if ( this.titleBar != null ) this.setBusy( this.titleBar.isScrollNeeded() );
        this.setHighlightItem( curItem );
    }
    
    
    public final int getVisibleHeight (){
        // Example: backdrop 320, footer 2, top inset 0, panel 40 gives 278.
        return this.backdrop.getSize().height - this.footerHeight - this.getTopInset() - this.trailingInset;
    }
    
    
    /**
     * Subclasses may override; the value is subtracted from layout height, visible height and body
     * height.
     */
    public int getTopInset (){
        return 0;
    }

    
    private int backdropX (){
        return Math.max ( 0, this.backdrop.getOffset().x );
    }
    
    
    private int bodyHeight (){
        return this.getScreenSize().height - this.getTopInset();
    }
    
    
    public final Widget getItemAt ( final int x, final int y ){
        // Converts screen y to content y: y minus backdrop top plus scroll. Example: y 150, top
        // 20, scroll 60 gives 190. It reads the hit range from the cached layout.
        final int scrollY = y - ( this.backdrop.getOffset().y - this.scrollBar.position );
        if ( x < this.layout.hitLeft || x >= ( this.layout.hitLeft + this.layout.hitWidth ) ) return null;
        for ( int i = 0 ; i < this.items.length ; i++ ){
            if ( this.items[ i ].enabled && this.items[ i ].hitArea.containsY( scrollY ) ){
                return this.items[ i ];
            }
        }
        return null;
    }
    
    
    /**
     * Moves the thumb only while a drag that pointerPressed started is in progress.
     */
    public void pointerDragged ( final int x, final int y ){
        if ( ! this.enabled ) return;
        if ( this.scrollBar.isDragging() ) if ( this.scrollBar.dragTo( y ) ) this.repaint();
    }
    
    
    /**
     * Ends a thumb drag. Otherwise, outside cursor mode, fires onFireReleased only when the
     * released-on row is the focused one, so the first tap focuses and a second tap activates.
     */
    public void pointerReleased ( final int x, final int y ) {
        if ( ! this.enabled ) return;
        if ( this.scrollBar.isDragging() ) this.scrollBar.clearDrag();
        else if ( ! this.cursorMode ){
            Widget currentItem;
            if ( ( currentItem = this.getItemAt( x, y ) ) == null ) return;
            for ( int i = 0 ; i < this.items.length ; i++ )
                if ( ( this.items[ i ] ).focused && this.items[ i ] == currentItem ){
                    this.onFireReleased();
                    break;
                }
        }
    }
    
    
    /**
     * A press on the thumb starts a drag, and a press elsewhere in the track pages toward y. Off
     * the track, the tapped row becomes the only focused row and is shown at once. In cursor mode
     * it also fires.
     */
    public void pointerPressed ( final int x, final int y ){
        if ( ! this.enabled ) return;
        if ( this.scrollBar.isInTrack( x, y ) ){
            if ( this.scrollBar.isOnThumb( x, y ) ) this.scrollBar.startDrag( y );
            else {
                this.scrollBar.clearDrag();
                this.scrollBar.pageTowards( y );
                this.repaint();
            }
        } else {
            this.scrollBar.clearDrag();
            Widget currentItem;
            if ( ( currentItem = this.getItemAt( x, y ) ) == null ) return;
            boolean selected;
            for ( int i = 0 ; i < this.items.length ; i++ ){
                ( this.items[ i ] ).setFocused( selected = this.items[ i ] == currentItem );
                if ( selected ) this.setHighlightItem( this.items[ i ] );
            }
            this.syncSubItems();
            this.refresh();
            if ( this.cursorMode ) this.onFire();
        }
    }
    
    
    public final void setAnimationDelay ( final long millis ){
        // AnimationTask.start sets the delay from the animation itself, so this only changes it
        // after the task has started.
        if ( this.scrollTask != null ) this.scrollTask.delay = millis;
    }

    // Returns 0 for key codes the device rejects.
    public static int getSafeGameAction ( final Canvas canvas, final int key ){
        try {
            return canvas.getGameAction( key );
        } catch ( IllegalArgumentException error ){
            return 0;
        }
    }

    
    /**
     * keyHeld is cleared so the release of a single press can move focus outside cursor mode.
     */
    public void keyPressed ( final int key ){
        this.keyHeld = false;
        switch ( getSafeGameAction( this, key ) ){
            case Canvas.RIGHT:      this.onRight(); break;
            case Canvas.LEFT:       this.onLeft(); break;
            case Canvas.FIRE:       this.onFire(); break;
            case Canvas.DOWN:       this.focusNext(); break;
            case Canvas.UP:         this.focusPrevious(); break;
            case Canvas.GAME_C:
            case Canvas.GAME_D:
            default:                break;

        }
    }
    
    
    public void onRight (){
    }
    
    
    public void onLeft (){
    }
    
    
    /**
     * Hook for subclasses; keyPressed calls it on FIRE, and pointerPressed calls it in cursor
     * mode.
     */
    public void onFire (){
        
    }
    
    
    /**
     * Moves on key press only in cursor mode; releaseNext covers the other mode.
     */
    public final void focusNext (){
        if ( this.enabled && this.cursorMode ) this.move( true, false );
    }
    
    
    public final void focusPrevious (){
        if ( this.enabled && this.cursorMode ) this.move( false, false );
    }
    
    
    /**
     * Repeats move focus through repeatNext and repeatPrevious, and mark the key as held.
     */
    public void keyRepeated ( final int key ){
        this.keyHeld = true;
        switch ( getSafeGameAction( this, key ) ){
            case Canvas.UP:         this.repeatPrevious(); break;
            case Canvas.RIGHT:
            case Canvas.LEFT:       break;
            case Canvas.DOWN:       this.repeatNext(); break;
            case Canvas.FIRE:
            case Canvas.GAME_C:
            case Canvas.GAME_D:
            default:            break;
        }
    }
    
    
    /**
     * enableScroll true makes move stop at the list end instead of wrapping.
     */
    public final void repeatNext (){
        if ( this.enabled && this.repeatEnabled ) this.move( true, true );
    }
    
    
    public final void repeatPrevious (){
        if ( this.enabled && this.repeatEnabled ) this.move( false, true );
    }
    
    
    /**
     * keyHeld is cleared only after dispatch, so the release handlers still see whether the key
     * auto-repeated.
     */
    public void keyReleased ( final int key ){
        switch ( getSafeGameAction( this, key ) ){
            case Canvas.RIGHT:      this.onRightReleased(); break;
            case Canvas.LEFT:       this.onLeftReleased(); break;
            case Canvas.FIRE:       this.onFireReleased(); break;
            case Canvas.DOWN:       this.releaseNext(); break;
            case Canvas.UP:         this.releasePrevious(); break;
            case Canvas.GAME_C:
            case Canvas.GAME_D:
            default:                break;

        }
        this.keyHeld = false;
    }
    
    
    public void onRightReleased (){
    }
    
    
    public void onLeftReleased (){
    }
    
    
    /**
     * Hook for subclasses; called on FIRE release and by a tap on the already focused row.
     */
    public void onFireReleased (){
        
    }
    
    
    /**
     * Outside cursor mode, focus moves on release, unless repeats already moved it while the key
     * was held.
     */
    public final void releaseNext (){
        if ( this.enabled && ( ! this.cursorMode ) && ( ! this.keyHeld ) )
            this.move( true, false );
    }
    
    
    public final void releasePrevious (){
        if ( this.enabled && (! this.cursorMode ) && ( ! this.keyHeld ) )
            this.move( false, false );
    }
    
    
    public void tickTransition (){
        // Reads the field once because AnimationTask.stop may null it from another thread.
        final Animation current = this.transition;
        if ( current != null ) current.start();
    }
    
    
    private boolean isBeyondView ( final Widget item ){
        // Bottom of the item in view coordinates, compared with the visible height.
        int itemEndY = item.hitArea.top + item.hitArea.height - this.scrollBar.position;
        return itemEndY > this.getVisibleHeight() ? true : false;
    }
    
    
    /**
     * Picks the next or previous target. A target far off screen is reached by scrolling 20 px
     * instead of jumping. With no target it scrolls if it can, otherwise wraps to the other end.
     * Repeated keys never wrap.
     */
    private void move ( boolean findNext, final boolean enableScroll ){
        int itemId = findNext ? this.findNextId( false ) : this.findPreviousId( false ), lastId = -3;
        Widget item = null;
        boolean reverse = false;
        if ( itemId != -3 && ((Widget)this.scrollBar).active ){
            for ( int i = 0 ; i < this.items.length ; i++ ){
                if ( this.items[ i ].zOrder == itemId ){
                    item = this.items[ i ];
                    break;
                }
            }

            if ( item != null ){
                Rect                area = item.hitArea;
                final int           pos = this.scrollBar.position;
                
                if ( findNext ){
                    if ( pos != this.scrollBar.getMaxPosition() 
                            || ( ! item.focused && this.getCurrentId() != -3 ) ){
                        // Example: theme.x 30, backdrop y 0, pos 100, visible 278 gives a limit of
                        // 428. A target top of 450 means scroll instead of selecting it.
                        if ( area.top > ( this.theme.x + this.backdrop.getOffset().y + pos + this.getVisibleHeight() ) + 20 )
                            itemId = -3;                    
                    } else reverse = true;
                } else {
                    // At the top, once something is focused or the target is focused, the distance
                    // check is skipped and reverse lets the target be selected directly.
                    if ( pos != 0 || ( ! item.focused && this.getCurrentId() != -3 ) ){
                        if ( ( area.top + area.height ) < ( this.theme.x + this.backdrop.getOffset().y + pos ) - 20 )
                            itemId = -3;
                    } else reverse = true;
                }
                if ( itemId == -3 && ! reverse ){
                    this.nudgeScroll( ! findNext );
                    this.repaint();
                    return;
                }
            }
        }
        // -3 here means no target, or one too far away with no room left to scroll. The scroll
        // nudge is tried first.
        if ( itemId == -3 ){
            if ( this.nudgeScroll( ! findNext ) ){
                this.repaint();
                return;
            }
            if ( enableScroll ) return;
            if ( findNext ){
                // Wraps to the top; the backward loop without break leaves the first enabled row.
                // It is dropped if it starts below the view.
                this.scrollBar.setPosition( 0 );
                item = null;
                for ( int i = this.items.length - 1 ; i >= 0 ; i-- )
                    if ( this.items[ i ].enabled ) item = this.items[ i ];
                if ( item != null ){
                    if ( ((Widget)this.scrollBar).active ){
                        final Rect area = item.hitArea;
                        final int pos2 = this.theme.x + this.backdrop.getOffset().y + this.getVisibleHeight();
                        if ( area.top > pos2 ) item = null;
                    }
                }
                lastId = item != null ? item.zOrder : -3;
                findNext = false;
            } else {
                // Wraps to the bottom and takes the last enabled row, dropped if it lies wholly
                // above the view.
                this.scrollBar.setPosition( this.scrollBar.getMaxPosition() );
                item = null;
                for ( int i = this.items.length - 1 ; i >= 0 ; i-- )
                    if ( this.items[ i ].enabled ){
                        item = this.items[ i ];
                        break;
                    }
                if ( item != null ){
                    if ( ((Widget)this.scrollBar).active ){
                        final Rect area = item.hitArea;
                        final int pos3 = this.theme.x + this.backdrop.getOffset().y + this.scrollBar.position;
                        if ( area.top + area.height <= pos3 ) item = null;
                    }
                }
                lastId = item != null ? item.zOrder : -3;
                findNext = false;
            }
            // scroll is false because the position was just set; if no row qualified, -3 matches
            // nothing and focus is cleared.
            this.selectItem( lastId, findNext, false );
            this.repaint();
        } else if ( itemId != -1 ) this.selectById( itemId, true );
    }

    
    /**
     * Starts a RepaintTask only when scrolling is wanted and none exists. An existing task just
     * switches scrolling and stops itself when nothing is left to animate.
     */
    public final void setBusy ( final boolean bubble ){
        if ( this.repaintTask != null )
            this.repaintTask.setScrolling( bubble );
        else if ( bubble )
            this.repaintTask = new RepaintTask( bubble );
    }
    
    
    public void hideNotify (){
        // The task's stop also clears repaintTask, so showNotify creates a new thread.
        if ( this.repaintTask != null ) this.repaintTask.stop();
        super.hideNotify();
    }

    
    /**
     * A row that cannot take focus counts as no highlight. A task is created only when there is a
     * row to animate.
     */
    public final void setHighlightItem ( Widget item ){
        if ( item != null && ! item.isFocusable() ) item = null;
        if ( this.repaintTask != null ){
            this.repaintTask.setItem( item );
            return;
        }
        if ( item != null ){
            final Widget highlighted = item;
            this.repaintTask = new RepaintTask( false );
            this.repaintTask.setItem( highlighted );
        }
    }

    // Runs the busy animation until it is stopped or removed.
    private final class AnimationTask implements Runnable {
        /**
         * Sleep between frames; start replaces it with the animation's count.
         */
        public long delay = 100L;
        private boolean stopped = false;
        
        
        /**
         * Builds the animation from the skin's "animation.gprs" resource at the backdrop x and
         * body height, then starts the thread that plays it.
         */
        public final void start (){
            TrackList gprsIcon;
            gprsIcon = (TrackList)SkinRegistry.getInstance().getResource( "animation.gprs" );
            MenuCanvas.this.transition = Animation.create( gprsIcon, MenuCanvas.this.backdropX(), MenuCanvas.this.bodyHeight() );
            ((Widget)MenuCanvas.this.transition).visible = true;
            this.delay = gprsIcon.count;
            new Thread( this ).start();
        }
        
        /**
         * Clearing transition ends the run loop and stops paint from drawing the animation.
         */
        public final void stop (){
            this.stopped = true;
            MenuCanvas.this.transition = null;
        }
        
        /**
         * Each pass advances the animation and waits for the repaint to finish before sleeping.
         */
        public final void run (){
            while ( ! this.stopped && MenuCanvas.this.transition != null ){
                MenuCanvas.this.tickTransition();
                MenuCanvas.this.refresh();
                try { Thread.sleep( this.delay ); } catch ( Exception error ){}
            }
        }
    }

    // Periodically scrolls the title and animates the highlighted item.
    private final class RepaintTask implements Runnable {
        /**
         * scrolling drives title scrolling; item is the highlighted row to pulse.
         */
        private boolean stopped = false, scrolling = false;
        private Widget    item = null;
        private int delayMs = 500;
        
        /**
         * Construction also starts the thread, so creating the task starts it.
         */
        RepaintTask ( final boolean scrolling ){
            this.scrolling = scrolling;
            new Thread ( this ).start();
        }
        
        /**
         * The task stops itself once it has neither a row nor title scrolling left.
         */
        public final void setItem ( final Widget item ) {
            this.item = item;
            if ( ! this.scrolling && item == null ) this.stop();
        }

        public final void setScrolling ( final boolean state ){
            this.scrolling = state;
            if ( ! state && this.item == null ) this.stop();
        }
        
        
        /**
         * Sleeps first, so the first tick comes after delayMs, and checks stopped after each
         * sleep. An interrupted sleep is logged and ends the thread. Each tick scrolls the title,
         * pulses the row and repaints.
         */
        public final void run (){
            while ( true ){
                try { Thread.sleep( this.delayMs ); } catch ( Exception exception ){ Application.logError( 742754273, exception ); return; }
                if ( this.stopped ) return;
                if ( this.scrolling ) MenuCanvas.this.titleBar.scroll();
                if ( this.item != null ) this.item.onActivate();
                MenuCanvas.this.repaint();
            }
        }
        
        
        /**
         * The outer reference is cleared first, so a later setBusy or setHighlightItem builds a
         * new task; this thread exits at its next wake.
         */
        public final void stop (){
            MenuCanvas.this.repaintTask = null;
            this.stopped = true;
        }
    }
}
