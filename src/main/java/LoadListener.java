/*
 * Callback for the result of a load, either the data stream or an error.
 */
import java.io.InputStream;

public interface LoadListener {
    public void onLoaded(InputStream stream, int size, String mimeType);
    public void onError(int status, String error);
}
