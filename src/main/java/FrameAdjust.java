import javax.microedition.lcdui.Graphics;

/** A widget which advances the current line by a margin */

public final class FrameAdjust extends Widget
{
    private int margin=4;
    
    public FrameAdjust(int margin)
    {
        super(-3);
        this.margin=margin;
    }
    
    public final void onEvent(TextPosition data)
    {
         // The hit area covers the margin strip at the current position. The cursor then moves
         // down by the same margin.
         hitArea=new Rect(data.x,data.y,data.width,margin);
         data.advance(margin);
    }

    public final void paint(Graphics g) {}
}
