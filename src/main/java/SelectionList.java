/**
 * Fills a menu canvas from ListEntry items. init first calls initialize, setTitle and reset, then
 * adds one TextItem per entry. Each label passes through formatLabel, and an item is disabled when
 * its label is empty. A formatted entry is followed by a SeparatorLine, coloured 0x121372 on the
 * special platform and 0 elsewhere. Only when every entry's number differs from -1 does it also
 * add number sub-items; with the default separator, number 3 shows as "3:". Subclasses can
 * override getSeparator and formatLabel.
 */
public class SelectionList extends MenuCanvas {
	
	public SelectionList() {}
	
	public final void
	init(
		final ProductDescriptor product,
		final ListEntry[] items,
		final String title,
		final Handler handler
		) {
		super.initialize(product, handler);
		
		// Title	
		
		super.setTitle(title);
		
		// Items
		
		super.reset();
		
		this.items = items;

		int color = 0x121372;

		if(!PlatformInfo.isSpecialPlatform())
			color = 0;
		
		for(int i = 0; i < items.length; ++ i) {

			String text = formatLabel(items[i].text);
			
			Widget item = new TextItem(product, text, i);
			
			item.enabled = (text.length() > 0);

			super.addItem(item);
			
			if(items[i].formatted) {
				super.addItem(new SeparatorLine(color));
			}
		}
		
		// Numbers
		
		int count = 0;
		
		for(int i = 0; i < items.length; ++ i) {
			
			if(items[i].number != -1) ++ count;	
		}
		
		if(count == items.length) {
			
			TextItem2[] subitems = new TextItem2[items.length];
			
			String separator = getSeparator();
			
			for(int i = 0; i < items.length; ++ i) {
														
				String number = items[i].number + separator;
				
				subitems[i] = new TextItem2(product, number, i);
			}
			
			super.setSubItems(subitems);
		}
	}
	
	public String
	getSeparator() {
		
		return ":";
	}
	
	public String
	formatLabel(
		final String text
		) {
		
		return text;
	}
	
	public ListEntry[] items = null;
}
