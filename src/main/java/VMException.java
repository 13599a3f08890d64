/**
 * An exception carrying an integer code and optional text. toString shows the code, followed by
 * the text when present.
 */
public final class VMException extends Exception {


  public int code;
  private String message = null;


  public VMException(int i) { this(i, null); }

  public VMException(int i, String s) {
    super();
    this.code = i;
    this.message = s;
  }


  public final String toString() {
    String s = "VMException " + code;
    if(message != null) s += ' ' + message;
    return s;
  }


}
