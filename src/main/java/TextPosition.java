/** 
* Contains all the dimensions of current position
* being used by the TextRenderer.
*/
public final class TextPosition
{
    public int x;
    public int y;
    public int width;
    public int height;
    
    public int cursorY; // current y cursor
    
    public int originX; // origin of the parent widget
    private int originY;
    
    public int innerWidth;
    private int innerHeight;
    
    public int limitWidth; // limit of parent widget
    public int limitHeight;
    
    // limit passed at construction
    public int budget;
    
    /** whether the left side was already shrunk */
    private boolean shrunk=false;
    
    /** Creates an empty position, used by copy() */
    private TextPosition() 
    {

    }
    
    /** Returns a copy of this position */
    public final TextPosition copy()
    {
        // shrunk is not copied, so a copy can shrink its left side once more.
        TextPosition result=new TextPosition();
        
         result.x=x;
         result.y=y;
         result.width=width;
         result.height=height;
         
         result.originX=originX;
         result.originY=originY;
         
         result.innerWidth=innerWidth;
         result.innerHeight=innerHeight;
         
         result.limitWidth=limitWidth;
         result.limitHeight=limitHeight;
         
         result.budget=budget;
        
        result.cursorY=cursorY;
        
        return result;
     }
     
    /** Construct at the specified coordinates */
    public TextPosition(int Ix, int Iy, int w, int h,
                                   Dimensions size, Point origin,
                                   Dimensions limit, int limitBy)
    {
        // position of object
        this.x=Ix;
        this.y=Iy;
        
        this.width=w;
        this.height=h;
        
        // position of parent widget
        this.originX=origin.x;
        this.originY=origin.y;
        
        // size of parent widget
        this.innerWidth=size.width;
        this.innerHeight=size.height;
        
        this.limitWidth=limit.width;
        this.limitHeight=limit.height;
        
        this.budget=limitBy;
        
        // The cursor starts at the top of the object. advance() moves it down with no limit check.
        cursorY=y; // start
    }
    
    public final void advance(int h)
    {        
        cursorY+=h;
    }
    
     /**
     * shrink one side of the rectangle
     */
    public final void shrinkLeft(int Iwidth)
    {
        // Only the first call has an effect, and later calls are ignored. For example, x=10 and
        // width=100 with shrinkLeft(20) give x=30 and width=80.
        if (!shrunk) {
        x+=Iwidth;
        width-=Iwidth;
        shrunk=true;
        }
    }
}
