import java.util.Vector;

public final class UpdateCommand extends AbstractEntryList {

    public UpdateCommand(String args[]) {
        super(1);
        tracks = null;
        playlistName = null;
        Vector vector = new Vector();
        String s2 = args[1];
        // Trimming collapses inner runs of spaces, so "a  b c" gives a, b, c. The last piece is
        // added after the loop, so an empty args[1] yields one empty entry.
        do {
            String s = s2;
            int i = s2.indexOf(' ');
            if(i == -1)
                break;
            String s1 = s.substring(0, i);
            vector.addElement(s1.trim());
            s2 = s.substring(i, s.length());
            s2 = s2.trim();
        } while(true);
        vector.addElement(s2);
        tracks = new String[vector.size()];
        vector.copyInto(tracks);
        playlistName = args[0].substring("update://".length(), args[0].length());
        setEntry(0, playlistName, null, null);
    }

    public String getLabel() {
        return "UpdateDocument";
    }

    /**
     * The constructor relies on this shape having been checked first.
     */
    public static boolean isUpdateUrl(String args[]) {
        if(args.length == 2 && args[0].startsWith("update://"))
            return true;
        else
            return false;
    }

    public String tracks[];
    public String playlistName;
}
