/*
 * Holds an image as encoded bytes with a key and decodes them into an Image on the first getImage
 * call, dropping the bytes afterwards. The scale methods build new Artwork objects from scaled
 * pixels, keyed by the original key plus the new width and height. A failed decode or scale is
 * logged and replaced by a shared out-of-memory image loaded once from a resource. A static slot
 * holds one current Artwork for getCached and never keeps one showing that fallback image.
 */
import javax.microedition.lcdui.Image;

/**
 * Image created lazily from encoded bytes, with scaling helpers. When decoding
 * or scaling fails, an out-of-memory image is used instead.
 */
public final class Artwork
{
  private String key;
  private byte[] data;
  private int dataOffset;
  private int dataLength;
  private Image image;
  
  /**
   * The fallback image is loaded once and shared, and setCurrent compares against it by identity.
   */
  private static Image outOfMemoryImage = null;
  
  
  /**
   * @return OutOfMemory image
   */
  private static Image getOutOfMemoryImage()
  {
    if ( outOfMemoryImage == null )
    {
      outOfMemoryImage = ImageCache.getImage( "/OutOfMemory.png" );
    }
    return outOfMemoryImage;
  }
  
  /**
   * Clear the data after we've used the image.
   */
  public final void recycle()
  {
    data = null;
    // Once cleared, image is non-null, so getImage keeps returning the empty image without trying
    // to decode.
    image = ImageCache.emptyImage;
    key = null;
  }
  
  public Artwork()
  {
    image = ImageCache.emptyImage;
  }
  
  private static Artwork current = null;
  
  public static void setCurrent( Artwork image )
  {
    // Calling getImage here forces decoding, so an artwork whose decode failed is never
    // remembered.
    if ( image == null || image.getImage() == getOutOfMemoryImage() )
    {
      current = null;
    }
    else
    {
      current = image;
    }
  }
  
  public static Artwork getCached( String key )
  {
    // A cleared artwork has a null key, so it is never found.
    if ( current != null && 
         current.key != null &&
         current.key.equals( key ) )
    {
      return current;
    }
    return null;
  }
  
  public Artwork( String key, byte[] image, int offset, int length )
  {
    this.key = key;
    this.data = image;
    this.dataOffset = offset;
    this.dataLength = length;
    // The fallback image is loaded up front so that it already exists when a later decode fails.
    getOutOfMemoryImage();
  }
  
  public Artwork( String key, byte[] base )
  {
    this( key, base, 0, base.length );
  }
  
  public final int getWidth()
  {
    return getImage().getWidth();
  }
  
  public final int getHeight()
  {
    return getImage().getHeight();
  }
  
  /**
   * @return Image
   */
  public final Image getImage()
  {
    // A null image means not yet decoded, and decoding is attempted only once because image is
    // non-null afterwards.
    if ( image == null )
    {
      if ( data == null )
      {
        image = ImageCache.emptyImage;
      }
      else
      {
        try
        {
          // Collecting garbage first frees memory before the decode allocates the image.
          System.gc();
          image = Image.createImage( data, dataOffset, dataLength );
          // After a successful decode the Image is the only copy, so the original bytes cannot be
          // re-read.
          data = null;
        }
        catch ( Throwable t )
        {
          // Throwable is caught so that OutOfMemoryError is handled too. The fallback image is
          // stored, so the decode is not retried.
          AppBase.logError( 132122, t );
          System.out.println(new StringBuffer().append("132122 ").append(t).toString());
          //force a gc
          data = null;
          image = getOutOfMemoryImage();
          System.gc();
        }
      }
    }
    return image;
  }
  
  /**
   * @param width
   * @param height
   * @param outline
   * @param drawOutline
   * @param aspectCorrect  
   * @return descaled (or simple) images
   */
  public final Artwork scale( int width, int height, int outline, boolean drawOutline, boolean aspectCorrect )
  {
    try
    {
      // Key "cover" at 40 by 40 becomes "cover40x40". This catch covers failures in getImage or
      // the key; scaling failures are handled inside the constructor.
      return new Artwork( key + width + "x" + height, getImage(), width, height, outline, drawOutline, aspectCorrect );
    }
    catch ( Throwable t )
    {
      AppBase.logError( 1321229, t );
      System.out.println( "1321229 " + t );
      return new Artwork( getOutOfMemoryImage() );
    }
  }
  
