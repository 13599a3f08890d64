/*
 * Stand-in for the MMAPI (JSR-135) class DataSource, which the host (MicroEmulator 2.0.4) lacks.
 * Only the members the program uses: the locator constructor, connect and getStreams. The host's
 * Manager cannot play a DataSource, so the program reads the source's stream itself.
 */
package javax.microedition.media.protocol;

import java.io.IOException;

public abstract class DataSource {
    private String locator;

    public DataSource(String locator) {
        this.locator = locator;
    }

    public abstract void connect() throws IOException;

    public abstract SourceStream[] getStreams();
}
