import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Class for writing and reading string arrays to/from streams. 
 * Strings are separated by a space and the stream is
 * ended by a null character.
 * 
 * The format used in SDC record files starts with SDC followed by
 * content. The SDC identifier is kept as the first element.
 *
 */
public final class RecordStringIo {

	
	/**
	 * Write array of strings to a stream. The format is 
	 * [word1][space][word2]...[wordN][space][null]
	 */
	public final static void writeStrings(String[] a, OutputStream to) throws IOException{
		StringBuffer aReplaceLabel= new StringBuffer();

		for(int i= 0; i < a.length; i++) {
			aReplaceLabel.append(a[i]).append(' ');
		}

		aReplaceLabel.append('\u0000');
		to.write(aReplaceLabel.toString().getBytes("ISO8859_1"));
	}
	
	/**
	 * Read a string array from a stream. Expects the same format as
	 * written in writeStrings(), starting with SDC; otherwise an
	 * empty array is returned.
	 */
	public final static String[] readStrings(InputStream from) throws IOException, DrmException {
		Vector list= new Vector();
			
		int chars= 0;			
		do {
			String word= readWord(from);			
			if (++chars == 1 && !word.equals("SDC")) {
				return new String[] {};
			} else if (word.length() == 0) {
				String[] a= new String[list.size()];
				list.copyInto(a);
				return a;
			} else {
				list.addElement(word);
			}
		} while (true);
	}
	
	/**
	 * Read a word from the stream.
	 * Word ends with a space or a null character. If end
	 * of stream is encountered, DrmException is thrown.
	 */
	private static final String readWord(InputStream from) throws IOException, DrmException {
		int ch;
		StringBuffer aFillLabel= new StringBuffer();

		while (true) {
			// -1 marks the end of the stream
			ch= from.read();
			
			if (ch == -1) {
				throw new DrmException(0, "ih");
			} else if (ch == ' ' || ch == '\u0000') {
				break;
			}
			aFillLabel.append((char) ch);
		}
		return aFillLabel.toString();
	}
}
