/**
 * One entry of a page list (AbstractEntryList, GroupedListField): the text shown, the link it
 * opens, the kind of link (the text before "http:" in the page source) and the number shown
 * before it (-1 for none).
 */
public final class MenuItemData {
    public String text;
    public String link;
    public String kind;
    public int index = -1;
    public boolean selected = false;

    public MenuItemData(String text, String link, String kind) {
        this.text = text;
        this.link = link;
        this.kind = kind;
    }
}
