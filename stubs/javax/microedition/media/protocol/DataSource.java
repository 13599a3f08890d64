/*
 * Stand-in for the MMAPI (JSR-135) class DataSource, which the host (MicroEmulator 2.0.4) lacks.
 * Only the members the program uses: the locator constructor, getContentType, connect and getStreams
 * (the Manager stand-in plays a DataSource through them).
 */
package javax.microedition.media.protocol;

import java.io.IOException;

public abstract class DataSource {
    public DataSource(String locator) {
    }

    public abstract String getContentType();

    public abstract void connect() throws IOException;

    public abstract SourceStream[] getStreams();
}
