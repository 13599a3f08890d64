/** A tracklist document */
public final class TrackListDocument extends DefaultTreeDocument
{
    public final String getSummary()
    {
        return "TrackListDocument";
    }
        
    public TrackListDocument(String[] dataHooks)
    {
        super(dataHooks);
    }

    public final static boolean matchesDefaultTree(String[] dataHooks)
    {
        // Fewer than two hooks never match.
        if (dataHooks.length<2) return false;
                
        // when it looks like a default tree, every key must name tracks
        if (DefaultTreeDocument.matchesDefaultTree(dataHooks)) 
        {
             // Keys sit at even indices. Each one must end in "track" or "tracks" and contain a
             // colon.
             for (int j=0; j<dataHooks.length; j+=2) 
             {
                 boolean single = dataHooks[j].endsWith("track");
                 boolean multiple = dataHooks[j].endsWith("tracks");
                    
                 if (!(single || multiple))
                      return false;

                 // each key must contain a colon
                 if (dataHooks[j].indexOf(':')==-1)
                      return false;
             }
        
             return true;
         }
        
         // Hooks that do not look like a default tree never match.
         return false;
     }
 }
