import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public abstract class AppBase {
    // Singleton instance.
    private static AppBase instance;
    public static int logLevel = 0;
    private StringBuffer logBuffer = new StringBuffer();

    // The app configuration.
    public AppConfig config;

    // Get the singleton instance.
    public static AppBase getInstance()
    {
        return AppBase.instance;
    }

    // Instance handlers.
    public abstract boolean exists(String name);

    public abstract StreamLoader openConnection(String url, String postData, Hashtable headers, boolean isHttps);

    public static StreamLoader openDefault()
    {
        return null;
    }
    public abstract FileStore openStorage(String name);
    public abstract Storage getDevice();
    public abstract boolean isOnline();

    // Error logging.
    public static final void logError(int errorCode)
    {
        AppBase.logError(errorCode, null, null);
    }

    public static final void logError(int errorCode, Throwable t)
    {
        AppBase.logError(errorCode, t, null);
    }

    public static final void logError(int errorCode, String message)
    {
        AppBase.logError(errorCode, null, message);
    }

    public static final void logError(int errorCode, Throwable t, String message)
    {
        // Allocate a message buffer.
        StringBuffer sb = new StringBuffer();

        // Append the error code.
        if (errorCode != 0)
        {
            sb.append("ID: ").append(errorCode).append(": ");
        }

        // Append the throwable.
        if (t != null)
        {
            sb.append(t.toString()).append(' ');
        }

        // Append the message.
        if (message != null)
        {
            sb.append(message);
        }

        // Get the app base instance.
        AppBase instance = AppBase.getInstance();

        if (instance != null)
        {
            // Log the error line.
            instance.logLine("E " + sb);
        }
        else
        {
            // Output to stderr.
            System.err.println(sb.toString());
        }
    }

    // Log a line.
    public void logLine(String line)
    {
        if (AppBase.logLevel == 2)
        {
            // Get the log buffer size.
            int size = this.logBuffer.length();

            // Get the maximum log size.
            AppBase instance = AppBase.getInstance();
            int max = instance.config.getInt("log.maxSize", 10000);

            if (size > max)
            {
                // Get the character count to remove.
                size -= max;

                // Remove the first characters.
                this.logBuffer = this.logBuffer.delete(0, size);
            }

            // Append the line.
            this.logBuffer.append(line).append('\n');
        }
        else
        {
            System.out.println(line);
        }
    }

    public static final void logInfo(String line)
    {
        // Get the app base instance.
        AppBase instance = AppBase.getInstance();

        if (instance != null)
        {
            // Log the info line.
            instance.logLine("I " + line);
        }

        // Output to stdout.
        if ((instance == null) || (AppBase.logLevel == 2))
        {
            System.out.println(line);
        }
    }

    // Get the log.
    public final String getLog()
    {
        return this.logBuffer.toString();
    }

    // Clear the log.
    public final void clearLog()
    {
        this.logBuffer = new StringBuffer();
    }

    public final void init(AppBase self, int flags, MIDlet parent)
    {
        // Set the app base instance.
        AppBase.instance = self;

        // Initialize the app configuration.
        this.config = new AppConfig();
        this.config.initialize(this, flags, parent);

        // Initialize the log level from the configuration.
        AppBase.logLevel = this.config.getInt("log.level", 0);
    }

    // Check whether logging is enabled.
    public static boolean isLogging()
    {
        return (AppBase.logLevel != 0);
    }

    // Check whether verbose logging is enabled.
    public static boolean isVerbose()
    {
        return (AppBase.logLevel == 2);
    }

    public final String getLanguage()
    {
        // Get the user language.
        String language = (String)this.config.userProperties.get("language");

        if (language == null)
        {
            // Get the default language.
            language = this.config.getStringOrDefault("language.1", null);
        }

        return language;
    }

    public static boolean hasString(String id)
    {
        boolean hasString = false;

        // Get the dictionary.
        Dictionary dictionary = AppBase.getInstance().config.dictionary;

        if ((dictionary != null) && dictionary.hasEntry(id))
        {
            hasString = true;
        }

        return hasString;
    }

    public static String getString(String id)
    {
        // Get the dictionary.
        Dictionary dictionary = AppBase.getInstance().config.dictionary;

        if (dictionary != null)
        {
            // Return the translation.
            return dictionary.lookup(id);
        }

        // Return the identifier as a backup.
        return "ID: " + id;
    }

    public static String formatString(String id, Object[] args)
    {
        // Get the string format string.
        String format = AppBase.getString(id);

        // Get the length of the format string.
        int length = format.length();

        // Allocate a string buffer.
        StringBuffer sb = new StringBuffer();

        // Initialize the offset.
        int offset = 0;

        // Loop while there's more text.
        for ( ;offset < length; )
        {
            // Get the next start argument.
            int start = format.indexOf('{', offset);

            if (start == -1)
            {
                // No arguments remaining; finish.
                sb.append(format.substring(offset));
                break;
            }

            // Append the current text.
            sb.append(format.substring(offset, start));

            // Advance the offset.
            offset = start + 1;

            // Get the next end argument.
            int end = format.indexOf('}', offset);

            if (end == -1)
            {
                // No closing argument; finish.
                break;
            }

            // Advance the offset.
            offset = end + 1;

            try
            {
                // Substitute the argument.
                sb.append(args[Integer.parseInt(format.substring(start + 1, end))]);
            }
            catch (Exception e)
            {
                // Finish.
                break;
            }
        }

        return sb.toString();
    }
}
