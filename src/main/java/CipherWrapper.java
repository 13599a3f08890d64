/**
 * Runs whole byte arrays through a PaddedCipher built on CipherAlgorithm, set up in one of two
 * ways. The bundle constructor reads keys 0 to 7 from the source, so the source must supply at
 * least eight, and calls init with false. The pair constructor calls init with true and a
 * PairedItem holding the pair's second value before its first. transform always processes the
 * entire array.
 */
public final class CipherWrapper {
    private PaddedCipher engine = null;

    public CipherWrapper(KeyBundleSource bundle) throws Exception {
        byte[][] keys = bundle.getKeys();
        this.engine = new PaddedCipher(new CipherAlgorithm());
        MultiKeyParams params = new MultiKeyParams(
            new Item(keys[0]), new Item(keys[1]), new Item(keys[2]), new Item(keys[3]),
            new Item(keys[4]), new Item(keys[5]), new Item(keys[6]), new Item(keys[7]));
        this.engine.init(false, params);
    }

    public CipherWrapper(HexPair pair) throws Exception {
        this.engine = new PaddedCipher(new CipherAlgorithm());
        this.engine.init(true, new PairedItem(false, new Item(pair.second), new Item(pair.first)));
    }

    public final byte[] transform(byte[] data) throws Exception {
        return this.engine.process(data, 0, data.length);
    }
}
