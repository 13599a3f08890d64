// Two byte arrays, serialised as 'x' + hex + 'x' + hex.
public final class HexPair {
  public byte[] second = null;
  public byte[] first = null;

  public HexPair(byte[] second, byte[] first) {
    this.second = second;
    this.first = first;
  }

  /**
   * Writes first and then second, each preceded by 'x', so the order differs from the
   * constructor's (second, first) arguments.
   */
  public String toString() {
    return 'x' + HexCodec.bytesToHex(first) + 'x' + HexCodec.bytesToHex(second);
  }

  /**
   * Uses the first character as the delimiter and splits at its next occurrence: "xabxcd" gives
   * first from "ab" and second from "cd". Empty input, or input without a second delimiter,
   * throws.
   */
  public HexPair(String hp) {
    int idx = hp.indexOf(hp.charAt(0), 1);
    String str1 = hp.substring(1, idx);
    String str2 = hp.substring(idx + 1, hp.length());
    this.first = HexCodec.hexToBytes(str1);
    this.second = HexCodec.hexToBytes(str2);
  }

}
