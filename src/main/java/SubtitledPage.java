/**
 * Screen with a banner title and an optional info label. It can add blank, non-selectable spacer
 * rows, and it resets the idle timer on every key press before the normal key handling runs.
 */
public class SubtitledPage
extends ItemScreen {
    public SubtitledPage(String title, String info, ResultHandler back, TrackHeader theme) {
        super.initialize(theme, back);
        super.showBanner(title);
        if (info != null) {
            TextLabel2 item = new TextLabel2(super.theme, info);
            super.addItem(item);
        }
    }

    /**
     * The spacer is a single space with highlight, active and selectable all off, so focus moves
     * past it.
     */
    public final TextLabel2 addSpacer() {
        TextLabel2 spacer = new TextLabel2(super.theme, " ");
        spacer.setHighlighted(false);
        spacer.setActive(false);
        ((ListItem)spacer).selectable = false;
        super.addItem(spacer);
        return spacer;
    }

    @Override
    public void keyPressed(int keyCode) {
        UiManager.getInstance().resetIdleTimer();
        super.keyPressed(keyCode);
    }
}
