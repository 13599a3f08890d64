/*
 * Holds the decrypted module of a script and runs it in ScriptInterpreter. readPayload and
 * processBytes decrypt the data with a key derived from the properties, check the header and keep
 * version, entry point and code. deriveKey and processBytes then run that code from the entry
 * point, so one of the parsing calls must come first.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Represents the module code of a script run by the VM.
 */
public final class ScriptProgram extends DefaultDrm {

  public byte[] code;
  private int entryPoint;
  private int version;

  public ScriptProgram(Hashtable properties, String header, int cse) {
    super(cse, null);
    this.code = null;
    this.entryPoint = 0;
    this.version = 0;
    DrmAgent.setTrackNames(properties);
    MediaPlayerManager.log(header);
  }

  public final void register() {
    DrmContainerReader.setSecondaryHandler(this);
    DrmAgent.setContext(this);
  }

  /**
   * Loops because read may return fewer bytes than asked, e.g. 60 then 40 for len 100; stopping
   * short of len throws.
   */
  private static byte[] readFully(InputStream in, int len) throws IOException {
    byte[] b = new byte[len];
    int read = 0;
    while (read < len) {
      int removed = in.read(b, read, len - read);
      if (removed == -1) break;
      read += removed;
    }
    if (read != len) {
      throw new IOException("Unexpected EOF!");
    }
    return b;
  }

  public final void readPayload(InputStream in, int len, Hashtable properties) throws Exception {
    byte[] data = readFully(in, len);
    parseHeader(data, properties);
  }

  public final ByteTransformer deriveKey(Hashtable properties, boolean plugin) throws DrmException {
    ScriptInterpreter interpreter = new ScriptInterpreter(properties);

    try {
      // At version 263 and above the interpreter's kindTwoAlt slot is also copied into
      // LicenseMetadata's expiryTime when metadata exists; plugin only changes which entry kind
      // runs.
      if (plugin && version >= 263) {
        interpreter.run(code, entryPoint, ScriptInterpreter.kindThree);
        if (LicenseMetadata.getInstance() != null) LicenseMetadata.getInstance().expiryTime = (Long) interpreter.getSlot(ScriptInterpreter.kindTwoAlt);
      } else {
        interpreter.run(code, entryPoint, ScriptInterpreter.kindDefault);
        if (version >= 263 && LicenseMetadata.getInstance() != null) LicenseMetadata.getInstance().expiryTime = (Long) interpreter.getSlot(ScriptInterpreter.kindTwoAlt);
      }
    } catch (VMException ve) {
      System.out.println("VM error " + ve.code);
      throw new DrmException(10, "VMError " + ve.code, ve);
    }
    // The interpreter's result becomes the key of a PayloadEngine transformer.
    return new ByteTransformer(interpreter.result, true);
  }

  private void parseHeader(byte[] data, Hashtable properties) throws Exception {
    byte[] key = ScriptInterpreter.deriveDrmKey(properties);
    ByteTransformer transformer = new ByteTransformer(key, true);
    byte[] plainCode = transformer.process(data);

    if (plainCode[0] != 'S' || plainCode[1] != 'D' || plainCode[2] != 'C') {
      throw new Exception("Invalid VM code header");
    }

    // Header bytes 3 and 4 form the version, e.g. 0x01 and 0x08 give 264; bytes 5 and 6 form the
    // unsigned entry point, and code starts after byte 6.
    version = (plainCode[3] << 8) + plainCode[4];
    if (LicenseMetadata.getInstance() != null) LicenseMetadata.getInstance().status = version;
    entryPoint = ((plainCode[5] & 0xff) << 8) | (plainCode[6] & 0xff);
    code = new byte[plainCode.length - 7];
    System.arraycopy(plainCode, 7, code, 0, code.length);
  }

  public final void processBytes(byte[] data, Hashtable properties) {

    try {
      parseHeader(data, properties);
      // Versions below 264 are only parsed; newer ones also run the kindFour entry.
      if (version < 264) {
        return;
      }
      try {
        ScriptInterpreter interpreter = new ScriptInterpreter(properties);
        interpreter.run(code, entryPoint, ScriptInterpreter.kindFour);
      } catch (VMException ve) {
        System.out.println("VM error " + ve.code);
        throw new DrmException(10, "VMError " + ve.code, ve);
      }
    } catch (Exception e) {
      System.out.println("rtl " + e);
    }
  }
}
