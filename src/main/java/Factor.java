/**
 * An operand with an integer factor.
 */
public final class Factor extends Operand
{
    /**
     * Both constructors leave this at 1; the int constructor passes its argument only to the
     * superclass.
     */
    public int factor = 1;
    
    public Factor()
    {
        super();
    }
    
    public Factor(int factor)
    {
        super(factor);
    }
    
    /**
     * Equal factors copy the other operand in; differing factors multiply this factor by
     * scaleOf(other), e.g. a factor of 2 against 3 becomes 2 * scaleOf(other).
     */
    final public void scaleBy(Factor factor)
    {
        if (this.factor == factor.factor)
        {
            this.copyFrom(factor);
        }
        else
        {
            this.factor *= scaleOf(factor);
        }
    }
    
    final public void scaleByBase(Operand operand)
    {
        if (this.factor == 1)
        {
            this.copyFrom(operand);
        }
        else
        {
            this.factor *= scaleOf(operand);
        }
    }
    
    /**
     * Branches are swapped relative to scaleBy: equal factors multiply, differing ones copy.
     */
    final public void scaleInverse(Factor factor)
    {
        if (this.factor == factor.factor)
        {
            this.factor *= scaleOf(factor);
        }
        else
        {
            this.copyFrom(factor);
        }
    }
    
    /**
     * Gets a string representation of this operand and its factor.
     * 
     * @return the formatted number
     */
    final public String toString()
    {
        return (new NumberValue(this, factor)).toString();
    }
    
    
}
