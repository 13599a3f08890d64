/*
 * Stand-in for the BlackBerry SIM card API, which the host (MicroEmulator) lacks; only the member
 * the program calls. The host has no SIM card: the IMSI comes from the JVM system property
 * rim.imsi (digits), and without it the call fails as the device API does when no SIM is present.
 */
package net.rim.device.api.system;

public final class SIMCardInfo {
    private SIMCardInfo() {
    }

    /** the IMSI, one decimal digit per byte */
    public static byte[] getIMSI() {
        return GPRSInfo.digits("rim.imsi", "no SIM card");
    }
}
