/*
 * Draws one image at an offset inside a fixed area and fills the uncovered rest with a solid
 * color, or the whole area when no image is loaded. getOffset computes the offset lazily and
 * caches it; setSize clears the cache so the next paint recomputes it, and setOffset overrides it
 * until the next setSize. paint and getOffset dereference size, so it must be set first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBackground extends Widget
{
    public Image image      = null;
    private int fillColor   = 128 << 16 | 128 << 8 | 128;
    public  Dimensions size = null;
    
    private Point offset = null;
    
    /**
     * Gets the start offset of the image in pixels.
     */
    final public Point getOffset()
    {
        if (offset != null)
            return offset;
        
        // no offset set
        if (image == null)
        {
            // default offset of (0/0) when there is no image
            offset = new Point(0, 0);
        }
        else
        {
            // center if image is smaller than background size
            int ox, oy;
            // Centers horizontally, e.g. area width 200 and image width 120 give 40.
            ox = (size.width - image.getWidth()) / 2;
            oy = size.height - image.getHeight();
            int min = 0;
            // An image larger than the area gives a negative value, clamped to 0, so it is cut off
            // at the right or bottom.
            ox = Math.max(min, ox);
            oy = Math.max(min, oy);
            offset = new Point(ox, oy);
            // The vertical result is dropped, so the image always sits at the top edge.
            offset.y = 0;
        }
        
        return offset;
    }
    
    final public void paint(Graphics g)
    {
        Point offset = getOffset();
        g.setColor(fillColor);
        
        if (image == null)
        {
            g.fillRect(0, 0, size.width, size.height);
        }
        else
        {
            int iw = image.getWidth();
            int ih = image.getHeight();
            
            // fill space around image
            if (offset.x > 0)
                g.fillRect(0, 0, offset.x, size.height); // left
            // Each strip covers only space the image leaves, and strips may overlap at corners.
            if (offset.x+iw < size.width)
                g.fillRect(offset.x+iw,0,size.width - (offset.x+iw),size.height); // right
            if (offset.y > 0)
                g.fillRect(0,0,size.width,offset.y); // top
            if (size.height > offset.y+ih)
                g.fillRect(0,offset.y+ih,size.width,size.height -offset.y-ih); // bottom
            
            // draw image
            g.drawImage(image, offset.x, offset.y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public ImageBackground(String imageSrc, int fillColor, Dimensions maxSize)
    {
        this.fillColor  = fillColor;
        this.size       = maxSize;
        // Null or any casing of the text "null" leaves image null, so paint fills the whole area.
        if (imageSrc != null && !imageSrc.toLowerCase().equals("null"))
            this.image      = ImageCache.loadImage(imageSrc);
    }
    
    final public Dimensions getSize()
    {
        if (image == null)
            return size;
        
        // Reports the image size clipped to the area, not the area itself.
        return new Dimensions(
                Math.min(image.getWidth(), size.width),
                Math.min(image.getHeight(), size.height));
    }
    
    final public void setSize(Dimensions size)
    {
        this.size   = size;
        this.offset = null;
    }
    
    final public void setOffset(int offsetX, int offsetY)
    {
        this.offset = new Point(offsetX, offsetY);
    }
    
}
