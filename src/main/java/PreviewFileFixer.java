/**
 * Clears the preview buffer files left over from earlier runs. Where the player keeps a played
 * file locked (workAroundPreviewLockedFiles), a preview whose buffer file could not be deleted
 * takes the next free one of preview.tmp, preview.1.tmp ... preview.9.tmp
 * (AppConfig.getPreviewFilePath, PreviewPlayer). At start-up no player holds them any more, so
 * all of them are deleted and the slots and their storage are free again.
 */
public final class PreviewFileFixer {
    // the number of buffer files AppConfig.getPreviewFilePath chooses from
    private static final int MAX_COUNT = 10;

    public static void restoreLockedFiles() {
        AppBase app = AppBase.getInstance();
        AppConfig config = app.config;
        String filePath = null;
        try {
            String previewPath = config.getStringOrDefault("jsr75.preview.path", "jsr75.musicSubdirectory");
            String dirPath;
            if (previewPath.equals("jsr75.musicSubdirectory")) {
                dirPath = app.getDevice().findMusicDirectory(150000L);
            } else {
                dirPath = app.getDevice().resolvePath(previewPath);
            }
            if (dirPath == null) {
                return;
            }
            String firstPath = dirPath + "preview.tmp";
            for (int i = 0; i < MAX_COUNT; i++) {
                if (i == 0) {
                    filePath = firstPath;
                } else {
                    filePath = firstPath.substring(0, firstPath.length() - 4) + '.' + i + ".tmp";
                }
                if (app.exists(filePath)) {
                    try {
                        app.openStorage(filePath).delete();
                    } catch (Exception e) {
                        // still locked: a later preview takes another slot
                        AppBase.logError(294, e, filePath);
                    }
                }
            }
        } catch (Throwable e) {
            AppBase.logError(295, e, filePath);
        }
    }

    private PreviewFileFixer() {
    }
}
