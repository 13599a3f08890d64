/*
 * Stand-in for the wireless messaging API (JSR-120), which the host (MicroEmulator) lacks; only the
 * members the program calls. A message that carries text.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    public String getPayloadText();
}
