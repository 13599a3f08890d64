/**
 * The eight parts of the device's RSA private key as big-endian bytes, in the order the
 * registration stores them: modulus, public exponent, private exponent, p, q, dP, dQ, qInv.
 */
public final class KeyBundleSource {
    private byte[][] keys;

    public KeyBundleSource(byte[][] keys) {
        this.keys = keys;
    }

    public KeyBundleSource(byte[] modulus, byte[] publicExponent, byte[] privateExponent, byte[] p,
            byte[] q, byte[] dP, byte[] dQ, byte[] qInv) {
        this(new byte[][] { modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv });
    }

    public final byte[][] getKeys() {
        return keys;
    }
}
