/**
 * A ListNode built with fixed arguments that always reports itself as not selectable.
 */
public final class ShopLinkItem extends ListNode {
	public ShopLinkItem() {super("pl.shopLink", true, 0xC);}
	
	public final boolean isSelectable() {return false;}
}
