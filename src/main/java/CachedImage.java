/*
 * Wraps encoded image bytes and decodes them into an lcdui Image only when getImage is first
 * called, then drops the bytes. If decoding or resizing fails, the error is logged and a shared
 * fallback image, loaded once from a resource, is used instead. Scaled copies are built by
 * nearest-neighbour sampling. A single static slot remembers the last cached image so that
 * findCached can return it by name.
 */
import javax.microedition.lcdui.Image;

public final class CachedImage {

	private String name;
	private byte[] data;
	private int offset;
	private int length;
	private Image image;

	private static Image outOfMemoryImage = null;
	private static CachedImage lastImage = null;

	private static Image getOutOfMemoryImage() {
		if (outOfMemoryImage == null) {
			outOfMemoryImage = ImageCache.loadImage("/OutOfMemory.png");
		}
		return outOfMemoryImage;
	}

	public final void releaseData() {
		this.data = null;
		// Because image is now non-null, getImage returns the placeholder and never decodes again.
		this.image = ImageCache.placeholder;
	}

	public CachedImage() {
		this.image = ImageCache.placeholder;
	}

	public static void cacheImage(CachedImage image) {
		// Images that fell back to the out-of-memory image are not remembered, so a later
		// findCached for their name returns null.
		lastImage = (image == null || image.getImage() == getOutOfMemoryImage()) ? null : image;
	}

	public static CachedImage findCached(String name) {
		return (lastImage != null && lastImage.name != null && lastImage.name.equals(name)) ? lastImage : null;
	}

	public CachedImage(String name, byte[] data, int offset, int length) {
		this.name = name;
		this.data = data;
		this.offset = offset;
		this.length = length;
		// Loads the shared fallback image now, so it exists before any decode is attempted.
		getOutOfMemoryImage();
	}

	public CachedImage(String name, byte[] data) {
		this(name, data, 0, data.length);
	}

	public final int getWidth2() {
		return getImage().getWidth();
	}

	public final int getHeight2() {
		return getImage().getHeight();
	}

	public final Image getImage() {

		if(image == null){
			if(data == null) {
				image = ImageCache.placeholder;
			}else try{
				image = Image.createImage(data,offset,length);
				// The bytes are dropped after a successful decode; image stays non-null, so each
				// instance decodes at most once.
				data = null;
			}
			catch(Throwable e){
				Application.logError(132122, e);
				System.out.println("132122 " + e);
				data = null;
				image = getOutOfMemoryImage();
				System.gc();
			}
		}

		return image;
	}

	public final CachedImage resized(int wNew, int hNew, int alpha, boolean large, boolean stretch) {
		try {
			return new CachedImage(name + wNew + "x" + hNew, getImage(), wNew, hNew, alpha, large, stretch);
		}
		catch (Throwable e) {
			Application.logError(1321229, e);
			System.out.println("1321229 " + e);

			// The fallback copy has no name, so findCached never matches it.
			return new CachedImage(getOutOfMemoryImage());
		}
	}

	private CachedImage(Image image) {
		this.image = image;
	}

	public final CachedImage resize(int wNew, int hNew) {
		return new CachedImage(name + wNew + "x" + hNew, getImage(), wNew, hNew, 0, false, true);
	}

	private CachedImage(String name, Image image, int wNew, int hNew, int alpha, boolean alpha2, boolean stretch) {
		this.image = image;
		this.name = name;

		try{
			if(image!=null) {
				int w0 = image.getWidth();
				int h0 = image.getHeight();
				// Resampling happens when the source exceeds the target in either dimension, or
				// always when stretch is false; a stretched image that already fits keeps the
				// original Image.
				if(w0 > wNew || h0 > hNew || !stretch) {

					if(stretch) {
						// Fits inside the box with the aspect ratio kept: for a 200x100 source
						// into 50x50, 400 <= 200 is false, so hNew = 50*100/200 = 25, giving
						// 50x25.
						if(w0 * 100 / wNew <= h0 * 100 / hNew) {
							wNew = hNew * w0 / h0;
						}else{
							hNew = wNew * h0 / w0;
						}
					}

					int[] rgb = new int[w0];
					int[] rgb2 = new int[wNew * hNew];
					try {
						int index = 0;
						for (int i = 0; i < hNew; ++i) {
							// Each target row and column maps back to a source row and column by
							// integer division, so only one source row is read per target row.
							int y0 = i * h0 / hNew;
							image.getRGB(rgb, 0, w0, 0, y0, w0, 1);

							for (int j = 0; j < wNew; ++j) {
								int x0 = j * w0 / wNew;
								rgb2[index++] = rgb[x0];
							}
						}
					}
					catch (Exception e) {
						System.out.println("768 " + e);
						Application.logError(768, e);
					}
					if(alpha2) {
						// Every pixel's alpha is replaced with the low byte of alpha; for example,
						// 128 gives the mask 0x80000000.
						int alphacom = (alpha & 0xFF) << 24;
						for (int i = 0; i < rgb2.length; ++i) {
							rgb2[i] = alphacom | (rgb2[i] & 0x00FFFFFF);
						}
					}

					this.image = Image.createRGBImage(rgb2,wNew,hNew,true);
				}
			}
		}
		catch(Throwable e){
			Application.logError(767, e);
			System.out.println("767 " + e);
			this.image = getOutOfMemoryImage();
			System.gc();
		}
	}
}
