/*
 * Supplies a device-bound identity for license checks and turns it into hashed authentication
 * data. The platform property read at construction selects a Sony Ericsson path, a RIM path, or a
 * generic path in which deviceType decides which system properties or tagged values readDeviceId
 * consults. getSubscriberId checks the raw value's length and digits for each type and stores a
 * valid result in cachedId. It records failures in errorMessage, which then blocks further
 * lookups. readAuthData hashes the id with SHA-1, adding type-specific characters first.
 */
import java.io.InputStream;

public class DefaultDrm extends LicenseManager2 {
    /**
     * The code distinguishes types 3/8, 4/7/9, 5 and 6; type 4 also gets a "MIDP-" prefix on the
     * cached id.
     */
    private int deviceType = 0;
    /**
     * Once set, getSubscriberId returns it without reading the device again.
     */
    private String cachedId = null;
    private boolean isSonyEricsson = false;
    private boolean isRim = false;
    private static final byte[] imeiTag = {73, 77, 83, 73};
    private static final byte[] imeiAltTag = {73, 77, 69, 73};
    private static final byte[] esnTag = {69, 83, 78};
    private static final byte[] meidTag = {77, 69, 73, 68};

    public DefaultDrm(int i, DrmHost host) {
        super(host);
        deviceType = i;

        // Appending to a buffer turns a null property into the text "null", so startsWith never
        // sees null.
        StringBuffer buffer = new StringBuffer().append("");
        StorageUtil.getInstance();
        String propertyValue = buffer.append(StorageUtil.getSystemProperty("microedition.platform")).toString();
        isSonyEricsson = propertyValue.startsWith("SonyEricsson");
        isRim = propertyValue.startsWith("RIM");
    }

