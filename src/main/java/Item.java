import java.math.BigInteger;
import java.util.Random;

/**
 * Signed integer of any size, the number type of the RSA code: modulus, exponents, primes and the
 * value of a cipher block. The arithmetic is handed on to java.math.BigInteger of the host; value
 * keeps the magnitude as big-endian 32-bit words for PrimeSieve. Random primes of 95 bits and more
 * are searched with a PrimeSieve over the odd numbers above a random even base.
 */
public final class Item {
    public static final Item ONE = new Item(1L);

    /** the magnitude, most significant word first, without leading zero words */
    public final int[] value;

    private final BigInteger number;

    private Item(BigInteger number) {
        this.number = number;
        byte[] bytes = number.abs().toByteArray();
        int start = 0;
        while (start < bytes.length && bytes[start] == 0) {
            start++;
        }
        int[] words = new int[(bytes.length - start + 3) / 4];
        for (int i = bytes.length - 1, shift = 0, w = words.length - 1; i >= start; i--) {
            words[w] |= (bytes[i] & 0xFF) << shift;
            shift += 8;
            if (shift == 32) {
                shift = 0;
                w--;
            }
        }
        this.value = words;
    }

    public Item(long val) {
        this(BigInteger.valueOf(val));
    }

    /** two's-complement big-endian bytes, as toByteArray gives them */
    public Item(byte[] val) {
        this(new BigInteger(val));
    }

    public Item(int signum, byte[] magnitude) {
        this(new BigInteger(signum, magnitude));
    }

    /** a random probable prime of exactly bitLength bits */
    public Item(int bitLength, int certainty, Random rnd) {
        this(bitLength < 95 ? new BigInteger(bitLength, certainty, rnd) : largePrime(bitLength, certainty, rnd));
    }

    public Item(BaseUnit unit, int sign) {
        this(new BigInteger(unit.size == 0 ? 0 : sign, unit.toBytes()));
    }

    private static BigInteger largePrime(int bitLength, int certainty, Random rnd) {
        int searchLen = bitLength / 20 * 64;
        while (true) {
            Item base = new Item(new BigInteger(bitLength, rnd).setBit(bitLength - 1).clearBit(0));
            Item candidate = new PrimeSieve(base, searchLen).findFirst(base, certainty);
            if (candidate != null && candidate.bitLength() == bitLength) {
                return candidate.number;
            }
        }
    }

    public static Item fromLong(long val) {
        return new Item(val);
    }

    public final Item add(Item val) {
        return new Item(number.add(val.number));
    }

    public final Item subtract(Item val) {
        return new Item(number.subtract(val.number));
    }

    public final Item multiply(Item val) {
        return new Item(number.multiply(val.number));
    }

    public final Item remainder(Item val) {
        return new Item(number.remainder(val.number));
    }

    public final Item mod(Item m) {
        return new Item(number.mod(m.number));
    }

    public final Item modPow(Item exponent, Item m) {
        return new Item(number.modPow(exponent.number, m.number));
    }

    public final Item modInverse(Item m) {
        return new Item(number.modInverse(m.number));
    }

    public final Item gcd(Item val) {
        return new Item(number.gcd(val.number));
    }

    public final Item max(Item val) {
        return number.compareTo(val.number) >= 0 ? this : val;
    }

    public final int bitLength() {
        return number.bitLength();
    }

    /** probable-prime test: false means composite, true means prime with error below 2^-certainty */
    public final boolean matches(int certainty) {
        return number.isProbablePrime(certainty);
    }

    public final byte[] toByteArray() {
        return number.toByteArray();
    }

    public final boolean equals(Object x) {
        return x instanceof Item && number.equals(((Item) x).number);
    }

    public final int hashCode() {
        return number.hashCode();
    }

    public final String toString() {
        return number.toString();
    }
}
