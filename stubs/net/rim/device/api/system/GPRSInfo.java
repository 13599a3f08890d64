/*
 * Stand-in for the BlackBerry GPRS radio API, which the host (MicroEmulator) lacks; only the
 * members the program calls. The host has no radio: the IMEI comes from the JVM system property
 * rim.imei (digits), and without it the call fails as the device API does without a GPRS radio.
 */
package net.rim.device.api.system;

public final class GPRSInfo {
    private GPRSInfo() {
    }

    /** the IMEI, one decimal digit per byte */
    public static byte[] getIMEI() {
        return digits("rim.imei", "no GPRS radio");
    }

    /** the IMEI as text; formatted groups it as 2.6.6.1 digits with dots */
    public static String imeiToString(byte[] imei, boolean formatted) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < imei.length; i++) {
            if (formatted && (i == 2 || i == 8 || i == 14)) {
                text.append('.');
            }
            text.append((char) ('0' + imei[i]));
        }
        return text.toString();
    }

    /** the digits of a system property, one a byte (SIMCardInfo reads the IMSI with it too) */
    static byte[] digits(String property, String missing) {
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
