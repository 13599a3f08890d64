/**
 * Mutable magnitude of a big number: size words, most significant first, from digits[top]. It is
 * changed in place, so a sieve can reuse one object for every small prime: load a value, reduce it
 * by one word (the remainder stays as the only word, at digits[top]), or add and subtract
 * magnitudes (ScaledUnit adds a sign).
 */
public class BaseUnit {
    public int[] digits;
    public int top;
    public int size;

    public BaseUnit() {
        digits = new int[1];
    }

    public BaseUnit(int value) {
        digits = new int[] { value };
        size = value == 0 ? 0 : 1;
    }

    public final void load(int[] words) {
        digits = new int[Math.max(words.length, 1)];
        System.arraycopy(words, 0, digits, 0, words.length);
        top = 0;
        size = words.length;
        trim();
    }

    /**
     * Divides by a positive divisor: the quotient goes into quotient, the remainder is left here
     * as the only word, at digits[top], and returned.
     */
    public final int reduce(int divisor, BaseUnit quotient) {
        int[] q = new int[Math.max(size, 1)];
        long rem = 0;
        for (int i = 0; i < size; i++) {
            long part = (rem << 32) | (digits[top + i] & 0xFFFFFFFFL);
            q[i] = (int) (part / divisor);
            rem = part % divisor;
        }
        quotient.digits = q;
        quotient.top = 0;
        quotient.size = size;
        quotient.trim();
        top = 0;
        digits[0] = (int) rem;
        size = rem == 0 ? 0 : 1;
        return (int) rem;
    }

    /** this = this + other (magnitudes) */
    public final void addMagnitude(BaseUnit other) {
        int n = Math.max(size, other.size) + 1;
        int[] sum = new int[n];
        long carry = 0;
        for (int i = 1; i <= n; i++) {
            long a = i <= size ? digits[top + size - i] & 0xFFFFFFFFL : 0;
            long b = i <= other.size ? other.digits[other.top + other.size - i] & 0xFFFFFFFFL : 0;
            carry += a + b;
            sum[n - i] = (int) carry;
            carry >>>= 32;
        }
        digits = sum;
        top = 0;
        size = n;
        trim();
    }

    /**
     * Replaces this magnitude by |this - other| and returns the sign of this - other (1, 0 or -1).
     */
    public final int subtractMagnitude(BaseUnit other) {
        int cmp = compare(other);
        if (cmp == 0) {
            top = 0;
            size = 0;
            return 0;
        }
        BaseUnit big = cmp > 0 ? this : other;
        BaseUnit small = cmp > 0 ? other : this;
        int[] diff = new int[big.size];
        long borrow = 0;
        for (int i = 1; i <= big.size; i++) {
            long a = big.digits[big.top + big.size - i] & 0xFFFFFFFFL;
            long b = i <= small.size ? small.digits[small.top + small.size - i] & 0xFFFFFFFFL : 0;
            long d = a - b - borrow;
            borrow = d < 0 ? 1 : 0;
            diff[big.size - i] = (int) d;
        }
        digits = diff;
        top = 0;
        size = diff.length;
        trim();
        return cmp;
    }

    /** the magnitude as big-endian bytes */
    public final byte[] toBytes() {
        byte[] b = new byte[size * 4];
        for (int i = 0; i < size; i++) {
            int w = digits[top + i];
            b[4 * i] = (byte) (w >>> 24);
            b[4 * i + 1] = (byte) (w >>> 16);
            b[4 * i + 2] = (byte) (w >>> 8);
            b[4 * i + 3] = (byte) w;
        }
        return b;
    }

    private int compare(BaseUnit other) {
        if (size != other.size) {
            return size > other.size ? 1 : -1;
        }
        for (int i = 0; i < size; i++) {
            long a = digits[top + i] & 0xFFFFFFFFL;
            long b = other.digits[other.top + i] & 0xFFFFFFFFL;
            if (a != b) {
                return a > b ? 1 : -1;
            }
        }
        return 0;
    }

    private void trim() {
        while (size > 0 && digits[top] == 0) {
            top++;
            size--;
        }
        if (size == 0) {
            top = 0;
        }
    }
}
