/**
 * Menu item to show modal information dialogs.
 * A MessageDocument displays as text a title, question and answer.
 * It is created from a content token.
 */
public final class MessageDocument extends AbstractEntryList {

    public final String getLabel() {
        return "MessageDocument";
    }

    public static boolean matches (String[] subTokens) {
        if (subTokens.length >= 3 && subTokens[1].length() == 0 && subTokens[0].startsWith ("messagebox://")) {
            return true;
        }
        return false;
    } // end matches


    public MessageDocument (String infoTitle) {
        super (1);
        setEntry (0, infoTitle, null, null);
    } // end ctor infoTitle


    /** Creates a MessageBox. */
    public MessageDocument (String[] subTokens) {
        super (3);
        int titlePos = subTokens[0].indexOf ("//") + 2;
        setEntry (0, subTokens[0].substring (titlePos, subTokens[0].length()), null, null); //title
        setEntry (1, subTokens[1], null, null); //question
        // An answer starting with '<' is shown as empty text.
        setEntry (2, subTokens[2].startsWith ("<") ? "" : subTokens[2], null, null); //answer
    } // end ctor subTokens



    /** @return false because message documents are not selectable. */
    public final boolean isSelectable() {
        return false;
    } // end isSelectable



  
	

} // end MessageDocument
