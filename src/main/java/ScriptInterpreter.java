/*
 * Executes a byte-coded stack program. run starts at pc 0 and dispatches on each opcode byte.
 * Operand bytes follow the opcode, and each handler advances pc past its operands before the
 * shared pc++ at the end of the loop. Values are longs and byte arrays on an OperandStack, plus
 * ten slots that keep their contents across runs. Programs draw input from the properties and
 * dictionary tables, system properties, record stores and the CryptoHelper, and leave output in
 * result. run returns normally only when opcode 37 carries a zero operand; deriveDrmKey and
 * rotateBits are static helpers that can be used without a run.
 */
import java.util.Hashtable;

public final class ScriptInterpreter {
    /**
     * Index of the opcode being executed. Jump handlers store the target minus one because the
     * pc++ at the end of the loop adds it back.
     */
    private int pc;
    /**
     * Added to the two-byte operand of opcode 4 to locate constant data inside code. Set on each
     * call to run.
     */
    private int baseOffset = 0;
    /**
     * Replaced with a fresh stack at the start of every run, so stack values never carry over
     * between runs, unlike slots.
     */
    public OperandStack stack;
    private byte[] code;
    /**
     * Set by opcode 43 and read by opcodes 32 and 56. run does not clear it, so a value from an
     * earlier run stays visible.
     */
    public byte[] result = null;
    /**
     * Ten general-purpose slots. Opcodes index them through slotIndex, while getSlot and setSlot
     * index them directly.
     */
    public Object[] slots = new Object[10];
    /**
     * Accumulates bytes fed by opcode 29 until opcode 30 asks for its output; opcodes 70 and 71
     * also use it.
     */
    private CryptoHelper cryptoHelper = null;
    private RecordStoreUtil sharedStore = new RecordStoreUtil();
    /**
     * When false, opcode 51 pops its message without printing it.
     */
    public boolean verbose = true;
    /**
     * Lookup table for opcodes 1, 2 and 33, also passed to CryptoHelper.decryptWithTable by opcode
     * 31.
     */
    public Hashtable properties = null;
   /**
    * Lookup table for opcodes 50, 67 and 68. It stays null unless assigned from outside, and while
    * null those lookups find nothing.
    */
   public  Hashtable dictionary = null;

    private static final byte[] VERSION_BYTES = {
        83, 68, 67
    };
    public static int kindZero = 0;
    public static int kindOne = kindZero + 1;
    public static int kindTwo = kindOne + 1;
    public static int kindDefault = kindZero;
    /**
     * The counter restarts at 1 here, so kindFour through kindTen take the values 2 to 8.
     * kindZeroAlt restarts again at 0, and kindDefault equals kindZero, which is 0.
     */
    public static int kindThree = 1;
    public static int kindFour = kindThree + 1;
    public static int kindFive = kindFour + 1;
    public static int kindSix = kindFive + 1;
    public static int kindSeven = kindSix + 1;
    public static int kindEight = kindSeven + 1;
    public static int kindNine = kindEight + 1;
    public static int kindTen = kindNine + 1;
    public static int kindZeroAlt = 0;
    public static int kindOneAlt = kindZeroAlt + 1;
    public static int kindTwoAlt = kindOneAlt + 1;

    /**
     * Has no VMException check, so an index outside 0 to 9 throws ArrayIndexOutOfBoundsException.
     */
    public final Object getSlot(int n) {
        return slots[n];
    }

    /**
     * Accepts only Long values, whereas opcode 19 can store any stack entry.
     */
    public final void setSlot(int n, Long v) {
        slots[n] = v;
    }

    /**
     * dictionary stays null after construction, and each interpreter gets its own CryptoHelper.
     */
    public ScriptInterpreter(Hashtable hashtable) {
        this.properties = hashtable;
        this.cryptoHelper = new CryptoHelper();
    }

    private static OperandStack createStack() {
        return new OperandStack();
    }

    /**
     * Reads the four bytes after the opcode as a big-endian value without moving pc; the caller
     * skips them. For example, operand bytes 00 00 01 02 give 258. Throws 924 unless pc + 4 is an
     * index inside code.
     */
    private long readUInt32() throws VMException {
        if (pc < 0 || pc + 4 >= code.length) {
            throw new VMException(924);
        }
        return ((code[pc + 1] & 255) << 24) | ((code[pc + 2] & 255) << 16) | ((code[pc + 3] & 255) << 8) | (code[pc + 4] & 255);
    }

