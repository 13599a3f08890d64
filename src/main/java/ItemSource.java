/**
 *  Interface for objects which provide a target and a count of items
 */
public interface ItemSource 
{
    ByteTransformer getTarget();
    
    int getCount();
}
