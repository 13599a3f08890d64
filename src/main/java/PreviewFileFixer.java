/**
 * Clears the preview buffer files left over from earlier runs. Where the player keeps a played
 * file locked (workAroundPreviewLockedFiles), a preview whose buffer file could not be deleted
 * takes the next free one of preview.tmp, preview.1.tmp ... preview.9.tmp. With that setting on,
 * AppConfig.getPreviewFilePath deletes every one of them it can before it picks one; at start-up
 * no player holds them any more, so all of them go and the slots and their storage are free again.
 */
public final class PreviewFileFixer {
    public static void restoreLockedFiles() {
        try {
            AppConfig.getPreviewFilePath();
        } catch (Throwable e) {
            AppBase.logError(295, e);
        }
    }

    private PreviewFileFixer() {
    }
}
