/**
 * Triple DES over three key schedules from buildSchedule, each applied by cipherBlock; init must
 * run before processBlock.
 */
public final class TripleDesCipher extends BasicProcessor {
  private int[] subkeyA = null, subkeyB = null, subkeyC = null;
  private boolean encrypting = false;

  public final void init(boolean encRequest, MarkerType krp) {
    // Key material must be ByteData, or CryptoException(60) is thrown.
    if (! (krp instanceof ByteData)) {
      throw new CryptoException(60);
    }
    byte[] key = ((ByteData) krp).data;
    byte[] uin = new byte[8];
    byte[] uin2 = new byte[8];
    byte[] uin3 = new byte[8];
    this.encrypting = encRequest;
    // Any key length other than 24 uses bytes 0 to 15 as two keys, and the first is reused for the
    // third pass.
    if (key.length == 24) {
      System.arraycopy(key, 0, uin, 0, uin.length);
      System.arraycopy(key, 8, uin2, 0, uin2.length);
      System.arraycopy(key, 16, uin3, 0, uin3.length);
      subkeyA = buildSchedule(encRequest, uin);
      // The middle schedule runs in the opposite direction, so encryption is encrypt, decrypt,
      // encrypt.
      subkeyB = buildSchedule(! encRequest, uin2);
      subkeyC = buildSchedule(encRequest, uin3);
    } else {
      System.arraycopy(key, 0, uin, 0, uin.length);
      System.arraycopy(key, 8, uin2, 0, uin2.length);
      subkeyA = buildSchedule(encRequest, uin);
      subkeyB = buildSchedule(! encRequest, uin2);
      subkeyC = subkeyA;
    }
  }

  public final int getBlockSize() {
    return 8;
  }

  public final int processBlock(byte[] uin, int uin_off, byte[] out, int out_off) {
    if (encrypting) {
      cipherBlock(subkeyA, uin, uin_off, out, out_off);
      // Later passes work in place on out, so out needs 8 bytes from out_off.
      cipherBlock(subkeyB, out, out_off, out, out_off);
      cipherBlock(subkeyC, out, out_off, out, out_off);
    } else {
      // Decryption applies the schedules in reverse order, C then B then A, undoing the encrypting
      // passes.
      cipherBlock(subkeyC, uin, uin_off, out, out_off);
      cipherBlock(subkeyB, out, out_off, out, out_off);
      cipherBlock(subkeyA, out, out_off, out, out_off);
    }
    return 8;
  }

}
