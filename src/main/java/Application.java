import java.io.IOException;

public abstract class Application {
    public Settings config = null;
    public static int logLevel = 0;
    private static Application instance = null;

    public static String getPlatformId() throws IOException {
        return null;
    }

    public static Application getInstance() {
        return instance;
    }

    public static String translate(String paramString) {
        StringTable2 localStringTable2;
        // When no string table is loaded, the key comes back prefixed with "ID: " so the missing
        // text stays visible.
        if ((localStringTable2 = getInstance().config.strings) != null) {
            return localStringTable2.lookupOrDefault(paramString);
        }
        return "ID: " + paramString;
    }

    public static boolean hasTranslation(String paramString) {
        StringTable2 localStringTable2;
        if ((localStringTable2 = getInstance().config.strings) != null) {
            return localStringTable2.containsKey(paramString);
        }
        return false;
    }

    /**
     * The instance is registered before Settings is built, because reload resolves paths through
     * getInstance. reload follows init because it needs both property tables. log.level is read
     * last so a test file can override it.
     */
    public final void init(Application paramApplication, int paramInt, String paramString) {
        instance = paramApplication;
        config = new Settings();
        config.init(this, paramInt, paramString);
        config.reload();
        logLevel = config.getInt("log.level", 0);
    }

    public abstract Downloader openConnection(String url, boolean useCache);

    public static Downloader defaultConnection() {
        return null;
    }

    public abstract boolean fileExists(String name);

    public abstract FileNameBuilder getPaths();

    public abstract StorageConnection openFile(String name);

    private StringBuffer logBuffer = new StringBuffer();

    public void log(String paramString) {
        // At level 2 lines collect in memory until getLog reads them or clearLog swaps in a fresh
        // buffer.
        if (logLevel == 2) {
            logBuffer.append(paramString).append('\n');
        } else {
            System.out.println(paramString);
        }
    }

    public final String getLog() {
        return logBuffer.toString();
    }

    public final void clearLog() {
        logBuffer = new StringBuffer();
    }

    public static final void logInfo(String paramString) {
        Application localApplication;
        if ((localApplication = getInstance()) != null) {
            localApplication.log("I " + paramString);
        } else {
            System.out.println(paramString);
        }
    }

    public static boolean isDebug() {
        if (logLevel == 2) {
            return true;
        }
        return false;
    }

    public static final void logError(int paramInt) {
        logError(paramInt, null, null);
    }

    public static final void logError(int paramInt, Throwable paramThrowable) {
        logError(paramInt, paramThrowable, null);
    }

    public static final void logError(int paramInt, String paramString) {
        logError(paramInt, null, paramString);
    }

    /**
     * Example: id 5, no throwable and message "x" gives "E ID: 5: x". An id of 0 drops the ID
     * part.
     */
    public static final void logError(int paramInt, Throwable paramThrowable, String paramString) {
        StringBuffer localStringBuffer = new StringBuffer();
        if (paramInt != 0) {
            localStringBuffer.append("ID: ").append(paramInt).append(": ");
        }
        if (paramThrowable != null) {
            localStringBuffer.append(paramThrowable.toString()).append(' ');
        }
        if (paramString != null) {
            localStringBuffer.append(paramString);
        }
        Application localApplication;
        if ((localApplication = getInstance()) != null) {
            localApplication.log("E " + localStringBuffer);
        } else {
            System.err.println(localStringBuffer.toString());
        }
    }

    public static boolean isSupported() {
        return true;
    }
}
