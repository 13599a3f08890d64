/*
 * Exposes DrmHandler's protected-content operations through public methods, most of them final.
 * Nearly every method forwards to exactly one inherited method with the same arguments;
 * openProtected drops length and mixEnabled. getInstance returns DrmHandler.getPlatform(), so
 * callers reach the concrete platform through this type. Two static helpers release media playback
 * and report the error code of the default resources.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.media.Player;

public abstract class Platform extends DrmHandler 
{
	/**
	 * Sets the inherited state to null, discarding the current session data.
	 */
	public final void resetSession()
    {
        state=null;
    }
    
    public static Platform getInstance() 
    {
	        return DrmHandler.getPlatform();
    }
    
    /**
     * Returns the same result as fetchToken, since both call readToken; unlike fetchToken, this
     * method is not final and can be overridden.
     */
    public String readText() throws Exception
    {
    	return readToken();
    }
    
    public final void decryptTo(InputStream in, Hashtable out, OutputStream outFile) throws Exception
    {
    	decrypt(in,out,outFile);
    }
    
    public final InputStream wrapInput(InputStream in, byte[] javaInput)
    {
    	return wrapStream(in,javaInput);
    }
    
    public final void startSession() throws Exception
    {
    	init();
    }
    
    public final String versionString()
    {
    	return getVersion();
    }
    
    public final String fetchKey()
    {
    	return getKey();
    }
    
    public final String fetchToken() throws Exception
    {
    	return readToken();
    }
    
    public final void checkValidity() throws DrmException
    {
    	validate();
    }
    
    public final boolean checkLicensed()
    {
    	return isLicensed();
    }
    
    /**
     * length and mixEnabled are accepted but not passed to createProtectedPlayer.
     */
    public final Player openProtected(InputStream input, String contentType, int length, Hashtable headers, boolean mixEnabled, Object[] attached) throws Exception
    {
    	return createProtectedPlayer(input,contentType,headers,attached);
    }
    
    public final Player openSecure(InputStream input, String contentType, int length, boolean mixEnabled, String[] labels, int[] values, boolean[] flags, Object[] attached) throws DrmException
    {
    	return createSecurePlayer(input,contentType,length,mixEnabled,labels,values,flags,attached);
    }
    
    public final InputStream decryptStreamTo(InputStream in, Hashtable props, String sourceFile, int[] offset, boolean enabled, String contentId, int kind) throws Exception
    {
    	return decryptStream(in,props,sourceFile,offset,enabled,contentId,kind);
    }
    
    public static void initCipherSupport() {
	        // Only calls MediaPlayback.release().
	        MediaPlayback.release();
    }
    
    public static int getStatus() {
	        // Returns the default resources' error code, or 0 when defaultResources is null.
	        if (defaultResources != null) {
	            return (defaultResources).getErrorCode();
	        }
	        return 0;
    }
  
       
    
}