    /**
     * Returns the signed byte n positions after the opcode, with the same bounds rule as
     * readUInt32.
     */
    private byte operandByte(int n) throws VMException {
        if (pc < 0 || pc + n >= code.length) {
            throw new VMException(924);
        }
        return code[pc + n];
    }

    /**
     * Turns a popped long into a slot index, throwing 924 for anything outside 0 to 9.
     */
    private int slotIndex(long n) throws VMException {
        if (n < 0 || n >= slots.length) {
            throw new VMException(924);
        }
        return (int) n;
    }

    /**
     * The two operand bytes form a big-endian offset from baseOffset. At that position a two-byte
     * length precedes the data. For example, baseOffset 100 and operands 00 10 give idx 116; if
     * bytes 116 and 117 are 00 03, the method copies code[118] to code[120]. Any out-of-range
     * index is reported as 908 through the catch.
     */
    private byte[] readSizedBytes(byte b, byte b2) throws VMException {
        try {
            int idx = baseOffset + (((b & 255) << 8) | (b2 & 255));
            int len = ((code[idx] & 255) << 8) | (code[idx + 1] & 255);
            byte[] result = new byte[len];
            System.arraycopy(code, idx + 2, result, 0, len);
            return result;
        } catch (Exception e) {
            throw new VMException(908);
        }
    }

    private static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Rotates the first size bytes of arr left by n bits in place, with arr[0] as the most
     * significant byte; callers pass a positive n. Whole bytes move first, then the remaining 1 to
     * 7 bits move across byte boundaries. For example, {0x81, 0x02} rotated by 1 becomes {0x02,
     * 0x05}.
     */
    public static void rotateBits(byte[] arr, int size, int n) {
        if (size == 0 || n == 0) {
            return;
        }
        while (n >= 8) {
            byte first = arr[0];
            System.arraycopy(arr, 1, arr, 0, size - 1);
            arr[size - 1] = first;
            n -= 8;
        }
        if (n == 0) {
            return;
        }
        // Selects the top n bits of a byte; for example, n = 3 gives 0xE0.
        int mask = (255 << (8 - n)) & 255;
        // Saved before the loop because arr[0] is overwritten there, but its top bits must wrap
        // around into the last byte.
        int carry = (arr[0] & mask) >> (8 - n);
        for (int i = 0; i < size - 1; i++) {
            int next = (arr[i + 1] & mask) >> (8 - n);
            arr[i] = (byte) ((arr[i] << n) | next);
        }
        arr[size - 1] = (byte) ((arr[size - 1] << n) | carry);
    }

    /**
     * Rotates right by n bits by rotating left by size*8 - n. For example, size 2 and n 3 become a
     * left rotation by 13, which is one whole-byte move plus 5 bits. An n exactly equal to size*8
     * is not reduced and results in no change.
     */
    private static void rotateBitsMod(byte[] arr, int size, int n) {
        if (size == 0 || n == 0) {
            return;
        }
        while (n > size * 8) {
            n -= size * 8;
        }
        rotateBits(arr, size, (size * 8) - n);
    }

    /**
     * Chooses a 16-byte key by the "vm.type" entry. testDRM repeats server.date and keeps its
     * first 16 characters, so the date must have at least eight characters. liveDRM keeps the
     * first 16 bytes of a SHA-256 digest of a fixed prefix, the track id and the date. Any other
     * type, including a missing one, throws IllegalArgumentException. String.getBytes uses the
     * platform default charset.
     */
    public static final byte[] deriveDrmKey(Hashtable hashtable) {
        String vmType = (String) hashtable.get("vm.type");
        if ("testDRM".equals(vmType)) {
            String serverDate = (String) hashtable.get("server.date");
            String combined = serverDate + serverDate;
            return combined.substring(0, 16).getBytes();
        } else if ("liveDRM".equals(vmType)) {
            String trackId = (String) hashtable.get("track.id");
            String serverDate = (String) hashtable.get("server.date");
            String data = "MHM" + trackId + serverDate;
            Sha256Digest digester = new Sha256Digest();
            byte[] input = data.getBytes();
            digester.update(input, 0, input.length);
            byte[] digest = new byte[Sha256Digest.getDigestLength()];
            digester.digest(digest, 0);
            byte[] result = new byte[16];
            System.arraycopy(digest, 0, result, 0, 16);
            return result;
        } else {
            throw new IllegalArgumentException("no VM code found: " + vmType);
        }
    }

