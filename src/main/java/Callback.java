/**
 * Listener of a worker that runs on behalf of a page (download, preview, licence, shop): besides
 * the commands it receives through accept, it is told when the user leaves (confirmCancel), gets
 * the result of a finished download or a link to open (deliver), and is asked whether it still
 * has a page to go back to (isActive).
 */
public interface Callback extends ResultHandler {
    public void confirmCancel();

    public void deliver(String first, String second, String third);

    public boolean isActive();
}
