/**
 * Cipher parameter that carries a single mutable boolean.
 */
public class Flag implements CipherParams
{
    public boolean flag;
    
    public Flag(final boolean flag) {
        this.flag = flag;
    }
}
