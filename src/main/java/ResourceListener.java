/*
 * Callback receiving either a ready input stream or a failure code and text.
 */
import java.io.InputStream;

public abstract interface ResourceListener
{
  public abstract void onStreamReady(InputStream paramInputStream, int paramInt, String paramString);
  
  public abstract void onFailure(int paramInt, String paramString);
}
