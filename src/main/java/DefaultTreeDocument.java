/**
 * Builds a menu from a flat array of text and description pairs, and takes the first item as the
 * title when its description is empty.
 */
public class DefaultTreeDocument extends MenuModel {
        public String getSummary() {
                return "DefaultTreeDocument";
        }

        public static boolean matchesDefaultTree(String[] cmd) {
                if (cmd.length >= 2) return true;
                return false;
        }

        public DefaultTreeDocument(String[] cmd) {
                // Each complete pair makes one item, and with an odd length the last field is
                // ignored; for example, five fields give two items.
                super(cmd.length/2);
                {for (int i=0; i < cmd.length-1; i+=2)
                        {this.setItem(i/2, cmd[i],
                                      stripPrefix(cmd[i+1]),
                                      extractPrefix(cmd[i+1]));
                        }
                }
                // A first item without description is used as the title
                if (this.items.length > 1 && this.items[0].description.length() == 0) {
                        this.title = this.items[0].text;
                        super.removeFirst();
                }
                
        }
        
}
