import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An animation that cycles through the images listed in its TrackList. */
public final class AnimatedImage extends Animation {
	/** Stores which image is next. */
	private int frameIndex = 0;
	
	/** Contains the complete animation. */
	private Image[] frames = null;
	
	private boolean paused = false;
	
	private TrackList animation = null;
	
	public AnimatedImage (ConfigElement data) {
		animation = (TrackList) data;
		
		// initialize the complete sequence
		frames = new Image [animation.items.length];
		for (int i = 0; i < frames.length; i++)
			frames [i] = ImageCache.loadImage (animation.items [i]);
		
		// initial bounds
		setBounds (animation.firstValue, animation.secondValue);
	}
	
	/** Sets the bounds at the given position with the size of the first
		frame. */
	public final void setBounds (int left, int top) {
		hitArea = new Rect (left, top, frames [0].getWidth (),
			frames [0].getHeight ());
	}
	
	/** Advances to the next frame unless paused. */
	public final void start () {
		if (frames == null)
			return; // not initialized
		
		if (paused == true)
			return;
		
		frameIndex++; frameIndex %= frames.length;
	}

	/** Draws the current frame if visible. */
	public final void paint (Graphics g) {
		if (!visible)
			return;
		if (g == null)
			return; // no graphics or no UI displayed
		
		if (frames == null)
			return;
			
		g.drawImage (frames [frameIndex], super.position.left +
			animation.firstValue, super.position.top + animation.secondValue,
			Graphics.LEFT | Graphics.TOP);
	}
	
	/** Always returns false. */
	public final boolean isRunning ()
		{ return false; }
}
