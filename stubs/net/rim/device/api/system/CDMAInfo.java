/*
 * Stand-in for the BlackBerry CDMA radio API, which the host (MicroEmulator) lacks; only the
 * member the program calls. The host has no radio: the ESN comes from the JVM system property
 * rim.esn (hex, as printed on a device), and without it the call fails as the device API does
 * without a CDMA radio.
 */
package net.rim.device.api.system;

public final class CDMAInfo {
    private CDMAInfo() {
    }

    public static int getESN() {
        String esn = System.getProperty("rim.esn");
        if (esn == null) {
            throw new IllegalStateException("no CDMA radio");
        }
        return (int) Long.parseLong(esn, 16);
    }
}
