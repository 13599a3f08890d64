/**
 * Base for animated widgets, with a factory. create picks the subclass by an exact match on the
 * track list's title. Only the AnimatedProgressbar variant receives the two ints. Any other title
 * throws IllegalArgumentException. Subclasses supply bounds, start and running state.
 */
public abstract class Animation extends Widget {
	public static Animation create(TrackList paramTrackList, int paramInt1, int paramInt2) {
		if (paramTrackList.title.equals("AnimationFromSeveralImageFiles")) {
			return new AnimatedImage(paramTrackList);
		}
		if (paramTrackList.title.equals("AnimatedProgressbar")) {
			return new ScrollingBanner(paramTrackList, paramInt1, paramInt2);
		}
		if (paramTrackList.title.equals("AnimationFromOneImageFile")) {
			return new SpriteAnimation(paramTrackList);
		}
		if (paramTrackList.title.equals("AnimatedPushButton")) {
			return new SpriteAnimation2(paramTrackList);
		}
		throw new IllegalArgumentException("unknown animation type " + paramTrackList.title);
	}

	public abstract void setBounds(int paramInt1, int paramInt2);

	public abstract void start();

	public abstract boolean isRunning();
}
