/*
 * Stand-in for the wireless messaging API (JSR-120), which the host (MicroEmulator) lacks; only the
 * members the program calls. Told when a message has arrived on a connection; it then calls receive().
 */
package javax.wireless.messaging;

public interface MessageListener {
    public void notifyIncomingMessage(MessageConnection conn);
}
