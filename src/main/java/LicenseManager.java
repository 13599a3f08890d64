import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class LicenseManager {
  private static int NO_ERROR = 0;
  private int errorCode = NO_ERROR;
  private ByteTransformer cipher = null;
  private Hashtable properties = null;
  private byte[] payload = null;
  private ScriptInterpreter vm = null;
  private int formatVersion = 0;
  private long licenseLevel = 0;
  private boolean registered = false;
  private boolean enabled = true;

  private void deleteLicenseFile() {
    try {
      Object store = null;
      if (RecordStoreUtil.hasRecords("SubscriptionRentalLicense.lic")) {
        RecordStoreUtil.deleteStore("SubscriptionRentalLicense.lic");
      }
    } catch (VMException e) {
      if (errorCode == NO_ERROR) {
        errorCode = 570;
      }
      LicenseClock.getInstance();
      DrmAgent.logErrorWithCause(738234, e);
    }
  }

  private int readLicense(InputStream is, TrackMetadata md) {
    if (errorCode != NO_ERROR) return errorCode;
    licenseLevel = 0;
    Object ph = null;
    ByteTransformer cipher = null;
    int n = 0;
    byte[] buf = null;
    try {
      int len;
      buf = new byte[len = md.getIntProperty("container.length.java")];
      int k;
      while (n < len && (k = is.read(buf, n, Math.min(buf.length, len - n))) >= 0) {
        n += k;
      }
      if (n != len) {
        return 463;
      }
    } catch (Exception exc) {
      return 463;
    }
    DrmContainerReader dcr = (DrmContainerReader) ((DrmContainerReader) LicenseClock.getInstance()).findHandlerFor(properties);
    if (dcr == null) {
      return 672;
    }
    try {
      String pbk = dcr.getPublicKey();
      byte[] id = null;
      for (int i = 1; i < 100; i++) {
        String pke = "cipher.publicKey." + i;
        String pubk = (String) properties.get(pke);
        if (pubk == null) {
          break;
        }
        if (!pubk.equals(pbk)) {
          continue;
        }
        pke = "cipher.secretKey.vm." + i;
        id = HexCodec.hexToBytes((String) properties.get(pke));
        break;
      }
      if (id == null) {
        return 473;
      }
      byte[] key = dcr.decryptBytes(id);
      cipher = new ByteTransformer(key, true);
    } catch (Exception exc) {
      return 473;
    }
    byte[] xml = cipher.process(buf);
    // header: "SDC" magic, two-byte license level, two-byte format version
    if (xml[0] == 'S' && xml[1] == 'D' && xml[2] == 'C') {
      licenseLevel = ((xml[3] * 256) + xml[4]);
      formatVersion = ((xml[5] & 255) << 8) | (xml[6] & 255);
      payload = new byte[xml.length - 7];
      System.arraycopy(xml, 7, payload, 0, payload.length);
      return NO_ERROR;
    } else {
      return 478;
    }
  }

  public final void installLicense(Hashtable md, byte[] lic) {
    errorCode = NO_ERROR;
    cipher = null;
    properties = null;
    payload = null;
    formatVersion = 0;
    vm = null;
    String olic = (String) md.get("container.length.java");
    if (olic == null) {
      errorCode = 280;
      return;
    }
    if (Integer.parseInt(olic) != lic.length) {
      errorCode = 281;
      return;
    }
    String amd = DrmContainerReader.serializeProperties(md);
    deleteLicenseFile();
    if (errorCode != NO_ERROR) return;
    try {
      byte[] pl = new StringBuffer().append(amd).append('\u0000').toString().getBytes("ISO8859_1");
      byte[] buf = new byte[pl.length + lic.length];
      System.arraycopy(pl, 0, buf, 0, pl.length);
      System.arraycopy(lic, 0, buf, pl.length, lic.length);
      RecordStoreUtil.saveRecord("SubscriptionRentalLicense.lic", buf);
    } catch (Exception err) {
      if (errorCode == NO_ERROR) {
        errorCode = 578;
      }
      LicenseClock.getInstance();
      DrmAgent.logError(738233, " SubscriptionRentalLicense.lic");
    }
    if (errorCode != NO_ERROR) return;
    loadProperties();
    initVm();
    if (errorCode != NO_ERROR) {
      deleteLicenseFile();
      return;
    }
    if (licenseLevel >= 262) {
      executeCommand(ScriptInterpreter.kindTen);
      if (errorCode != NO_ERROR) {
        deleteLicenseFile();
        return;
      }
      validateLicense();
    } else {
      validateLicense();
      if (errorCode == 152) {
        errorCode = NO_ERROR;
        executeCommand(ScriptInterpreter.kindTwo);
        if (errorCode == NO_ERROR) {
          validateLicense();
        }
      }
    }
  }

  public LicenseManager() {
    DrmAgent.setLogger(this);
  }

  /** The registered licence manager; the first call creates it, which registers it. */
  public static LicenseManager getInstance() {
    if (DrmAgent.logger == null) {
      new LicenseManager();
    }
    return DrmAgent.logger;
  }

  private void executeCommand(int command) {
    if (vm == null || payload == null || errorCode != NO_ERROR) {
      return;
    }
    try {
      errorCode = NO_ERROR;
      vm.run(payload, formatVersion, command);
    } catch (VMException exc) {
      System.out.println(new StringBuffer().append("executeVM: ").append(exc).append(" when processing command ").append(command).toString());
      errorCode = exc.code;
    }
  }

  private void loadProperties() {
    if (properties != null || errorCode != NO_ERROR) {
      return;
    }
    try {
      if (!RecordStoreUtil.hasRecords("SubscriptionRentalLicense.lic")) {
        errorCode = 360;
        return;
      }
      TrackMetadata md = new TrackMetadata();
      InputStream is = md.parseHeader(new ByteArrayInputStream(RecordStoreUtil.loadRecord("SubscriptionRentalLicense.lic")), false);
      properties = md.properties;
      errorCode = readLicense(is, md);
    } catch (Exception err) {
      errorCode = 463;
    }
  }

  private void initVm() {
    if (vm != null || errorCode != NO_ERROR) {
      return;
    }
    vm = new ScriptInterpreter(properties);
  }

  public final int validateLicense() {
    if (errorCode != NO_ERROR) return errorCode;
    loadProperties();
    initVm();
    if (errorCode != NO_ERROR) {
      deleteLicenseFile();
      return errorCode;
    }
    boolean registered = false;
    if (cipher == null) {
      executeCommand(ScriptInterpreter.kindZero);
      byte[] result = vm.result;
      if (errorCode == NO_ERROR) {
        cipher = new ByteTransformer(result, true);
        registered = true;
      }
    }
    if (errorCode != NO_ERROR) {
      deleteLicenseFile();
      return errorCode;
    }
    if (!registered) {
      executeCommand(ScriptInterpreter.kindOne);
      if (errorCode == NO_ERROR) {
        executeCommand(ScriptInterpreter.kindTwo);
      }
    }
    return errorCode;
  }

  public final long[] getLicenseDates() {
    long[] dates = new long[5];
    dates[0] = validateLicense();
    if (dates[0] == NO_ERROR) {
      dates[1] = Long.parseLong((String) properties.get("license.startdate.plain"));
      dates[2] = Long.parseLong((String) properties.get("license.enddate.plain"));
      dates[3] = Long.parseLong((String) properties.get("license.graceperiod"));
    }
    dates[4] = licenseLevel;
    return dates;
  }

  public final Hashtable getProperties() {
    if (properties != null) return properties;
    try {
      if (!RecordStoreUtil.hasRecords("SubscriptionRentalLicense.lic")) {
        return null;
      }
      TrackMetadata md = new TrackMetadata();
      md.parseHeader(new ByteArrayInputStream(RecordStoreUtil.loadRecord("SubscriptionRentalLicense.lic")), false);
      return md.properties;
    } catch (Exception err) {
      return null;
    }
  }

  public final int removeLicense() {
    cipher = null;
    try {
      Object store = null;
      if (RecordStoreUtil.hasRecords("SubscriptionRentalLicense.lic")) {
        RecordStoreUtil.deleteStore("SubscriptionRentalLicense.lic");
      }
      if (errorCode == NO_ERROR) {
        errorCode = 360;
      }
    } catch (Exception e) {
      if (errorCode == NO_ERROR) {
        errorCode = 570;
      }
      LicenseClock.getInstance();
      DrmAgent.logErrorWithCause(738235, e);
    }
    return 0;
  }

  public final ByteTransformer activate(Hashtable dictionary) {
    if (enabled && !registered) {
      registered = true;
      MediaPlayerManager.addListener(this);
    }
    vm.dictionary = dictionary;
    if (enabled) {
      executeCommand(ScriptInterpreter.kindSix);
    }
    return cipher;
  }

  public final byte[] getTrackingData() {
    if (!enabled) throw new IllegalArgumentException("76332");
    executeCommand(ScriptInterpreter.kindEight);
    if (errorCode != 0) return null;
    byte[] p = (byte[]) vm.getSlot(ScriptInterpreter.kindZeroAlt);
    try {
      byte[] xml = new byte[p.length - 7];
      System.arraycopy(p, 7, xml, 0, xml.length);
      ScriptInterpreter.rotateBits(xml, xml.length, 67);
      if (!new String(xml).startsWith("<tracking")) {
        ScriptInterpreter.rotateBits(xml, xml.length, 69);
        System.out.println("Metering converted from 1.5 to 1.6");
      }
      System.out.println(new String(xml));
    } catch (Exception err) {
      System.err.println(new StringBuffer().append("9845 ").append(err).toString());
    }
    return p;
  }

  public final void refresh() {
    executeCommand(ScriptInterpreter.kindNine);
  }

  public final void updateUsage(int count) {
    vm.setSlot(ScriptInterpreter.kindOneAlt, new Long(count));
    executeCommand(ScriptInterpreter.kindFive);
  }

  public final void start() {
    executeCommand(ScriptInterpreter.kindSeven);
  }
}
