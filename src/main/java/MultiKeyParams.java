/**
 * RSA private key with its CRT parts. As a PairedItem (flag true = private) it holds the modulus
 * in first and the private exponent in second.
 */
public final class MultiKeyParams extends PairedItem {
    public Item publicExponent;
    public Item p;
    public Item q;
    public Item dP;
    public Item dQ;
    public Item qInv;

    public MultiKeyParams(Item modulus, Item publicExponent, Item privateExponent, Item p, Item q,
            Item dP, Item dQ, Item qInv) {
        super(true, modulus, privateExponent);
        this.publicExponent = publicExponent;
        this.p = p;
        this.q = q;
        this.dP = dP;
        this.dQ = dQ;
        this.qInv = qInv;
    }
}
