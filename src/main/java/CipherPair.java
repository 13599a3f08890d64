// Pair of cipher parameter blocks.
public final class CipherPair {
  public CipherParams first;
  public CipherParams second;

  public CipherPair(CipherParams first, CipherParams second) {
    this.first = first;
    this.second = second;
  }
}
