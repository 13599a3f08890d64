/*
 * Keeps two static string tables and resolves a name to a string, giving the text "null" when
 * nothing is found.
 */
import java.util.Hashtable;

public final class StringTable
{
    public static Hashtable primaryStrings = null;
    public static Hashtable secondaryStrings = null;
    
    /**
     * Returns the literal "null" when primaryStrings is unset or the name is absent; a true flag
     * reads secondaryStrings, which must then be set.
     */
    public static String lookup(String name, boolean usePrimaryLang){
        String result = null;
        if (primaryStrings !=null){
            String tmp = null;
            tmp = (String)(usePrimaryLang ? secondaryStrings.get(name) : primaryStrings.get(name));
            if ( tmp != null){
                result =  tmp;                    
            }            
        }  
        if (result != null)
            return result;
        else
            return "null";
    }
}// END CLASS String TABLE
