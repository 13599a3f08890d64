/*
 * Stores and checks a registration blob in the record "registration.sdc". register writes a header
 * of space-separated fields (marker, product code, version, current time), ends it with a zero
 * byte and appends the raw payload. loadRegistration parses that header and throws a DrmException
 * for a wrong marker or product or a version below minVersion. Otherwise it returns the bytes
 * after the header.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class RegistrationFile {

   private static String productCode = "MMP";
   private static int currentVersion = 811;
   private static int minVersion = 811;

   public static final void register(byte[] payload) throws Exception {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      try {
         String[] fields;
         writeFields(fields = new String[] { "SDC", productCode, "" + currentVersion, "" + System.currentTimeMillis()}, stream);
         stream.write(payload);
         stream.flush();
         stream.close();
         StorageUtil.getInstance();
         StorageUtil.writeRecord(stream.toByteArray(), "registration.sdc");
      } catch (Exception e) {
         stream.close();
         throw e;
      }
   }

   public static final byte[] loadRegistration() throws Exception {
      StorageUtil.getInstance();
      byte[] encoded = (byte[]) StorageUtil.readRecord("registration.sdc", (Object)"not registered yet");
      InputStream stream = new ByteArrayInputStream(encoded);
      String[] ss = null;
      try {
         ss = readFields(stream);
      } catch (DrmException e) {
         throwRegError(2);
      }
      // throwRegError always throws, so ss is set here. A missing marker makes readFields return
      // an empty array, which fails the length check and gives error code 2.
      if (ss.length != 4 || !ss[0].equals("SDC") || !ss[1].equals(productCode)) {
         DrmAgent.getContext();
         DrmAgent.logError(7540, "");
         stream.close();
         throwRegError(2);
      }
      if (Integer.parseInt(ss[2]) < minVersion) {
         DrmAgent.getContext();
         DrmAgent.logError(7541, "");
         stream.close();
         throwRegError(3);
      }
      StorageUtil.getInstance();
      byte[] data = (byte[]) StorageUtil.readStream(stream);
      stream.close();
      return data;
   }

   private static final void throwRegError(int code) throws DrmException {
      DrmAgent.getContext();
      throw new DrmException(1000, DrmAgent.getIdLabel("err.reg." + code));
   }

   private static String[] readFields(InputStream stream) throws IOException, DrmException {
      Vector vector = new Vector();
      int fieldCount = 0;
      while (true) {
         // A zero byte right after a separator ends the header because readField then returns an
         // empty string; e.g. "SDC MMP 811 123\0" yields four fields.
         String field = readField(stream);
         fieldCount++;
         if (field.length() == 0) {
            break;
         }
         // Checking the first field early stops parsing data that lacks the marker.
         if (fieldCount == 1 && !field.equals("SDC")) {
            return new String[0];
         }
         vector.addElement(field);
      }
      String[] ss = new String[vector.size()];
      vector.copyInto(ss);
      return ss;
   }

   private static final String readField(InputStream stream) throws IOException, DrmException {
      StringBuffer buffer = new StringBuffer();
      while (true) {
         int read;
         // Running out of input before a space or zero byte means the header is cut short.
         if ((read = stream.read()) == -1) {
            throw new DrmException(0, "ih");
         }
         if (read == 32 || read == 0) {
            return buffer.toString();
         }
         buffer.append((char) read);
      }
   }

   private static void writeFields(String[] fields, OutputStream stream) throws IOException {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < fields.length; i++) {
         buffer.append(fields[i]).append(' ');
      }
      buffer.append('\0');
      // ISO8859_1 maps each char to one byte, which matches readField's cast of each byte back to
      // a char.
      stream.write(buffer.toString().getBytes("ISO8859_1"));
   }
}
