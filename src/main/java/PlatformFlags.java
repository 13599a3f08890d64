/**
 * Reads system properties once, in the static initializer, and turns them into constant device
 * flags. The platform checks match a prefix of microedition.platform, except the intent JTE check,
 * which needs the whole value to match exactly. The firmware checks read device.software.version
 * instead. A missing property makes its flag false.
 */
public final class PlatformFlags {
    public static final boolean isAlwaysTrue;
    public static final boolean isIntentJte;
    public static final boolean isNokia;
    public static final boolean isR2Firmware;
    public static final boolean isR2UFirmware;
    public static final boolean isRim;
    public static final boolean isSonyEricsson;

    static
    {
        isRim = PlatformFlags.detectRim();
        isR2Firmware = PlatformFlags.detectR2UFirmware();
        isR2UFirmware = PlatformFlags.detectR2UFirmware();
        isNokia = PlatformFlags.detectNokia();
        isSonyEricsson = PlatformFlags.detectSonyEricsson();
        isIntentJte = PlatformFlags.detectIntentJte();
        isAlwaysTrue = PlatformFlags.alwaysTrue();
    }

    /**
     * Has no condition and always returns true.
     */
    private static boolean alwaysTrue()
    {
        return true;
    }

    private static boolean detectIntentJte()
    {
        return "intent JTE".equals(System.getProperty("microedition.platform"));
    }

    private static boolean detectNokia()
    {
        boolean isNokia = false;
        String platform;

        if ((platform = System.getProperty("microedition.platform")) != null)
        {
            if (platform.startsWith("Nokia"))
            {
                isNokia = true;
            }
        }

        return isNokia;
    }

    private static boolean detectSonyEricsson()
    {
        boolean isSonyEricsson = false;
        String platform;

        if ((platform = System.getProperty("microedition.platform")) != null)
        {
            if (platform.startsWith("SonyEricsson"))
            {
                isSonyEricsson = true;
            }
        }

        return isSonyEricsson;
    }

    /**
     * The value must be longer than 7 characters, start with "R2" and contain "_U_". For example,
     * "R2AB_U_12" passes, while "R2_U_1" fails because it is only 6 characters long.
     */
    private static boolean detectR2UFirmware()
    {
        boolean isR2UFirmware = false;
        String platform;

        if ((platform = System.getProperty("device.software.version")) != null)
        {
            if ((platform.length() > 7) && platform.startsWith("R2"))
            {
                if (platform.indexOf("_U_") != -1)
                {
                    isR2UFirmware = true;
                }
            }
        }

        return isR2UFirmware;
    }

    private static boolean detectRim()
    {
        boolean isRim = false;
        String platform;

        if ((platform = System.getProperty("microedition.platform")) != null)
        {
            if (platform.startsWith("RIM"))
            {
                isRim = true;
            }
        }

        return isRim;
    }
}
