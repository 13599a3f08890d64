/*
 * Stand-in for the Motorola device API class com.motorola.extensions.RemoteControl, which the
 * host (MicroEmulator) lacks. Only the members the program calls. A subclass takes the phone's
 * remote-control (headset/car kit) keys with gainControl and gets each key in handleEvent. The
 * host has no remote control, so no key ever arrives from it; handleEvent can be called directly.
 */
package com.motorola.extensions;

public abstract class RemoteControl {

    /** Asks for the remote-control keys; on this host there are none to route. */
    public void gainControl() {
    }

    /** Called with the code of each remote-control key. */
    public abstract void handleEvent(int keyCode);
}
