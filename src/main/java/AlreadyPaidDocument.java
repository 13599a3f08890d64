/** 
* Document built from back_messagebox data hooks
*/
public final class AlreadyPaidDocument extends AbstractEntryList
{
    private String target=null;
    public String label=null;
    public String subtitle=null;

    public final String getLabel()
    {
        return "AlreadyPaidDocument";
    }
        
    /**
     * Matches only hook arrays with at least five entries, an empty second entry and a first entry
     * starting with either back_messagebox scheme; shorter arrays return false before any entry is
     * read.
     */
    public static boolean matchesAlreadyPaid(String dataHooks[])
    {
        if (dataHooks.length >= 5
            && dataHooks[1].length()==0
            && (dataHooks[0].startsWith("2back_messagebox://") ||
                dataHooks[0].startsWith("back_messagebox://")))
            
            return true;
        else
            return false;
    }
        
    public AlreadyPaidDocument(String dataHooks[])
    {
        super(3);
                
        // the target follows the "//" of the first hook
        int index=dataHooks[0].indexOf("//")+2;
        this.target=dataHooks[0].substring(index,dataHooks[0].length());

        // Label and subtitle both come from the fourth hook, split by stripPrefix and getPrefix.
        this.label=stripPrefix(dataHooks[3]);
        this.subtitle=getPrefix(dataHooks[3]);
                
        // Fills the three slots sized by super(3): the target, an empty entry, then the third hook
        // with label and subtitle.
        setEntry(0,target,null,null);
        setEntry(1,"",null,null);
        setEntry(2,dataHooks[2],label,subtitle);
    }
}
