/*
 * Stand-in for the wireless messaging API (JSR-120), which the host (MicroEmulator) lacks; only the
 * members the program calls. Connector.open("sms://:<port>") returns one (see
 * org.microemu.cldc.sms.Connection).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    /** the listener is told of each arriving message; null stops the notifications */
    public void setMessageListener(MessageListener listener) throws IOException;

    /** waits for the next message and returns it */
    public Message receive() throws IOException;
}
