/** This is Platform wrapper */
public final class StoragePlatform extends Application
{
    // true if the FileConnection is supported
    private static boolean fileSupported=false;

    /**
     * Clears the shared flag, so hasFileConnection reports false until another StoragePlatform is
     * constructed and probes again.
     */
    public static void resetFileSupport()
    {
        fileSupported=false;
    }
   
    public StoragePlatform()
    {
        try
        {
            // Class.forName throws ClassNotFoundException when the FileConnection API is absent;
            // the catch then leaves fileSupported false. The flag is static, so every instance
            // sees the result of the latest probe.
            Class.forName("javax.microedition.io.file.FileConnection");
            
            // the class is available
            fileSupported=true;
         }
        catch (Exception e) 
        { 
            // a classnotfound is OK
            fileSupported=false;
        }
    }
    
    private static boolean hasFileConnection()
    {
        return fileSupported;
    }

    public final void openSettings() 
    {
        super.init(this, 
                    VersionInfo.getVersionCode(),
                    PlatformInfo.getInstance().platformName);
    
    }
    
    public final boolean fileExists(String name) 
    {
        StorageConnection connection=openFile(name);
        // Uses isWritable rather than exists2, so a name that can still be created also counts as
        // existing.
        return connection.isWritable();
    }

    public final Downloader openConnection(String url, boolean useNetwork) 
    {
        return new HttpLoader(url,useNetwork);
    }

    public final StorageConnection openFile(String name) 
    {
        // A name starting with "@rms/" always goes to the record store with the prefix removed, so
        // "@rms/prefs" opens record store "prefs"; other names use a file when FileConnection is
        // available, and the record store under the full name otherwise.
        if (name.startsWith("@rms/"))
        {
            String baseName=name.substring(
                "@rms/".length(),
                name.length());
               
            return new RecordStoreConnection(baseName);
        }

        // can we use a regular file?           
        else if (hasFileConnection())
            return new StreamAdapter(name);
        else
        {
            // no, use the record store
            return new RecordStoreConnection(name);  
        }
    }

    public final FileNameBuilder getPaths() 
    {
        // Picks the path builder from the same probe as openFile.
        if (hasFileConnection())
            return new StoragePaths();  
        else
            return new KeyGenerator();
    }
    
     /** logs to either a file or RMS */
    public final void log(String s) 
    {
        // Writes to a file only when logLevel is 1 and file support exists; every other case uses
        // the superclass log.
        if (logLevel==1 && hasFileConnection())
            new StreamAdapter("").writeLog(s);
        else
            super.log(s);
    }
}
