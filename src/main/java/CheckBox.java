import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
    CheckBox item.
*/
public final class CheckBox extends IconWidget{
	private int size=9;
	
	/** 
	 	Checked (or not) element?
	*/
	public boolean checked=false;
	
	/**
		Height, for text items.
	*/
	public int boxHeight=size;
	
	/** Round boxes?*/
	public boolean round=false;

	private Image uncheckedImage;
	private Image checkedImage;

	/** Box color.*/
	public static int plainColor=0x0;
	/** Highlighted box color.*/
	public static int highlightColor=0xffffff;

	/**
		Load internal resources.
		
		@param page Control definition resource
	*/
	public CheckBox(SaveHeader page){
		if(page!=null){
			/**	Load images */
			uncheckedImage=ImageCache.loadImage(page.title);
			checkedImage=ImageCache.loadImage(page.author);
			// The unchecked image sets the box size; the checked image is used only if the
			// unchecked one fails to load. If neither loads, size stays 9 and both states are
			// drawn as shapes.
			if(uncheckedImage!=null){
				// boxHeight was copied from size before this constructor ran, so it keeps 9
				// whatever the image height.
				size=uncheckedImage.getHeight();
			}else if(checkedImage!=null){
				size=checkedImage.getHeight();
			}else{
				return;
			}
		}
	}

	/**
		Set box location.
		
		@param x X coordinate
		@param y Y coordinate
	*/
	public final void setPosition(int x, int y){
		area=new Rect(x, y, size, boxHeight);
	}

	/**
		Position (or move) to text location.
		
		@param tt	Text information
	*/
	public final void onEvent(TextPosition tt){
		area=new Rect(tt.x, tt.y, size, boxHeight);
	}

	/**
		Get current Box height.
		
		@return	Height, in pixels
	*/
	public final int getHeight(){
		return size;
	}

	/**
		Paint box.
	
		@param g Graphics context
	*/
	public final void paint(Graphics g){
		paintAt(g, focused?highlightColor:plainColor);
	}
	
	/**
		Paint box.
	
		@param g Graphics context
		@param c Box color
	*/
	public final void paintAt(Graphics g, int c){
		if(hidden){
			return;
		}
		
		/** Draw by vertical center.*/
		int y=area.top;
		// Centred only when the area is taller than the box. For example, height 15 and size 9
		// give an offset of 3.
		if(area.height>size){
			y+=(area.height-size)/2;
		}

		int x=area.left;
		Image img=checked?checkedImage:uncheckedImage;
		if(img!=null){
			// paint image.
			if(focused){
				g.setColor(c);
				g.fillRect(x, y, img.getWidth(), img.getHeight());
			}
			g.setColor(0xffffff);
			// Draw by vertical center.
			g.drawImage(img, x, y, Graphics.LEFT|Graphics.TOP);
		}else{
			g.setColor(c);
			if(round){
				// The circle lies one pixel outside the box on each side, so its diameter is
				// size+2.
				g.drawArc(x-1, y-1, size+2, size+2, 0, 360);
				if(checked){
					// The dot is inset 2 pixels from the left and top. Size 9 gives a diameter of
					// 6, or 5 on Intent JTE.
					int diameter=size-4+1; // left, top spacing
					if(PlatformInfo.isIntentJte()){
						diameter--;
					}
					g.fillArc(x+2, y+2, diameter, diameter, 0, 360);
				}
			}else{
				g.drawRect(x, y, size, size);
				if(checked){
					g.drawLine(x, y, x+size, y+size);
					g.drawLine(x, y+size, x+size, y);
				}
			}
		}
	}
}
