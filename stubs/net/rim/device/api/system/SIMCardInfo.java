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
        return digits("rim.imsi", "no SIM card");
    }

    private static byte[] digits(String property, String missing) {
        String value = System.getProperty(property);
        if (value == null) {
            throw new IllegalStateException(missing);
        }
        byte[] digits = new byte[value.length()];
        for (int i = 0; i < digits.length; i++) {
            char ch = value.charAt(i);
            if (ch < '0' || ch > '9') {
                throw new IllegalStateException(property + " is not a number");
            }
            digits[i] = (byte) (ch - '0');
        }
        return digits;
    }
}
