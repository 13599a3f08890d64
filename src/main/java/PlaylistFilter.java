/*
 * Accepts media files by their lower-cased extension, checked against a caller-supplied table, and
 * rejects one directory name on one device type.
 */
import java.util.Hashtable;

/* Decides whether a directory or a media file is accepted, based on the file extension. */
public final class PlaylistFilter
{
        private Hashtable allowedExtensions = null;

        public PlaylistFilter(Hashtable extensions)
        {
                this.allowedExtensions = extensions;
        }

        public static boolean isAllowedDirectory(String dir_name)
        {
                if (PlatformInfo.isLdUDevice() && dir_name.equals("a/"))
                        return false;

                return true;
        }

        public static boolean acceptAll()
        {
                return true;
        }

        public final boolean isAcceptedFile(String filename)
        {
                if (this.allowedExtensions == null) return true; // no filter

                int p = filename.lastIndexOf('.');
                // A name with no dot, or with a dot only at the start such as ".mp3", is rejected.
                if (p < 1) return false;
                // The dot is kept, so "Song.MP3" yields ".mp3", which is the form compared against
                // the table and the constants below.
                String ext = filename.substring(p/*inclusive*/, filename.length()).toLowerCase();

                // The file is accepted when its extension is the sdc extension, a key of the
                // table, or ".playlist".
                if (!ext.equals(MediaTypes.sdcExtension)
                    && (allowedExtensions.get(ext) == null
                    && !ext.equals(".playlist")))
                        return false;

                return true;
        }
}
