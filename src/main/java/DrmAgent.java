/*
 * Base for DRM agents: declares the operations a concrete agent supplies and keeps static state
 * shared by all agents. A default LicenseClock must be stored with setContext before getContext is
 * called, and getContext hands out the agent it selects. A track-name table maps track uids to display labels.
 * The logging helpers print coded errors to standard output.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.media.Player;

public abstract class DrmAgent {
    private static LicenseClock defaultContext = null;
    /**
     * Non-null marks a failed identity or license step; subclasses test it before doing further
     * work.
     */
    public String errorMessage = null;
    private static Hashtable trackNames = null;
    public static LicenseManager logger = null;

    public static void setTrackNames(Hashtable names) {
        trackNames = names;
    }

    public static void setLogger(LicenseManager manager) {
        logger = manager;
    }

    public static LicenseClock getContext() {
        // Throws CryptoException 7211 until setContext has stored a context. Callers get the agent
        // that the stored context selects (the registered primary agent, else the secondary).
        if (defaultContext == null) {
            throw new CryptoException(7211);
        }
        return defaultContext.createContext();
    }

    public static void setContext(LicenseClock context) {
        // A null argument is ignored, so once set, the stored context never goes back to null.
        if (context != null) {
            defaultContext = context;
        }
    }

    public abstract LicenseClock createContext();
    public abstract String getSubscriberId() throws Exception;
    public abstract String validate();
    public abstract void rewriteContainer(InputStream stream, Hashtable table, OutputStream stream2, InputStream stream3, String method, boolean flag) throws Exception;
    public abstract InputStream decrypt(InputStream stream, boolean flag, byte[] bytes);
    public abstract void initialize() throws Exception;
    public abstract String getId();
    public abstract void checkDevice() throws DrmException;
    public abstract boolean isAuthorized();
    public abstract Player createPlayer(StreamSource2 source, Object[] metadata) throws Exception;
    public abstract Player createPlayerChecked(StreamSource2 source, boolean flag, PlayerWrapper wrapper) throws DrmException;
    public abstract InputStream buildContainerStream(InputStream stream, Hashtable table, String uid, boolean flag, int[] trackIds, boolean flag2, String title, int type) throws Exception;

    public static void logError(int code, String message) {
        System.out.println(new StringBuffer().append("DRM err ").append(code).append(" ").append(message).toString());
    }

    public static void logErrorWithCause(int code, Throwable cause) {
        System.out.println(new StringBuffer().append("DRM err ").append(code).append(" ").append(cause).toString());
    }

    public static boolean hasTrack(String uid) {
        if (trackNames != null && trackNames.get(uid) != null) {
            return true;
        }
        return false;
    }

    public static String getIdLabel(String uid) {
        String label;
        if (trackNames != null && (label = (String)trackNames.get(uid)) != null) {
            return label;
        }
        // With no table or no entry for the uid, the label is a fallback such as "ID = abc " with
        // a trailing space.
        return new StringBuffer().append("ID = ").append(uid).append(" ").toString();
    }

    public abstract Object[] getTrackLicenseInfo(InputStream stream);

    /**
     * Does nothing by default; subclasses override it when they use the bytes.
     */
    public void processBytes(byte[] bytes, Hashtable hashtable) throws Exception {
    }
}
