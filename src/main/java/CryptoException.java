/**
 * Unchecked exception whose message carries only a numeric crypto error code.
 */
public final class CryptoException extends RuntimeException {

  private CryptoException() {
  }

  public CryptoException(int errorCode) {
    super("Crypto Error " + errorCode);
  }
}