    /**
     * Keeps only the digits of the property. A missing property, or fewer than 15 digits, counts
     * as no id and sets errorMessage. For example, "35-123456-789012-3" yields "351234567890123".
     */
    private String loadKeys() {
        StorageUtil.getInstance();
        String s = StorageUtil.getSystemProperty("com.sonyericsson.imei");
        String imei = null;
        if (s != null) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < s.length(); i++) {
                if (Character.isDigit(s.charAt(i))) {
                    buffer.append(s.charAt(i));
                }
            }
            if (buffer.length() >= 15) {
                imei = buffer.toString();
            }
        }
        if (imei == null) {
            errorMessage = new String("no IMEI");
        }
        return imei;
    }

    private String verifyKeys() {
        String s;
        // Type 5 uses the ESN and every other type uses the IMEI from DeviceIdentity.
        if ((s = deviceType == 5 ? DeviceIdentity.getEsn() : DeviceIdentity.getImei()) == null) {
            errorMessage = new String("no IMEI");
        }
        return s;
    }

    /**
     * Tries the IMSI first, then the subscriber number, then the digit-filtered IMEI from
     * loadKeys. The chosen value is cached, prefixed with "MIDP-" for type 4.
     */
    private String getSimIdentity() {
        StorageUtil.getInstance();
        String s;
        if ((s = StorageUtil.getSystemProperty("com.sonyericsson.sim.imsi")) == null) {
            StorageUtil.getInstance();
            s = StorageUtil.getSystemProperty("com.sonyericsson.sim.subscribernumber");
        }
        if (s == null) {
            s = loadKeys();
        }
        if (deviceType == 4) {
            cachedId = new StringBuffer().append("MIDP-").append(s).toString();
        } else {
            cachedId = s;
        }
        return cachedId;
    }

    private String getRimIdentity() {
        String s = deviceType == 5 ? DeviceIdentity.getEsn() : DeviceIdentity.getImsi();
        if (deviceType == 4) {
            cachedId = new StringBuffer().append("MIDP-").append(s).toString();
        } else {
            cachedId = s;
        }
        return cachedId;
    }

    public final String getSubscriberId() {
        // A recorded failure sticks: while errorMessage is non-null, no lookup is tried and null
        // is returned.
        if (errorMessage != null) {
            return null;
        }
        if (cachedId == null) {
            if (isSonyEricsson) {
                return getSimIdentity();
            }
            if (isRim) {
                return getRimIdentity();
            }
            // The error is set in advance, so a null from readDeviceId leaves the failure
            // recorded; the branches below clear it only when the value passes.
            errorMessage = new String("no IMEI");
            String s;
            if ((s = readDeviceId()) == null) {
                return null;
            }
            // Type 5 needs exactly 11 decimal digits, which matches the 3+8 digit form that
            // readDeviceId builds from an 8-digit hex ESN.
            if (deviceType == 5) {
                clearSession();
                int i = 1;
                if (s.length() == 11) {
                    for (int i1 = 0; i1 < s.length(); i1++) {
                        char ch;
                        if ((ch = s.charAt(i1)) < '0' || ch > '9') {
                            i = 0;
                            break;
                        }
                    }
                } else {
                    i = 0;
                }
                if (i == 0) {
                    s = null;
                    errorMessage = new StringBuffer().append(new String("FAIL")).append(" (").append((String) null).append(")").toString();
                }
                if (s != null) {
                    cachedId = s;
                }
                return s;
            }
            // Type 6 needs exactly 18 decimal digits.
            if (deviceType == 6) {
                clearSession();
                int i = 1;
                if (s.length() == 18) {
                    for (int i1 = 0; i1 < s.length(); i1++) {
                        char ch;
                        if ((ch = s.charAt(i1)) < '0' || ch > '9') {
                            i = 0;
                            break;
                        }
                    }
                } else {
                    i = 0;
                }
                if (i == 0) {
                    s = null;
                    errorMessage = new StringBuffer().append(new String("FAIL")).append(" (").append((String) null).append(")").toString();
                }
                if (s != null) {
                    cachedId = s;
                }
                return s;
            }
            // i reaches s.length() only when s has 15 characters, all digits. Any other length
            // leaves i at 0, which fails the check below.
            int i = 0;
            if (s.length() == 15) {
                char ch;
                for (; i < s.length() && (ch = s.charAt(i)) >= '0' && ch <= '9'; i++);
            }
            if (i != s.length()) {
                errorMessage = new StringBuffer().append(new String("FAIL")).append(" (").append((String) null).append(")").toString();
            } else {
                clearSession();
                if (deviceType == 4) {
                    cachedId = new StringBuffer().append("MIDP-").append(s).toString();
                } else {
                    cachedId = s;
                }
            }
        }
        return cachedId;
    }

    /**
     * Returns the raw id, checked only as far as each case does; a deviceType not listed yields
     * null.
     */
    private String readDeviceId() {
        String propertyValue = null;
        if (isSonyEricsson) {
            return loadKeys();
        }
        if (isRim) {
            return verifyKeys();
        }
        switch(deviceType) {
            case 4:
            case 7:
            case 9:
                // Names are tried in order and the first non-null property wins.
                String[] properties = {"IMSI", "phone.imsi", "com.nokia.mid.imsi", "com.siemens.mp.imei", "com.samsung.imsi", "system.imsi", "com.lge.imsi", "com.sagem.sim.IMSI"};

                for (int i = 0; i < properties.length; i++) {
                    StorageUtil.getInstance();
                    if ((propertyValue = StorageUtil.getSystemProperty(properties[i])) != null) {
                        return propertyValue;
                    }
                }
                break;

            case 3:
            case 8:

                // Types 3 and 8 read a tagged value; any length other than 15 is logged with its
                // length and discarded.
                if ((propertyValue = StorageUtil.getInstance().bytesToString(imeiTag)) != null) {
                    int i1 = 0;
                    if (propertyValue.length() != 15) {
                        DrmAgent.logError(220, new StringBuffer().append(propertyValue).append(" ").append(propertyValue.length()).toString());
                        propertyValue = null;
                    }
                }
                break;

            case 5:

                int i2;
                if ((propertyValue = StorageUtil.getInstance().bytesToString(esnTag)) != null) {
                    // A leading "0x" is dropped. Eight hex digits are split into the first 2 and
                    // the last 6, each printed in decimal and zero-padded to 3 and 8 digits. For
                    // example, "0x8012ABCD" gives "128" and "01223629", so "12801223629". Values
                    // of any other length pass through unchanged.
                    if (propertyValue.startsWith("0x")) {
                        propertyValue = propertyValue.substring(2);
                    }
                    if (propertyValue.length() == 8) {
                        // hex ESN to its decimal form: 3-digit manufacturer code and 8-digit serial
                        try {
                            i2 = Integer.parseInt(propertyValue.substring(0, 2), 16);
                            int i3 = Integer.parseInt(propertyValue.substring(2), 16);
                            String s2 = new StringBuffer().append("").append(i2).toString();
                            while (s2.length() < 3) {
                                s2 = new StringBuffer().append('0').append(s2).toString();
                            }
                            String s3 = new StringBuffer().append("").append(i3).toString();
                            while (s3.length() < 8) {
                                s3 = new StringBuffer().append('0').append(s3).toString();
                            }
                            propertyValue = s2 + s3;
                        } catch (Exception exception) {
                            // A value that does not parse as hex is logged and yields null.
                            propertyValue = null;
                            DrmAgent.logErrorWithCause(54251611, exception);
                        }
                    }
                }
                break;

            case 6:

                propertyValue = StorageUtil.getInstance().bytesToString(meidTag);
                break;
        }
        return propertyValue;
    }

    public final byte[] readAuthData() {
        // Type 9 authenticates with the IMEI instead of the subscriber id; either call may set
        // errorMessage, which is checked next.
        String s = deviceType != 9 ? getSubscriberId() : getDeviceImei();
        if (errorMessage != null) {
            return null;
        }
        switch (deviceType) {
            case 5:
            case 6:
                // Types 5 and 6 hash "1" + id + "s", and type 7 hashes "1" + id + "7". For
                // example, id "12801223629" under type 5 hashes "112801223629s".
                return encryptRequest(new StringBuffer().append(1).append(s).append('s').toString());
            case 7:
                return encryptRequest(new StringBuffer().append(1).append(s).append(7).toString());
            default:
                if (s != null) {
                    return encryptRequest(s);
                }
                return null;
        }
    }

    public final void checkDevice() throws DrmException {
        // Only checks that a raw id can be read, not that it passes getSubscriberId's length and
        // digit checks.
        if (readDeviceId() == null) {
            throw new DrmException(12);
        }
    }

    /**
     * Hashes the string's bytes with SHA-1 and returns an array sized by getDigestLength.
     */
    private static byte[] encryptRequest(String s) {
        Sha1Digest digest;
        (digest = new Sha1Digest()).update(s.getBytes(), 0, s.length());
        byte[] bytes = new byte[Sha1Digest.getDigestLength()];
        digest.digest(bytes, 0);
        return bytes;
    }

    public final String getDeviceImei() {
        if (isSonyEricsson) {
            return loadKeys();
        }
        if (isRim) {
            return verifyKeys();
        }
        if (deviceType == 3 || deviceType == 8) {
            String s;
            // A 17-character value is cut to its first 15 characters; values of other lengths are
            // returned unchanged.
            if ((s = StorageUtil.getInstance().bytesToString(imeiAltTag)) != null && s.length() == 17) {
                s = s.substring(0, 15);
            }
            return s;
        } else if (deviceType == 5 || deviceType == 6) {
            // For types 5 and 6 the checked subscriber id takes the place of the IMEI.
            return getSubscriberId();
        } else {
            String[] properties = {"IMEI", "phone.imei", "com.nokia.mid.imei", "com.samsung.imei", "com.siemens.IMEI", "device.imei", "profiles.imei", "system.imei", "com.lge.imei", "com.sagem.mobile.IMEI"};

            for (int i = 0; i < properties.length; i++) {
                StorageUtil.getInstance();
                String propertyValue;
                if ((propertyValue = StorageUtil.getSystemProperty(properties[i])) != null) {
                    return propertyValue;
                }
            }
            return null;
        }
    }

    public final boolean isAuthorized() {
        return false;
    }

    /**
     * Loads license metadata from the stream and checks it. On any failure the Throwable is passed
     * to buildMetadata, so the caller receives it in the returned array. The stream is closed in
     * every case, and errors from close are ignored.
     */
    public final Object[] getTrackLicenseInfo(InputStream stream) {
        System.out.println("DefaultDRM.getTrackLicenseInfo");
        LicenseMetadata metadata = null;
        try {
            (metadata = new LicenseMetadata()).load(stream);
            createPlayer(metadata.mediaInfo, null, true);
            return metadata.buildMetadata(null);
        } catch (Throwable throwable) {
            System.err.println(new StringBuffer().append("error when getting VM track status").append(throwable).toString());
            return metadata.buildMetadata(throwable);
        } finally {
            try {
                stream.close();
            } catch (Exception exception2) {
            }
        }
    }
}
