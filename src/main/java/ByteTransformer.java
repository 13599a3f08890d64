/**
 * Wraps a CipherBuffer around one of three engines and runs whole byte arrays through it in one
 * call. Each constructor sets the storedPayload, plainPayload and useChecksum flags and the key
 * block, then setupCodec builds and initialises the cipher from them, so process can be used right
 * after construction.
 */
public final class ByteTransformer {
  public CipherBuffer cipher;

  private boolean useChecksum, plainPayload;
  private boolean storedPayload;
  private ByteArrayBlock buffer;

  /**
   * The third argument, not storeMode, picks the engine: true gives TripleDesEngine keyed with all
   * of data, false gives DesCore keyed with only data's first 8 bytes, so data must then hold at
   * least 8. storeMode becomes the first argument passed to init.
   */
  public ByteTransformer(byte[] data, boolean storeMode, boolean useChecksum) {
    cipher = null;
    this.storedPayload = false;
    this.buffer = null;
    this.plainPayload = true;
    this.plainPayload = useChecksum;
    this.useChecksum = storeMode;

    if (useChecksum) {
      buffer = new ByteArrayBlock(data);
    } else {
      byte[] mac = new byte[8];
      for (int i = 0; i < mac.length; i++) {
        mac[i] = data[i];
      }

      buffer = new ByteArrayBlock(mac);
    }
    setupCodec();
  }

  /**
   * raw true selects PayloadEngine and false selects TripleDesEngine; both use all of data, and
   * init always gets false.
   */
  public ByteTransformer(byte[] data, boolean raw) {
    cipher = null;
    this.storedPayload = false;
    this.buffer = null;
    this.plainPayload = true;
    this.storedPayload = raw;
    this.useChecksum = false;
    buffer = new ByteArrayBlock(data);
    setupCodec();
  }

  public ByteTransformer(int mode, boolean reverse, byte[] data) {
    this.cipher = null;
    this.storedPayload = false;
    this.buffer = null;
    this.plainPayload = true;
    this.useChecksum = reverse;

    // Mode 0 gives PayloadEngine, mode 2 gives TripleDesEngine, and any other value gives DesCore
    // keyed with the first 8 bytes.
    if (mode == 0) {
      this.storedPayload = true;
      this.plainPayload = false;
    } else if (mode == 2) {
      this.storedPayload = false;
      this.plainPayload = true;
    } else {
      this.storedPayload = false;
      this.plainPayload = false;
    }

    if (plainPayload || storedPayload) {
      buffer = new ByteArrayBlock(data);
    } else {
      // only the first 8 bytes are used as the key
      byte[] mac = new byte[8];
      for (int i = 0; i < mac.length; i++) {
        mac[i] = data[i];
      }

      buffer = new ByteArrayBlock(mac);
    }

    setupCodec();
  }

  public final byte[] process(byte[] input) {
    byte[] result = new byte[cipher.getOutputSize(input.length)];
    int index = cipher.processBytes(input, 0, input.length, result, 0);

    int extra = 0;
    // doFinal runs only when processBytes left room, e.g. an output size of 16 with 8 bytes
    // written and 5 from doFinal is trimmed to a 13-byte result.
    if (index != result.length) extra = cipher.doFinal(result, index);

    int size = index + extra;
    if (size < result.length) {
      byte[] trimmed = new byte[size];
      for (int j = 0; j < size; j++) trimmed[j] = result[j];
      result = trimmed;
    }

    return result;
  }

  private void setupCodec() {
    if (storedPayload) {
      cipher = new CipherBuffer(new PayloadEngine());
    } else if (plainPayload) {
      cipher = new CipherBuffer(new TripleDesEngine());
    } else {
      cipher = new CipherBuffer(new DesCore());
    }
    cipher.init(useChecksum, buffer);
  }
}
