import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Singleton cache of the track and playlist entries stored on the device
public final class PlaylistCache {
    private static PlaylistCache instance = null;
    public static PlaylistCache getInstance ()
    {
        if (instance == null)
            instance = new PlaylistCache ();
        return instance;
    }

    private long latestTime; // Latest serverDate of all items
    private Hashtable items; // Hashtable of tracks indexed by a lowercase path
    private Hashtable cachedEntries; // Hashtable of cached playlists indexed by a lowercase path
    private String cacheFilePath;
    private boolean deferSave;

    private static String buildCachePath ()
    {
        AppBase base = AppBase.getInstance ();

        // Get the playlist cache path
        String basePath = base.getDevice ().findMusicDirectory (51200L);
        if (basePath == null)
            return null;

        // Build full cache path
        String file = base.config.getStringOrDefault ("plcache.file", "sdcdata.dat");
        return basePath + file;
    }

    // Loads the cache file into the item and playlist tables
    private boolean loadCache (boolean reload)
    {
        // Reset latest server date
        latestTime = 0;

        // Optimize repeat loads
        if (items != null && reload == false)
        {
            String curPath = buildCachePath ();
            if (cacheFilePath != null && curPath != null && cacheFilePath.equals (curPath))
            {
                // Avoid reloading if already loaded
                return true;
            }
        }

        // Get the cache path
        cacheFilePath = buildCachePath ();
        if (cacheFilePath == null)
        {
            items = null;
            cachedEntries = null;
            return false;
        }

        // Init hashes
        items = new Hashtable ();
        cachedEntries = new Hashtable ();
        FileStore cacheFile = AppBase.getInstance ().openStorage (cacheFilePath);

        // Load list of disk files from cache
        try
        {
            if (cacheFile.isDirectory () == false)
            {
                items = null;
                cachedEntries = null;
                return false;
            }

            // Read the whole cache file at once
            DataInputStream input = null;
            try 
            {
                input = new DataInputStream (cacheFile.openInput ());
                byte[] buffer = new byte[(int)cacheFile.getSize ()];
                input.readFully (buffer);
                input.close ();
                input = null;
                input = new DataInputStream (new ByteArrayInputStream (buffer));

                // Check header
                int fileType = input.readInt ();
                if (fileType != 0xDB00DB00)
                    throw new Exception ("Unknown file!");
            
                // Check version
                int fileVersion = input.readInt ();
                if (fileVersion < 4504)
                    throw new Exception ("Unsupported version!");
                else if (fileVersion > 4504)
                    throw new Exception ("Unknown version!");

                // Read latest server date
                latestTime = input.readLong ();

                // Read items
                int itemCount = input.readInt ();
                for (int i = 0; i < itemCount; i++)
                {
                    int itemType = input.readInt ();
                    if (itemType == 0xABCDEF01)
                    {
                        Track item = new Track (input);
                        items.put (item.path.toLowerCase (), item);
                    }
                    else if (itemType == 0xABCDEF02)
                    {
                        String playlistPath = input.readUTF ();
                        Playlist2 cachedList;
                        cachedList = new Playlist2 ("cached");
                        cachedList.path = playlistPath;
                        cachedEntries.put (playlistPath.toLowerCase (), cachedList);
                    }
                    else
                        throw new Exception ("Playlist item expected!");
                }
            } finally
            {
                if (input != null)
                    input.close ();
            }
        }
        catch (Exception ex)
        {
            AppBase.logError (53523532, ex);
            removeFile (cacheFile);
            items = null;
            cachedEntries = null;
            return false;
        }

        // If we saved an empty file, then discard entire session
        if (items.size () == 0 && cachedEntries.size () == 0)
        {
            items = null;
            cachedEntries = null;
            return false;
        }
        
        return true;
    }

    private static void removeFile (FileStore cacheFile)
    {
        // Try to reset cache by clearing file
        try
        {
            if (cacheFile.isDirectory ())
                cacheFile.delete ();
        } catch (final Exception ex2)
        {
            AppBase.logError (645625, ex2);
        }
    }

