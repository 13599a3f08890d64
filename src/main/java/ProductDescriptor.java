/**
 * Holds one product entry read from the element at path. The constructor discards two leading
 * strings, then fills the title, kind, url, size, dimensions, grid rows and columns, position,
 * price code, price count and description in that fixed read order.
 */
public final class ProductDescriptor extends ConfigElement {
	public String title;
	public int kind;
	public String url;
	public int size;
	public int width;
	public int height;
	public int rows;
	public int columns;
	public int x;
	public int y;
	public int priceCode;
	public int priceCount;
	public String description;

	public ProductDescriptor(String path) throws Exception {
		super(path);
		{
			readString();
			readString();
           	title = readString();
			kind = readColor();
            url = readString();
            size = readColor();
            width = readColor();
            height = readColor();
            rows = readInt();
            columns = readInt();
            x = readInt();
            y = readColor();
            priceCode = readInt();
			priceCount = readInt();
        	description = readString();
		}
	}
}
