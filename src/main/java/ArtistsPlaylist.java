import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 
* Represents an artist list.
* Will create a list of artist by looking into the 
* given playlist.
*/

public final class ArtistsPlaylist extends ValueItem
{
    public ArtistsPlaylist()
    {
        super("pl.artists",true,3);
    }
    
    
    
    /** Creates all the items for this list */
    public final void buildArtistList(ItemHolder tracks)
    {
        // Artists are counted case-insensitively, and empty artist names are skipped.
        Hashtable artistList=new Hashtable();
        
        // maps the lowercase key to the display name
        Hashtable displayNames=new Hashtable();
        
        // check all tracks
        Track[] allTracks=tracks.tracks;
        for (int i=0; i<allTracks.length; i++)
        {
            String artist = allTracks[i].artist.toLowerCase();
            if (artist.length() == 0) continue;
            
            Integer numTracks=(Integer)artistList.get(artist);
            if (numTracks==null)
                numTracks=new Integer(0);
            
            artistList.put(artist,new Integer(numTracks.intValue()+1));
            // The shown name is the spelling of the last track seen for that artist. For example,
            // "abba" then "ABBA" displays as "ABBA".
            displayNames.put(artist,allTracks[i].artist);
        }
        
        // add all artists in panel
        Vector uniqueList = new Vector();
        Enumeration allArtists = artistList.keys();
        while (allArtists.hasMoreElements()) 
        {
            String mapKey=(String)allArtists.nextElement();
            int n = ((Integer)artistList.get(mapKey)).intValue();
            String artist = (String)displayNames.get(mapKey);
            
            // The label carries the track count, such as "ABBA [3]". byArtist strips that
            // count again.
            Track entry = new Track("","","",artist+" ["+n+"]");
            entry.rating=3;
            uniqueList.addElement(entry);
        }
        
        // place artists in tracks array of the list
        this.tracks=new Track[uniqueList.size()];
        uniqueList.copyInto(this.tracks);
        
        // sort the list
        applyMode(2);
    }
    
    /** Artist searches the entire tracks collection */
    public static ValueItem byArtist(ItemHolder tracks, String artist)
    {
        // to make matches case insensitive
        artist=artist.toLowerCase();
                
        // remove any number in brackets from item
        artist=stripBracketSuffix(artist);
        
        // The argument may be a label from buildArtistList. After stripBracketSuffix it is
        // compared with each track's lowercased artist.
        Vector filtered=new Vector();
        
        // check all tracks
        Track[] allTracks=tracks.tracks;
        for (int i=0; i<allTracks.length; i++)
        {
            Track l = allTracks[i];
            // The match is exact after lowercasing, so an empty argument matches only tracks with
            // an empty artist.
            String itemArtist = l.artist.toLowerCase();
           
            // case insensitive compare
            if (itemArtist.equals(artist))                   
                filtered.addElement(l);
        }
        
        Track[] tracks2=new Track[filtered.size()];
        filtered.copyInto(tracks2);
        
        // create the new playlist
        ValueItem artistList=new ValueItem(artist,false,4);
        // The list is named with the lowercased artist, not the display spelling.
        artistList.tracks=tracks2;
        artistList.applyMode(1);
        
        return artistList;
    }
    
     public final boolean isFocusable() { return false; }
}