    private void saveCache ()
    {
        // Get file path
        cacheFilePath = buildCachePath ();
        if (cacheFilePath == null)
            return;

        // Get cache file
        FileStore cacheFile = AppBase.getInstance ().openStorage (cacheFilePath);

        // If no entries then delete file
        if (items == null || items.size () == 0)
        {
            removeFile (cacheFile);
            return;
        }

        // Store list of disk files to cache
        try
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream ();
            DataOutputStream output = new DataOutputStream (outputStream);
            try 
            {
                output.writeInt (0xDB00DB00);
                output.writeInt (4504);
                output.writeLong (latestTime);
                int itemCount = 0;
                if (items != null)
                    itemCount += items.size ();
                if (cachedEntries != null)
                    itemCount += cachedEntries.size ();
                output.writeInt (itemCount);

                // Store items
                if (items != null)
                {
                    Enumeration e = items.elements ();
                    while (e.hasMoreElements ())
                    {
                        output.writeInt (0xABCDEF01);
                        Track item = (Track)e.nextElement ();
                        item.writeTo (output);
                    }
                }

                // Store playlists
                if (cachedEntries != null)
                {
                    Enumeration e = cachedEntries.elements ();
                    while (e.hasMoreElements ())
                    {
                        output.writeInt (0xABCDEF02);
                        Playlist2 cachedList = (Playlist2)e.nextElement ();
                        output.writeUTF (cachedList.path);
                    }
                }
                
                output.flush ();
                output.close ();
                output = null;
                OutputStream fileOut = null;
                try 
                {
                    // Output all bytes in one write
                    fileOut = cacheFile.openOutput ();
                    fileOut.write (outputStream.toByteArray ());
                } finally
                {
                    if (fileOut != null)
                        fileOut.close ();
                }
            } catch (final Exception ex)
            {
                AppBase.logError (654253, ex);
                try 
                {
                    if (output != null)
                        output.close ();
                } catch (final Exception exd)
                {
                    AppBase.logError (4642612, exd);
                }
                removeFile (cacheFile);
            }
        }
        catch (final Exception ex1)
        {
            AppBase.logError (6127614, ex1);
        }
    }

    public final void clear ()
    {
        latestTime = 0;
        items = null;
        cachedEntries = null;
        cacheFilePath = null;
    }

    // Load the specified playlist
    public final Vector loadPlaylist (Playlist target, Query query, SplashCanvas splash, 
      Hashtable rootItems, boolean noCache) throws Exception
    {
        // Init progress display
        if (splash != null)
            splash.initSlider ();
        latestTime = 0;
        boolean sessionCreated = false;

        // If noCache settings, then trash the entire cache and build cache from scratch
        if (noCache == true)
        {
            // Reset cache by clearing file
            cacheFilePath = buildCachePath ();
            if (cacheFilePath != null)
            {
                FileStore cacheFile = AppBase.getInstance ().openStorage (cacheFilePath);
                removeFile (cacheFile);
            }
            clear ();
        }
        else
            sessionCreated = loadCache (false);

        // Cycle through the root storage, populate the tracklists
        Vector rootTracks = new Vector ();
        boolean cancelling = false;
        if (items != null)
        {
            Enumeration e = items.elements ();
            while (e.hasMoreElements ())
            {
                Track item = (Track)e.nextElement ();
                item.setFileSizeKnown (false);
            }
        }
        if (cachedEntries != null)
        {
            Enumeration e = cachedEntries.elements ();
            while (e.hasMoreElements ())
            {
                Playlist2 cachedList = (Playlist2)e.nextElement ();
                cachedList.modified = false;
            }
        }
        boolean sessionModified = false;
        FileStore rootDevice = AppBase.getInstance ().openStorage ("");
        String[] details = rootDevice.listEntries (query);
        for (int i = 0; i < details.length; i++)
        {
            String fileName = details[i];
            String cacheKey = fileName.toLowerCase ();
            if (Playlist2.isPlaylistFile (fileName) == true)
            {
                // Try to get item in cache first. This avoids the constructor when we find it
                Playlist2 cachedList = null;
                if (sessionCreated == true && cachedEntries != null)
                {
                    cachedList = (Playlist2)cachedEntries.get (cacheKey);
                    if (cachedList != null)
                        cachedList.modified = true; // Mark as still present
                }

                // If not in cache, then create it and add it to the cache
                if (cachedList == null)
                {
                    // Init the playlist item
                    cachedList = new Playlist2 ("cached");
                    cachedList.path = fileName;
                    cachedList.modified = true;
                    sessionModified = true;

                    // Add item to cache
                    if (cachedEntries == null)
                        cachedEntries = new Hashtable ();
                    cachedEntries.put (cacheKey, cachedList);
                }
            }
            else
            {
                // If not canceling
                if (cancelling == false)
                {
                    // Try to get item from the root items first
                    Track item = null;
                    if (rootItems != null)
                    {
                        item = (Track)rootItems.get (cacheKey);

                        // If we found one, then add it to the cache
                        if (item != null)
                        {
                            if (items == null)
                                items = new Hashtable ();
                            items.put (cacheKey, item);
                        }
                    }

                    // Try the cache if it was loaded
                    if (sessionCreated == true && item == null)
                        item = (Track)items.get (cacheKey);

                    // If none, then create it
                    if (item == null)
                    {
                        try
                        {
                            item = target.createTrack (fileName);
                            if (items == null)
                                items = new Hashtable ();
                            items.put (cacheKey, item);
                            sessionModified = true;
                        }
                        catch (final Exception ex)
                        {
                            // Ignore bad tracks
                        }
                    }
                    else
                        item.setFileSizeKnown (true);

                    // Add to the result
                    if (item != null)
                    {
                        rootTracks.addElement (item);
                        latestTime = Math.max (latestTime, item.serverDate);
                    }
                }
            }

            // Update progress; stop processing tracks if cancelled
            if (splash != null && splash.handlePointer (i + 1, details.length) == false)
                cancelling = true;
        }

        // Do something about 'dirty' elements in cache
        if (items != null || cachedEntries != null)
        {
            // Check cache modified
            boolean cacheModified = sessionModified;

            // Remove unknown entries from cache
            if (items != null)
            {
                // Get list of tracks to remove from cache
                Vector invalidTracks = new Vector ();
                Enumeration e = items.elements ();
                while (e.hasMoreElements ())
                {
                    Track item = (Track)e.nextElement ();
                    if (item.isAvailable () == false)
                        invalidTracks.addElement (item);
                }

                // Remove invalid tracks from cache
                for (int i = 0; i < invalidTracks.size (); i++)
                {
                    Track item = (Track)invalidTracks.elementAt (i);
                    items.remove (item.path.toLowerCase ());
                }
                cacheModified |= invalidTracks.size () > 0;
            }
            
            // Remove unknown entries from cache
            if (cachedEntries != null)
            {
                // Get list of playlists to remove from cache
                Vector invalidPlaylists = new Vector ();
                Enumeration e = cachedEntries.elements ();
                while (e.hasMoreElements ())
                {
                    Playlist2 cachedList = (Playlist2)e.nextElement ();
                    if (cachedList.modified == false)
                        invalidPlaylists.addElement (cachedList);
                }

                // Remove invalid playlists from cache
                for (int i = 0; i < invalidPlaylists.size (); i++)
                {
                    Playlist2 cachedList = (Playlist2)invalidPlaylists.elementAt (i);
                    cachedEntries.remove (cachedList.path.toLowerCase ());
                }
                cacheModified |= invalidPlaylists.size () > 0;
            }

            // If the cache has been modified
            if (cacheModified)
                saveCache ();
        }

        // Load the internal playlists
        if (cachedEntries != null)
        {
            Enumeration e = cachedEntries.elements ();
            while (e.hasMoreElements ())
            {
                Playlist2 cachedList = (Playlist2)e.nextElement ();
                try 
                {
                    target.createTrack (cachedList.path);
                } catch (final Exception ex)
                {
                    // Ignore bad playlists
                }
            }
        }

        // Close splash
        if (splash != null)
            splash.stop ();
        return rootTracks;
    }

    public final void setDeferSave (boolean defer)
    {
        deferSave = defer;
        saveIfNeeded ();
    }

    public final void saveIfNeeded ()
    {
        if (deferSave == false)
            saveCache ();
    }

    public final void removeItem (Track item)
    {
        // If null
        if (item == null || items == null)
            return;

        // Remove item from cache
        if (items.remove (item.path.toLowerCase ()) != null)
            saveIfNeeded ();
    }

    public final boolean addItem (Track item)
    {
        // If null
        if (item == null)
            return false;

        // Add item back to cache
        if (items == null)
            items = new Hashtable ();
        if (items.put (item.path.toLowerCase (), item) != item)
        {
            latestTime = Math.max (latestTime, item.serverDate);
            saveIfNeeded ();
            return true;
        }
        return false;
    }

    public final void removeEntry (Playlist2 cachedList)
    {
        // If null
        if (cachedList == null || cachedEntries == null)
            return;

        // Remove playlist from cache
        if (cachedEntries.remove (cachedList.path.toLowerCase ()) != null)
            saveIfNeeded ();
    }

    public final void addEntry (Playlist2 cachedList)
    {
        // If null
        if (cachedList == null)
            return;

        // Add playlist back to cache
        if (cachedEntries == null)
            cachedEntries = new Hashtable ();
        if (cachedEntries.put (cachedList.path.toLowerCase (), cachedList) != cachedList)
            saveIfNeeded ();
    }
}
