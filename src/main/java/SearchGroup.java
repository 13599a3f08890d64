public final class SearchGroup extends ValueItem {
    public SearchGroup() {
        super("pl.shopLink", true, 12);
    }

    public final boolean isFocusable() {
        return false;
    }
}
