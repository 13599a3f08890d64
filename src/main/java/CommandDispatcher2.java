/*
 * Maps a numeric command code to a key registration. It publishes the given parameters to
 * DrmHandler.strings first and always passes the string to MediaPlayback.configure last, whatever
 * the code.
 */
import java.util.Hashtable;

public final class CommandDispatcher2 {
    public static void dispatch(int code, Hashtable params, String s) {
        DrmHandler.strings = params;
        int taskId;
        // Codes 1, 2, 3, 6 and 7 start task types 5, 3, 7, 8 and 4. Code 5 registers type 1 with a
        // default builder, and other codes register nothing.
        switch (code) {
            case 1:
                taskId = 5;
                startTask(taskId);
                break;
            case 2:
                taskId = 3;
                startTask(taskId);
                break;
            case 3:
                taskId = 7;
                startTask(taskId);
                break;
            case 5:
                new KeyRegistration(1, new AvatarBuilder()).register();
                break;
            case 6:
                taskId = 8;
                startTask(taskId);
                break;
            case 7:
                taskId = 4;
                startTask(taskId);
                break;
            default:
                break;
        }
        MediaPlayback.configure(s);
    }

    private static void startTask(int type) {
        AvatarBuilder builder;
        (builder = new AvatarBuilder()).sampleSize = 512;
        builder.variant = 20;
        new KeyRegistration(type, builder).register();
    }
}
