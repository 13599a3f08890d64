/** 
*  Applications implement this interface to receive 
*  notification of region updates
*/

public interface RegionListener 
{
    /**
     * Reports a region's bounds along with the image flag.
     */
    void onRegion(int x, int y, int width, int height, boolean image);
    
    void onSelect(CachedImage image);
}
