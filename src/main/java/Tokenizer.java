/**
 * Splits a string on one separator character from left to right, with pos as the cursor; reset
 * lets one instance be reused. "a,,b" on ',' yields "a", "" and "b". A trailing separator ends the
 * iteration without an empty final token.
 */
public final class Tokenizer {
  private String text;
  private int length;
  private int pos;
  private char separator;

  public Tokenizer(String _text, char _separator) {
    reset(_text, _separator);
  }
  public final void reset(String _text, char _separator) {
    length = _text.length();
    text = _text;
    separator = _separator;
    pos = 0;
  }
  public final boolean hasMore() {
    return (pos < length);
  }
  public final String nextToken() throws Exception {
    int index = text.indexOf(separator, pos);
    String token;

    if (index != -1) {
      token = text.substring(pos, index);
      pos = index + 1;
    } else {
      token = text.substring(pos);
      pos = length;
    }

    return token;
  }
  public final String rest() throws Exception {
    String token = text.substring(pos, length);

    pos = length;
    return token;
  }
}
