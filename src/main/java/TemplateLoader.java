/**
 * A BinaryReader for a location that reads a colour while it is being constructed.
 */
public final class TemplateLoader extends BinaryReader {
	
	public TemplateLoader(String location) throws Exception {
		
		super(location);

		readColor();
	}
}
