/*
 * Stand-in for the Motorola device API class com.motorola.extensions.TSBControl, which the host
 * (MicroEmulator) lacks. Only the member the program calls. On the phone it lets the MIDlet keep
 * the outer display while it runs; the host has no such switch, and the stand-in outer display
 * (com.motorola.secondarydisplay.SecondaryDisplay) is always the MIDlet's.
 */
package com.motorola.extensions;

public final class TSBControl {

    private TSBControl() {
    }

    public static void enable() {
    }
}
