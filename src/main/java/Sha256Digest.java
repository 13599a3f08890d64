/**
 * Computes SHA-256 from 32-bit big-endian words. processBlock packs four bytes into the next
 * schedule slot and compresses once 16 words are present. writeLength places the 64-bit message
 * bit length in words 14 and 15, compressing first if they are taken. digest calls the inherited
 * finish, writes the eight state words big-endian into 32 bytes and resets for the next message.
 */
public final class Sha256Digest extends BlockDigest {
   private int hashA;
   private int hashB;
   private int hashC;
   private int hashD;
   private int hashE;
   private int hashF;
   private int hashG;
   private int hashH;
   private int[] schedule = new int[64];
   private int bufferPos2;
   public static final int[] ROUND_CONSTANTS = {
      1116352408, 1899447441, -1245643825, -373957723, 961987163, 1508970993, -1841331548, -1424204075,
      -670586216, 310598401, 607225278, 1426881987, 1925078388, -2132889090, -1680079193, -1046744716,
      -459576895, -272742522, 264347078, 604807628, 770255983, 1249150122, 1555081692, 1996064986,
      -1740746414, -1473132947, -1341970488, -1084653625, -958395405, -710438585, 113926993, 338241895,
      666307205, 773529912, 1294757372, 1396182291, 1695183700, 1986661051, -2117940946, -1838011259,
      -1564481375, -1474664885, -1035236496, -949202525, -778901479, -694614492, -200395387, 275423344,
      430227734, 506948616, 659060556, 883997877, 958139571, 1322822218, 1537002063, 1747873779,
      1955562222, 2024104815, -2067236844, -1933114872, -1866530822, -1538233109, -1090935817, -965641998
   };

   public Sha256Digest() {
      reset();
   }

   public static int getDigestLength() {
      return 32;
   }

   public final void processBlock(byte[] block, int offset) {
      // Each call reads exactly four bytes from block starting at offset.
      schedule[bufferPos2++] = (block[offset] & 0xff) << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
      if (bufferPos2 == 16) {
         finishBlock();
      }
   }

   private static void writeInt(int value, byte[] out, int offset) {
      out[offset] = (byte) (value >>> 24);
      out[offset + 1] = (byte) (value >>> 16);
      out[offset + 2] = (byte) (value >>> 8);
      out[offset + 3] = (byte) value;
   }

   public final void writeLength(long bitLength) {
      // With more than 14 words buffered, slots 14 and 15 are taken, so the block is compressed
      // first and the length goes into a fresh zeroed schedule.
      if (bufferPos2 > 14) {
         finishBlock();
      }
      schedule[14] = (int) (bitLength >>> 32);
      // bitLength & ~0L is the whole long; the int cast keeps its low 32 bits.
      schedule[15] = (int) (bitLength & ~0L);
   }

   public final int digest(byte[] out, int offset) {
      finish();
      writeInt(hashA, out, offset);
      writeInt(hashB, out, offset + 4);
      writeInt(hashC, out, offset + 8);
      writeInt(hashD, out, offset + 12);
      writeInt(hashE, out, offset + 16);
      writeInt(hashF, out, offset + 20);
      writeInt(hashG, out, offset + 24);
      writeInt(hashH, out, offset + 28);
      reset();
      return 32;
   }

   public final void reset() {
      super.reset();
      hashA = 1779033703;
      hashB = -1150833019;
      hashC = 1013904242;
      hashD = -1521486534;
      hashE = 1359893119;
      hashF = -1694144372;
      hashG = 528734635;
      hashH = 1541459225;
      bufferPos2 = 0;
      for (int index = 0; index != schedule.length; index++) {
         schedule[index] = 0;
      }
   }

   public final void finishBlock() {
      for (int index = 16; index <= 63; index++) {
         // Expands the 16 message words into 64 as the SHA-256 schedule defines; int addition
         // wraps modulo 2^32 as the algorithm needs.
         schedule[index] = smallSigma1(schedule[index - 2]) + schedule[index - 7] + smallSigma0(schedule[index - 15]) + schedule[index - 16];
      }
      int wa = hashA;
      int wb = hashB;
      int wc = hashC;
      int wd = hashD;
      int we = hashE;
      int wf = hashF;
      int wg = hashG;
      int wh = hashH;
      // Each of the 64 rounds shifts the eight working variables down one place; only we and wa
      // get newly computed values.
      for (int round = 0; round <= 63; round++) {
         int t1 = wh + bigSigma1(we) + choose(we, wf, wg) + ROUND_CONSTANTS[round] + schedule[round];
         int t2 = bigSigma0(wa) + majority(wa, wb, wc);
         wh = wg;
         wg = wf;
         wf = we;
         we = wd + t1;
         wd = wc;
         wc = wb;
         wb = wa;
         wa = t1 + t2;
      }
      // Adding the working variables back into the state chains this block onto the ones before
      // it.
      hashA += wa;
      hashB += wb;
      hashC += wc;
      hashD += wd;
      hashE += we;
      hashF += wf;
      hashG += wg;
      hashH += wh;
      bufferPos2 = 0;
      // Clearing the schedule keeps unwritten words zero, which writeLength relies on because it
      // sets only words 14 and 15.
      for (int index = 0; index != schedule.length; index++) {
         schedule[index] = 0;
      }
   }

   private static int rotateRight(int value, int shift) {
      // Java uses only the low five bits of a shift count; every caller here passes a constant
      // between 2 and 25.
      return value >>> shift | value << 32 - shift;
   }

   private static int choose(int x, int y, int z) {
      return x & y ^ ~x & z;
   }

   private static int majority(int x, int y, int z) {
      return x & y ^ x & z ^ y & z;
   }

   private int bigSigma0(int x) {
      return rotateRight(x, 2) ^ rotateRight(x, 13) ^ rotateRight(x, 22);
   }

   private int bigSigma1(int x) {
      return rotateRight(x, 6) ^ rotateRight(x, 11) ^ rotateRight(x, 25);
   }

   private int smallSigma0(int x) {
      return rotateRight(x, 7) ^ rotateRight(x, 18) ^ x >>> 3;
   }

   private int smallSigma1(int x) {
      return rotateRight(x, 17) ^ rotateRight(x, 19) ^ x >>> 10;
   }
}
