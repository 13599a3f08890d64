/*
 * Reads the SIM's IMSI, the GPRS IMEI and the CDMA ESN through the device APIs, and returns null
 * whenever the underlying call throws.
 */
import net.rim.device.api.system.CDMAInfo;
import net.rim.device.api.system.GPRSInfo;
import net.rim.device.api.system.SIMCardInfo;

public final class DeviceIdentity {
    public static String getImsi() {
        try {
            byte[] encoded = SIMCardInfo.getIMSI();
            char[] chars = new char[encoded.length];

            for (int i = 0; i < encoded.length; i++) {
                // Keeps only the low four bits of each byte and offsets them from '0', so a byte
                // 0x25 becomes '5'.
                chars[i] = (char) (0x30 + (encoded[i] & 0x0F));
            }

            return new String(chars);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getImei() {
        try {
            byte[] bytes = GPRSInfo.getIMEI();
            return GPRSInfo.imeiToString(bytes, false);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getEsn() {
        try {
            // Concatenating with "" turns the numeric ESN into its decimal string.
            return "" + CDMAInfo.getESN();
        } catch (Throwable t) {
            return null;
        }
    }
}