  private Artwork( Image image )
  {
    this.image = image;
  }
  
  
  public final Artwork scale( int width, int height )
  {
    // This one applies no alpha and only shrinks, keeping the aspect ratio.
    return new Artwork( key + width + "x" + height, getImage(), width, height, 0, false, true );
  }
  
  
  /**
   * @param key
   * @param data
   * @param width
   * @param height
   * @param threshold
   * @param translucent
   * @param downScaleOnly
   */
  private Artwork( String key, Image data, int width, int height, int threshold, boolean translucent, boolean downScaleOnly )
  {
    this.key = key;
    try 
    {
      this.image = scaleImage( data, width, height, threshold, translucent, downScaleOnly );
    }
    catch ( Throwable t )
    {
      AppBase.logError( 767, t );
      System.out.println( "767 " + t );
      this.image = getOutOfMemoryImage();
      System.gc();
    }
  }
  
  /**
   * @param image usually the newly loaded image
   * @param width
   * @param height
   * @param alphaValue
   * @param hasAlpha
   * @param scaleDown only shrink, keeping the aspect ratio
   * 
   * @return scaled image
   */
  private static Image scaleImage( Image image, int width, int height, int alphaValue, boolean hasAlpha, boolean scaleDown )
  {
    
    try
    {
     
      // start with short-circuit optimizations
      if ( image == null )
      {
        // A null image is passed straight back.
        return image;
      }
      
      int originalWidth = image.getWidth();
      int originalHeight = image.getHeight();
      
      // When only shrinking, an image that already fits is returned as the same object, so nothing
      // is ever enlarged.
      if ( originalWidth <= width && originalHeight <= height && scaleDown )
      {
        return image;
      }
      
      System.gc();
      
      // calculate new image size
      final int newWidth;
      final int newHeight;
      if ( scaleDown )
      {
        // The scale percentages are compared with integer division: 200x100 into 50x50 gives 400
        // against 200, so the size is bound by width, giving 50x25.
        if ( originalWidth * 100 / width > originalHeight * 100 / height )
        {
          newWidth = width;
          newHeight = width * originalHeight / originalWidth;
        }
        else
        {
          newHeight = height;
          newWidth = height * originalWidth / originalHeight;
        }
      }
      else
      {
        // Without scaleDown, the image is stretched to exactly the requested size and its aspect
        // ratio is ignored.
        newWidth = width;
        newHeight = height;
      }
      
      
      // Create buffers for pixel data
      final int[] pixel = new int[originalWidth];
      // pixel holds one source row, while pixelBuffer holds the whole result.
      final int[] pixelBuffer = new int[newWidth * newHeight];
      
      // Get pixel data
      try
      {
        int pixelBufferCounter = 0;
        for (int i = 0; i < newHeight; i++)
        {
          // Nearest-neighbour sampling: target row i reads source row i*originalHeight/newHeight,
          // and column j reads column j*originalWidth/newWidth, so scaling 200 to 50 takes every
          // fourth column.
          image.getRGB(pixel,0,originalWidth,0,(i * originalHeight) / newHeight,originalWidth,1);
          for (int j = 0; j < newWidth; j++)
          {
            pixelBuffer[pixelBufferCounter++] = pixel[j * originalWidth / newWidth];
          }
        }
      }
      catch ( Exception ex )
      {
        // If reading pixels fails, the unfilled entries stay 0 and the image is still built from
        // the buffer.
        System.out.println( "768 " + ex );
        AppBase.logError( 768, ex );
      }
      
      if ( hasAlpha )
      {
        // The low 8 bits of alphaValue replace every pixel's alpha; 128 gives 0x80 in the top
        // byte.
        final int alphaShift = (alphaValue & 255) << 24;
        for ( int i=0; i<pixelBuffer.length; i++ )
        {
          pixelBuffer[i] = (pixelBuffer[i] & 0xFFFFFF) | alphaShift;
        }
      }

      
      // Create new image
      return Image.createRGBImage(pixelBuffer,newWidth,newHeight,true);
    }
    catch ( OutOfMemoryError error )
    {
      // Only OutOfMemoryError is turned into the fallback image here; other errors reach the
      // calling constructor's catch.
      AppBase.logError( 132123, error );
      System.out.println(new StringBuffer().append("132122 ").append(error).toString());
      System.gc();
      return getOutOfMemoryImage();
    }
  }
}
