/**
 * Holds the single string read from a binary resource, used as an image path.
 */
public final class ImageSpec extends BinaryReader {
	
	public String path = null;



	public ImageSpec(String url) throws Exception {
		
		super(url);
		path = readString();
	}
	
}