    /**
     * Lets opcode 16 push two independent arrays. Opcodes 9 and 10 rotate the popped array in
     * place, so a shared array would change both stack entries.
     */
    private static byte[] copyBytes(byte[] src) {
        byte[] dst = new byte[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    /**
     * offset sets baseOffset for opcode 4. length is only pushed by opcode 58; bounds checks use
     * code.length instead.
     */
    public final void run(byte[] bytecode, int offset, int length) throws VMException {
        this.code = bytecode;
        this.baseOffset = offset;
        this.stack = createStack();
        pc = 0;
        while (true) {
            // Every iteration checks pc first, so a jump outside code fails here with 924.
            if (pc < 0 || pc >= code.length) {
                throw new VMException(924);
            }
            // The opcode is a signed byte, so byte values 128 to 255 arrive as negative numbers
            // and reach the default case.
            int op = code[pc];
            switch (op) {
                // Pushes a 32-bit immediate and skips its four operand bytes.
                case 0: {
                    stack.push(readUInt32());
                    pc += 4;
                    break;
                }
                // Pops a key and looks it up in properties. If properties is null, the key is
                // discarded and the value counts as missing. Opcode 33 pushes 1 or 0 for presence.
                // Opcodes 1 and 2 throw 912 when the value is missing; otherwise 2 pushes the
                // hex-decoded value and 1 pushes the string's bytes.
                case 1:
                case 2:
                case 33: {
                    String hexVal = null;
                    String key = null;
                    if (properties == null) {
                        stack.popObject();
                    } else {
                        key = new String(stack.popBytes());
                        hexVal = (String) properties.get(key);
                    }
                    if (op == 33) {
                        stack.push(hexVal != null ? 1L : 0L);
                    } else {
                        if (hexVal == null) {
                            throw new VMException(912, key);
                        }
                        if (op == 2) {
                            stack.push(HexCodec.hexToBytes(hexVal));
                        } else {
                            stack.push(hexVal.getBytes());
                        }
                    }
                    break;
                }
                // Pops the start index, then the needle, then the haystack, and pushes the indexOf
                // result, or -1 when the needle is not found. For example, "abcabc", "c" and 3
                // give 5.
                case 3: {
                    int arg2 = (int) stack.popLong();
                    String b = stack.popString();
                    String a = stack.popString();
                    stack.push((long) a.indexOf(b, arg2));
                    break;
                }
                // Pushes a fresh copy of a length-prefixed constant taken from code, then skips
                // the two operand bytes.
                case 4: {
                    byte b = operandByte(1);
                    byte b2 = operandByte(2);
                    byte[] popped = readSizedBytes(b, b2);
                    stack.push(popped);
                    pc += 2;
                    break;
                }
                // In binary operations the top of the stack is the right-hand operand: pushing 9
                // and then 4 makes opcode 6 yield 5. Opcode 8 truncates toward zero, and a zero
                // divisor throws ArithmeticException rather than VMException.
                case 5: {
                    long b = stack.popLong();
                    long b2 = stack.popLong();
                    stack.push(b2 + b);
                    break;
                }
                case 6: {
                    long b = stack.popLong();
                    long b2 = stack.popLong();
                    stack.push(b2 - b);
                    break;
                }
                case 7: {
                    long b = stack.popLong();
                    long b2 = stack.popLong();
                    stack.push(b2 * b);
                    break;
                }
                case 8: {
                    long b = stack.popLong();
                    long b2 = stack.popLong();
                    stack.push(b2 / b);
                    break;
                }
                // A positive operand rotates the popped array left by that many bits and a
                // negative one rotates it right; zero leaves it unchanged. The same array is
                // pushed back after the in-place rotation.
                case 9: {
                    byte b = operandByte(1);
                    byte[] data = stack.popBytes();
                    if (b > 0) {
                        rotateBits(data, data.length, b);
                    } else if (b < 0) {
                        rotateBitsMod(data, data.length, -b);
                    }
                    stack.push(data);
                    pc += 1;
                    break;
                }
                // Mirrors opcode 9: a positive operand rotates right and a negative one rotates
                // left.
                case 10: {
                    byte b = operandByte(1);
                    byte[] data = stack.popBytes();
                    if (b > 0) {
                        rotateBitsMod(data, data.length, b);
                    } else if (b < 0) {
                        rotateBits(data, data.length, -b);
                    }
                    stack.push(data);
                    pc += 1;
                    break;
                }
                // A positive operand shifts left and a negative one does a logical right shift.
                // Java uses only the low six bits of a long shift count.
                case 11: {
                    byte b = operandByte(1);
                    long val = stack.popLong();
                    long result;
                    if (b > 0) {
                        result = val << b;
                    } else if (b < 0) {
                        result = val >>> (-b);
                    } else {
                        result = val;
                    }
                    stack.push(result);
                    pc += 1;
                    break;
                }
                // Mirrors opcode 11: a positive operand does a logical right shift and a negative
                // one shifts left.
                case 12: {
                    byte b = operandByte(1);
                    long val = stack.popLong();
                    long result;
                    if (b > 0) {
                        result = val >>> b;
                    } else if (b < 0) {
                        result = val << (-b);
                    } else {
                        result = val;
                    }
                    stack.push(result);
                    pc += 1;
                    break;
                }
                // Opcodes 13, 14 and 15 are bitwise OR, AND and XOR. The entry on top decides the
                // mode: a long there means both operands are popped as longs. In byte mode the
                // shorter array is padded with zeros, so {0x0F} XOR {0xF0, 0x01} gives {0xFF,
                // 0x01}.
                case 13:
                case 14:
                case 15: {
                    if (stack.isLongOnTop()) {
                        long b = stack.popLong();
                        long b2 = stack.popLong();
                        if (op == 13) {
                            stack.push(b | b2);
                        } else if (op == 14) {
                            stack.push(b & b2);
                        } else {
                            stack.push(b ^ b2);
                        }
                    } else {
                        byte[] data = stack.popBytes();
                        byte[] keyBytes = stack.popBytes();
                        byte[] combined = new byte[Math.max(data.length, keyBytes.length)];
                        for (int i = 0; i < combined.length; i++) {
                            byte a = i < data.length ? data[i] : (byte) 0;
                            byte b = i < keyBytes.length ? keyBytes[i] : (byte) 0;
                            if (op == 13) {
                                combined[i] = (byte) (a | b);
                            } else if (op == 14) {
                                combined[i] = (byte) (a & b);
                            } else {
                                combined[i] = (byte) (a ^ b);
                            }
                        }
                        stack.push(combined);
                    }
                    break;
                }
                // Duplicates the top entry. A byte array is copied so the two entries do not share
                // storage.
                case 16: {
                    if (stack.isLongOnTop()) {
                        long val = stack.popLong();
                        stack.push(val);
                        stack.push(val);
                    } else {
                        byte[] data = stack.popBytes();
                        stack.push(data);
                        stack.push(copyBytes(data));
                    }
                    break;
                }
                // Drops the top entry only when it is a long or data. An empty stack and other
                // kinds of entries are left untouched.
                case 17: {
                    if (stack.depth() > 0 && (stack.isLongOnTop() || stack.isDataOnTop())) {
                        stack.popObject();
                    }
                    break;
                }
                // Concatenates two byte arrays, with the deeper array first.
                case 18: {
                    byte[] b = stack.popBytes();
                    byte[] a = stack.popBytes();
                    byte[] combined = new byte[a.length + b.length];
                    System.arraycopy(a, 0, combined, 0, a.length);
                    System.arraycopy(b, 0, combined, a.length, b.length);
                    stack.push(combined);
                    break;
                }
                // Pops the slot index first, then the value stored beneath it.
                case 19: {
                    int slot = slotIndex(stack.popLong());
                    slots[slot] = stack.popObject();
                    break;
                }
                // Unconditional jump to an absolute code address.
                case 20: {
                    pc = (int) (readUInt32() - 1L);
                    break;
                }
                case 21: {
                    int slot = slotIndex(stack.popLong());
                    stack.push(slots[slot]);
                    break;
                }
                // With longs, pushes 0 when equal, 1 when the deeper value is smaller and 2 when
                // it is larger; pushing 3 and then 5 yields 1. Byte arrays yield only 0 (same
                // length and content) or 1, never 2. Opcodes 23 to 28 branch on this code.
                case 22: {
                    long result = 0;
                    if (stack.isLongOnTop()) {
                        long b = stack.popLong();
                        long b2 = stack.popLong();
                        if (b2 < b) {
                            result = 1;
                        } else if (b2 > b) {
                            result = 2;
                        }
                    } else {
                        byte[] b = stack.popBytes();
                        byte[] a = stack.popBytes();
                        if (b.length == a.length) {
                            for (int i = 0; i < b.length; i++) {
                                if (b[i] != a[i]) {
                                    result = 1;
                                    break;
                                }
                            }
                        } else {
                            result = 1;
                        }
                    }
                    stack.push(result);
                    break;
                }
                // Jumps on 0 or 1, which is less-or-equal. On 2 it skips the four-byte target. Any
                // other value throws.
                case 23: {
                    long val = stack.popLong();
                    if (val == 0L || val == 1L) {
                        pc = (int) (readUInt32() - 1L);
                        break;
                    } else if (val == 2L) {
                        pc += 4;
                        break;
                    } else {
                        throw new VMException(918);
                    }
                }
                // Jumps only on 1, which is less-than.
                case 24: {
                    long val = stack.popLong();
                    if (val == 1L) {
                        pc = (int) (readUInt32() - 1L);
                        break;
                    } else if (val == 0L || val == 2L) {
                        pc += 4;
                        break;
                    } else {
                        throw new VMException(919);
                    }
                }
                // Jumps only on 2, which is greater-than.
                case 25: {
                    long val = stack.popLong();
                    if (val == 2L) {
                        pc = (int) (readUInt32() - 1L);
                        break;
                    } else if (val == 0L || val == 1L) {
                        pc += 4;
                        break;
                    } else {
                        throw new VMException(920);
                    }
                }
                // Jumps on 0 or 2, which is greater-or-equal.
                case 26: {
                    long val = stack.popLong();
                    if (val == 0L || val == 2L) {
                        pc = (int) (readUInt32() - 1L);
                        break;
                    } else if (val == 1L) {
                        pc += 4;
                        break;
                    } else {
                        throw new VMException(921);
                    }
                }
                // Jumps only on 0, which is equal.
                case 27: {
                    long val = stack.popLong();
                    if (val == 0L) {
                        pc = (int) (readUInt32() - 1L);
                        break;
                    } else if (val == 1L || val == 2L) {
                        pc += 4;
                        break;
                    } else {
                        throw new VMException(922);
                    }
                }
                // Jumps on 1 or 2, which is not-equal.
                case 28: {
                    long val = stack.popLong();
                    if (val == 1L || val == 2L) {
                        pc = (int) (readUInt32() - 1L);
                        break;
                    } else if (val == 0L) {
                        pc += 4;
                        break;
                    } else {
                        throw new VMException(923);
                    }
                }
                // Feeds bytes into cryptoHelper; opcode 30 later pushes whatever finish returns
                // for the accumulated input.
                case 29: {
                    byte[] data = stack.popBytes();
                    cryptoHelper.write(data);
                    break;
                }
                case 30: {
                    byte[] key = cryptoHelper.finish();
                    stack.push(key);
                    break;
                }
                case 31: {
                    byte[] data = stack.popBytes();
                    byte[] decrypted = CryptoHelper.decryptWithTable(data, properties);
                    stack.push(decrypted);
                    break;
                }
                // Passes result, as set by opcode 43, as the second argument; it is null if opcode
                // 43 has not yet run. Any exception is rethrown as 925.
                case 32: {
                    byte[] data = stack.popBytes();
                    try {
                        byte[] decrypted = CryptoHelper.encrypt(data, result);
                        stack.push(decrypted);
                    } catch (Exception e) {
                        throw new VMException(925, e.toString());
                    }
                    break;
                }
                // Pushes the decimal text of a long as bytes; for example, -12 becomes "-12".
                case 34: {
                    long val = stack.popLong();
                    String str = new Long(val).toString();
                    stack.push(str.getBytes());
                    break;
                }
                // Swaps the top two entries.
                case 35: {
                    Object a = stack.popObject();
                    Object b = stack.popObject();
                    stack.push(a);
                    stack.push(b);
                    break;
                }
                // Clears a slot, so opcode 44 reports 0 for it afterwards.
                case 36: {
                    int slot = slotIndex(stack.popLong());
                    slots[slot] = null;
                    break;
                }
                // This is the only normal exit from run. Operand 0 returns; any other operand is
                // thrown as the error code.
                case 37: {
                    int errorCode = (int) readUInt32();
                    if (errorCode == 0) {
                        return;
                    }
                    throw new VMException(errorCode);
                }
                case 38: {
                    String hexStr = stack.popString();
                    byte[] decoded = HexCodec.hexToBytes(hexStr);
                    stack.push(decoded);
                    break;
                }
                case 39:
                case 40: {
                    // NOP
                    break;
                }
                case 41: {
                    stack.push(currentTime());
                    break;
                }
                // Parses a decimal string; a parse failure becomes 405.
                case 42: {
                    try {
                        String str = stack.popString();
                        stack.push(Long.parseLong(str));
                    } catch (Exception e) {
                        throw new VMException(405, e.toString());
                    }
                    break;
                }
                // Stores the popped bytes in result, where the caller reads them after run
                // returns.
                case 43: {
                    result = stack.popBytes();
                    break;
                }
                case 44: {
                    int slot = slotIndex(stack.popLong());
                    stack.push(slots[slot] != null ? 1L : 0L);
                    break;
                }
                // Opcodes 45 to 48 load, save, delete and test record stores by name. Opcode 46
                // pops the name first and the data beneath it.
                case 45: {
                    String storeName = stack.popString();
                    byte[] content = RecordStoreUtil.loadRecord(storeName);
                    stack.push(content);
                    break;
                }
                case 46: {
                    String storeName = stack.popString();
                    byte[] data = stack.popBytes();
                    RecordStoreUtil.saveRecord(storeName, data);
                    break;
                }
                case 47: {
                    String storeName = stack.popString();
                    RecordStoreUtil.deleteStore(storeName);
                    break;
                }
                case 48: {
                    String storeName = stack.popString();
                    stack.push(RecordStoreUtil.hasRecords(storeName) ? 1L : 0L);
                    break;
                }
                // Pushes the environment value as bytes, or an empty array when nothing is found.
                case 49: {
                    String envName = stack.popString();
                    byte[] value = resolveEnvValue(envName);
                    stack.push(value);
                    break;
                }
                // Works like opcodes 33, 1 and 2, but against dictionary. A missing value makes 67
                // and 68 throw 926.
                case 50:
                case 67:
                case 68: {
                    String value = null;
                    if (dictionary != null) {
                        value = (String) dictionary.get(new String(stack.popBytes()));
                    } else {
                        stack.popObject();
                    }
                    if (op == 50) {
                        stack.push(value != null ? 1L : 0L);
                    } else {
                        if (value == null) {
                            throw new VMException(926);
                        }
                        if (op == 68) {
                            stack.push(HexCodec.hexToBytes(value));
                        } else {
                            stack.push(value.getBytes());
                        }
                    }
                    break;
                }
                case 51: {
                    String logMsg = stack.popString();
                    if (verbose) {
                        System.out.println(logMsg);
                    }
                    break;
                }
                // Pops eight keys from the top down, so the key pushed first lands in keys[0], and
                // then pops the data beneath them. The expected push order is data, key0 to key7.
                // Failures are rethrown as 915.
                case 52: {
                    byte[][] keys = new byte[8][];
                    int idx = 7;
                    while (idx >= 0) {
                        keys[idx] = stack.popBytes();
                        idx--;
                    }
                    byte[] data = stack.popBytes();
                    try {
                        byte[] decrypted = CryptoHelper.decryptParts(keys, data);
                        stack.push(decrypted);
                    } catch (Exception e) {
                        throw new VMException(915, e.toString());
                    }
                    break;
                }
                // Call: pushes the address of the next opcode, which is pc + 5 because of the
                // four-byte target, and then jumps.
                case 53: {
                    int retAddr = pc + 5;
                    stack.push(retAddr);
                    pc = (int) (readUInt32() - 1L);
                    break;
                }
                // Return: discards everything above the pushed return address, including any
                // values the subroutine left, and then resumes at that address.
                case 54: {
                    while (stack.depth() > 0 && !stack.isMarker()) {
                        stack.popObject();
                    }
                    int target = stack.popInt();
                    pc = target - 1;
                    break;
                }
                // getProtocolVersion returns 1, so this pushes 1.
                case 55: {
                    int version = getProtocolVersion();
                    stack.push((long) version);
                    break;
                }
                case 56: {
                    long flag = result != null ? 1L : 0L;
                    stack.push(flag);
                    break;
                }
                case 57: {
                    byte[] versionData = Version.getVersionString().getBytes();
                    stack.push(versionData);
                    break;
                }
                case 58: {
                    stack.push((long) length);
                    break;
                }
                // An unknown name and a property set to an empty string both yield 0.
                case 59: {
                    String envName = stack.popString();
                    byte[] envValue = resolveEnvValue(envName);
                    stack.push(envValue.length > 0 ? 1L : 0L);
                    break;
                }
                case 60: {
                    byte[] data = stack.popBytes();
                    stack.push((long) data.length);
                    break;
                }
                // Pops end, then start, then the string. For example, "abcdef" with 1 and 4 gives
                // "bcd". Out-of-range bounds throw StringIndexOutOfBoundsException.
                case 61: {
                    int end = (int) stack.popLong();
                    int start = (int) stack.popLong();
                    String str = stack.popString();
                    String sub = str.substring(start, end);
                    byte[] result = sub.getBytes();
                    stack.push(result);
                    break;
                }
                case 65: {
                    int size = getWindowSize();
                    stack.push((long) size);
                    break;
                }
                // Remainder with the sign of the dividend; for example, -7 and 3 give -1.
                case 66: {
                    long b = stack.popLong();
                    long b2 = stack.popLong();
                    stack.push(b2 % b);
                    break;
                }
                case 69: {
                    // getProtocolVersion returns 1, so this check throws 924 before anything is
                    // popped.
                    int protoVer = getProtocolVersion();
                    if (protoVer != 2) {
                        throw new VMException(924);
                    }
                    // the string operand is consumed before the unsupported call fails
                    stack.popString();
                    stack.push(unsupportedLongOpA());
                    break;
                }
                case 70: {
                    // getWindowSize returns 264, so the check passes. Data is popped first and the
                    // key from beneath it.
                    int windowSize = getWindowSize();
                    if (windowSize < 262) {
                        throw new VMException(924);
                    }
                    byte[] data = stack.popBytes();
                    byte[] key = stack.popBytes();
                    stack.push(cryptoHelper.encryptWithKey(data, key));
                    break;
                }
                case 71: {
                    int windowSize = getWindowSize();
                    if (windowSize < 262) {
                        throw new VMException(924);
                    }
                    byte[] data = stack.popBytes();
                    byte[] key = stack.popBytes();
                    stack.push(cryptoHelper.decryptWithKey(data, key));
                    break;
                }
                case 72: {
                    // As with opcode 69, the version is 1, so this throws 924.
                    int protoVer = getProtocolVersion();
                    if (protoVer != 2) {
                        throw new VMException(924);
                    }
                    stack.push(unsupportedLongOpB());
                    break;
                }
                // Unassigned opcodes, such as 62 to 64, values above 72 and negative bytes, stop
                // with 924.
                default: {
                    throw new VMException(924);
                }
            }
            // Moves past the opcode or the last operand byte. For jumps, this adds back the one
            // subtracted from the target.
            pc++;
        }
    }

    private static long unsupportedLongOpA() throws VMException {
        throw new VMException(927);
    }

    private static long unsupportedLongOpB() throws VMException {
        throw new VMException(927);
    }

    /**
     * Two names, matched case-insensitively, return device identifier bytes from CryptoHelper. Any
     * other name is read as a system property with its original case, and a missing property gives
     * an empty array.
     */
    private byte[] resolveEnvValue(String envName) {
        String lower = envName.toLowerCase();
        if (lower.equals("sdc.imei")) {
            return CryptoHelper.getDeviceIdBytes();
        } else if (lower.equals("sdc.imsi")) {
            return CryptoHelper.getAltDeviceIdBytes();
        } else {
            String property = System.getProperty(envName);
            if (property == null) {
                property = "";
            }
            return property.getBytes();
        }
    }

    private static int getWindowSize() {
        return 264;
    }

    private static int getProtocolVersion() {
        return 1;
    }
}
