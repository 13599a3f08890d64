/**
 * Configuration element whose fields are filled by inherited read calls in declaration order once
 * the superclass constructor returns.
 */
public final class Record extends ConfigElement
{
    public int count   = readInt();
    public int limit   = readInt();
    public int flags   = readColor();
    public String label= readString();
    public String alias= readString();
    
    public Record(String configFileSrc)
    throws Exception
    {
        super(configFileSrc);
    }
}
