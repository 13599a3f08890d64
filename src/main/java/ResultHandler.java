/**
 * Callback that receives one argument object, with no result returned.
 */
public interface ResultHandler {
    public void accept(Object arg);
}
