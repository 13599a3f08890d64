/*
 * Stand-in for the MMAPI (JSR-135) interface SourceStream, which the host (MicroEmulator 2.0.4)
 * lacks. Only the members the program uses: read and the seek-type constants.
 */
package javax.microedition.media.protocol;

import java.io.IOException;

public interface SourceStream {
    int NOT_SEEKABLE = 0;
    int RANDOM_ACCESSIBLE = 2;

    int read(byte[] b, int off, int len) throws IOException;
}
