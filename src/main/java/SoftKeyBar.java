/*
 * Draws a one-line bar with two soft-key labels along the bottom of the content area, and maps key
 * codes and touch points to the Command bound to each side. The static create method reads the bar
 * style and the two hardware key codes once. It returns null unless both are available, and
 * instances size their command and pressed arrays from those key codes. Slots 0 and 1 are painted
 * left and right, or swapped when the right soft key acts as back. Key and pointer lookups set a
 * pressed flag per slot, and paint uses it to highlight that label.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SoftKeyBar extends ListItem {
    /**
     * Set by the first create call so the configuration lookups run only once, even when they find
     * nothing.
     */
    public static boolean initialized = false;

    /**
     * Hardware codes of the left and right soft keys, in that order; null until create finds both.
     */
    public static int[] keyCodes;

    /**
     * Shared style for every bar, holding the font key and the three colours the constructor
     * copies.
     */
    public static SoftkeyBarItem config;

    /**
     * A value of -1 means paint fills no background.
     */
    private int backgroundColor;

    public int textColor;

    public int highlightColor;

    private Font defaultFont;

    /**
     * When set, overrides the configured font for every bar at its next initFont call.
     */
    private static Font defaultFontShared = null;

    public Command[] commands;

    private boolean[] pressed;

    private int backKeyCode;

    public boolean skRightIsBack;

    public static void setDefaultFont(Font value) {
        defaultFontShared = value;
    }

    /**
     * Prefers the shared font over the one named in config, so config must already be set when no
     * shared font exists.
     */
    private void initFont()
    {
        if (defaultFontShared != null) {
            defaultFont = defaultFontShared;
        }
        else {
            defaultFont = UiManager.getFont(config.fontKey);
        }
    }

    public SoftKeyBar()
    {
        initFont();

        this.backgroundColor = config.backgroundColor;
        this.textColor = config.textColor;
        this.highlightColor = config.highlightColor;

        // One slot per soft key; paint reads slots 0 and 1, so it relies on at least two key
        // codes, as create supplies.
        this.commands = new Command[keyCodes.length];
        this.pressed = new boolean[keyCodes.length];

        // This local shadows the static style field for the rest of the constructor.
        AppConfig config = AppBase.getInstance().config;
        // A value of 0 means there is no separate hardware back key.
        this.backKeyCode = config.getInt("hardkey.backChar", 0);
        this.skRightIsBack = config.getBoolean("hardkey.skRightIsBack", true);
    }

    public final int getFontHeight()
    {
        return defaultFont.getHeight();
    }

    public final void clearCommands()
    {
        for (int i=0; i < commands.length; i++) {
            commands[i] = null;
            pressed[i] = false;
        }
    }

    public final void addCommand(Command cmd)
    {
        // Stops at the first match: a slot already holding cmd, an empty slot, or a slot whose
        // command has a larger priority value than cmd, which cmd then takes.
        for (int i=0; i < commands.length; i++) {
            if (commands[i] == cmd) {
                // command already bound
                break;
            }
            if (commands[i] == null) {
                commands[i] = cmd;
                break;
            }
            if (cmd.getPriority() < commands[i].getPriority()) {
                for (int j=i+1; j < commands.length; j++) {
                    commands[j] = commands[j-1];
                }
                commands[i] = cmd;
                break;
            }
        }
    }

    public final void removeCommand(Command cmd)
    {
        int removeCount = 0;
        // Compacts the array: each later command moves left by the number removed so far, e.g. [A,
        // B] with A removed becomes [B, null].
        for (int i=0; i < commands.length; i++) {
            if (commands[i] == cmd) {
                commands[i] = null;
                removeCount++;
            }
            else if (removeCount > 0) {
                commands[i-removeCount] = commands[i];
                commands[i] = null;
            }
        }
    }

    public final Command commandForKey(int keyCode, boolean press)
    {
        for (int i=0; i < keyCodes.length; i++) {
            // With skRightIsBack the key codes are scanned in reverse, so the right key
            // (keyCodes[1]) matches at i = 0 and returns slot 0, which paint draws on the right.
            int index = skRightIsBack ? (keyCodes.length - i - 1) : i;
            if (keyCodes[index] == keyCode) {
                pressed[i] = press;
                return commands[i];
            }
        }

        // A dedicated back key marks only slots that hold a BACK command as pressed, and returns
        // the first such command.
        if (backKeyCode != 0 && keyCode == backKeyCode) {

            for (int i=0; i < commands.length; i++) {
                pressed[i] = press && commands[i] != null && (commands[i].getCommandType() == Command.BACK);
            }
            for (int i=0; i < commands.length; i++) {
                if (commands[i] != null && commands[i].getCommandType() == Command.BACK) {
                    return commands[i];
                }
            }
        }
        return null;
    }

    public final Command commandAtPoint(int x, int y, boolean press)
    {
        Bounds bounds = this.bounds;

        if (bounds != null && bounds.contains(x, y)) {
            // This is the absolute x of the bar's midpoint, not a width; a point exactly on it
            // counts as the left side.
            int halfWidth = bounds.x + bounds.width / 2;
            boolean leftSide = (x <= halfWidth);
            int index;
            if (leftSide) {
                index = skRightIsBack ? 1 : 0;
            }
            else {
                index = skRightIsBack ? 0 : 1;
            }
            if (index < commands.length) {
                // A release returns a command only when that side was pressed, so sliding onto the
                // other side before releasing yields null.
                if (press || pressed[index]) {
                    pressed[index] = press;
                    return commands[index];
                }
            }
        }
        return null;
    }

    public final void clearPressed()
    {
        for (int i=0; i < pressed.length; i++) {
            pressed[i] = false;
        }
    }

    public final void handleEvent(ScrollState state)
    {
        // Reads the font again so that a shared font set after construction takes effect here.
        initFont();
        int fontHeight = getFontHeight();
        // Places the bar on the last font-height row of the content area, e.g. originY 0,
        // contentHeight 320 and fontHeight 20 give y 300 and height 20.
        bounds = new Bounds(state.originX, state.originY + state.contentHeight - fontHeight,
                            state.contentWidth, fontHeight);
    }

    public final void setBounds(int originX, int originY, int contentWidth, int contentHeight)
    {
        bounds = new Bounds(originX, originY, contentWidth, contentHeight);
    }

    public final void paint(Graphics g)
    {
        Bounds bounds = this.bounds;

        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }

        String left = null, right = null;
        boolean lpress = false;
        boolean rpress = false;

        if (commands[0] != null) left = commands[0].getLabel();
        lpress = pressed[0];

        if (commands[1] != null) right = commands[1].getLabel();
        rpress = pressed[1];

        // Swapping keeps slot 0 on the right edge when the right key is back, matching
        // commandForKey and commandAtPoint.
        if (skRightIsBack) {
            String tmp = left;
            left = right;
            right = tmp;

            boolean tmpPress = lpress;
            lpress = rpress;
            rpress = tmpPress;
        }

        g.setFont(defaultFont);

        if (left != null) {
            g.setColor(lpress ? highlightColor : textColor);
            // The added spaces pad the labels away from the bar's edges.
            g.drawString(" " + left, bounds.x, bounds.y, Graphics.LEFT | Graphics.TOP);
        }

        if (right != null) {
            g.setColor(rpress ? highlightColor : textColor);
            g.drawString(right + " ", bounds.x + bounds.width, bounds.y, Graphics.RIGHT | Graphics.TOP);
        }

        // Paint the center softkey
        if (AppBase.hasString("softkey.center")
            && (left != null || right != null))
        {
            String center;
            // The center label is skipped when it equals either side label, so the same text is
            // never drawn twice.
            if (!(center = AppBase.getString("softkey.center")).equals(left) &&
               !center.equals(right))
            {
                g.setColor(textColor);
                g.drawString(center, bounds.x + bounds.width / 2, bounds.y,
                             Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    public static SoftKeyBar create()
    {
        PageFactory factory;

        // Runs the lookups only once; a config or keyCodes value assigned beforehand is kept.
        if (!initialized) {
            initialized = true;

            if (config == null) {
                if ((factory = PageFactory.getInstance()).contains("softkeyBar.default")) {
                    config = (SoftkeyBarItem)factory.getItem("softkeyBar.default");
                }
            }
            if (keyCodes == null) {
                AppConfig appConfig = AppBase.getInstance().config;
                int left = appConfig.getInt("hardkey.skLeft", 0);
                int right = appConfig.getInt("hardkey.skRight", 0);
                // Both codes must be nonzero, otherwise keyCodes stays null and every create
                // returns null.
                if (left != 0 && right != 0) {
                    keyCodes = new int[2];
                    keyCodes[0] = left;
                    keyCodes[1] = right;
                }
            }
        }

        return (keyCodes != null && config != null) ? new SoftKeyBar() : null;
    }
}
