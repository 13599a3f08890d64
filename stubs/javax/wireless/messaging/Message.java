/*
 * Stand-in for the wireless messaging API (JSR-120), which the host (MicroEmulator) lacks; only the
 * members the program calls. A received message; the sms:// connection of
 * org.microemu.cldc.sms.Connection makes them.
 */
package javax.wireless.messaging;

public interface Message {
    /** the sender's address, e.g. sms://127.0.0.1 */
    public String getAddress();
}
